/*
 * Static color helpers: a shared inverting filter, average and palette color picking from a
 * bitmap, black or white built from an alpha value, and color resource lookup across API levels.
 */
package com.dalrolia.debug;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.support.v7.graphics.Palette;

/**
 * Class for util related to color
 * 
 */
public class ColorUtils {

	/**
	 * Each RGB channel becomes 255 minus its value and alpha stays unchanged, giving a negative
	 * image.
	 */
	public static final ColorFilter invertColorFilter = new ColorMatrixColorFilter(
            new float[] {
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0
            });
	
    public static int getAverageColor(Bitmap pic, int sampleSize, int alpha) {

    	pic = Bitmap.createScaledBitmap(pic, sampleSize, sampleSize, false);
    	
        int[] pixels = new int[sampleSize*sampleSize];
        pic.getPixels(pixels, 0, sampleSize, 0, 0, sampleSize, sampleSize);
        int count = sampleSize*sampleSize;
        int avg_g = 0;
        int avg_r = 0;
        int avg_b = 0;
        for (int i = 0; i < pixels.length; i++) {
            // A pixel equal to 0 (transparent black) is left out of the sums and the count. For
            // example, a 2x2 sample with one such pixel divides by 3.
            if (pixels[i] == 0) {
                count--;
                continue;
            }
            avg_r += Color.red(pixels[i]);
            avg_g += Color.green(pixels[i]);
            avg_b += Color.blue(pixels[i]);
        }
        // Keeps an all-zero sample from dividing by zero; it yields black with the given alpha.
        if (count < 1) count = 1;
  
        return  Color.argb(alpha, avg_r/count, avg_g/count, avg_b/count);
    }
    
    public static int getPaletteColor(Bitmap pic, int default_color ,boolean dominant, boolean dark, int alpha) {
    	Palette palette = Palette.from(pic).generate();
    	// dominant picks vibrant over muted swatches, dark picks their dark variant, and
    	// default_color is used when that swatch is absent.
    	int picked_color = dominant ? (!dark?palette.getVibrantColor(default_color):palette.getDarkVibrantColor(default_color)) : (!dark?palette.getMutedColor(default_color):palette.getDarkMutedColor(default_color));
    	return  Color.argb(alpha, Color.red(picked_color), Color.green(picked_color), Color.blue(picked_color));
    }
    
    public static int toDarkColor(int alpha, boolean dark) {
    	// alpha becomes the alpha byte as zero-padded hex, followed by a fixed RGB. Example: 128
    	// with dark false gives #80FFFFFF.
    	return Color.parseColor("#"+String.format("%2s", Integer.toString(alpha, 16)).replace(' ','0') + (dark?"000000":"FFFFFF") );
    }
    
    public static int toLightColor(int alpha, boolean light) {
    	return Color.parseColor("#"+String.format("%2s", Integer.toString(alpha, 16)).replace(' ','0') + (light?"FFFFFF":"000000") );
    }

    @SuppressLint("NewApi")
    public static int getCompatColor(Resources res, int colorRes) {
    	// Below Marshmallow the one-argument getColor is called; from Marshmallow on, the overload
    	// with a null theme is called, hence the lint suppression.
    	return Build.VERSION.SDK_INT < Build.VERSION_CODES.M?res.getColor(colorRes):res.getColor(colorRes, null);
    }
}
