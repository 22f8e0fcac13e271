package com.dalrolia.debug;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.dalrolia.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

/**
 * Class for util related to bitmap
 * 
 */
public class BitmapUtils {

	/**
	 * Shared by the MediaStore thumbnail calls below. RGB_565 uses half the memory of ARGB_8888
	 * but has no alpha; dithering reduces banding.
	 */
	private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    static {
    	decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    	decodeOptions.inDither = true;
    }
    
	/**
	 * Convert given {@link Drawable} to {@link Bitmap}
	 * @param drawable The drawable
	 * @return The converted {@link Bitmap}
	 */
	public static Bitmap toBitmap(Drawable drawable) {
		// A BitmapDrawable with a bitmap returns that same bitmap object.
		if ( drawable != null && drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null ){

			return ((BitmapDrawable) drawable).getBitmap();

		} else {
			// Create another Bitmap to render at
	        Bitmap bitmap;
			
	        // Single color bitmap will be created of 1x1 pixel
	        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
	            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	        } else {
	            // Drawables without an intrinsic size, such as a ColorDrawable reporting -1, get a
	            // 1x1 bitmap.
	            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	        }
	        
	        // Rendering resource into bitmap, by drawing to canvas
	        final Canvas canvas = new Canvas(bitmap);
	        // Bounds must match the canvas, or draw() paints only the drawable's previous bounds.
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
	        return bitmap;
		}
	}
	
	/**
	 * Calculate the image sample desired based on the require height and width
	 * @param options The image size to be sample down
	 * @param reqWidth The new desired width
	 * @param reqHeight The new desired height
	 * @return The new reduced size
	 */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    	// outWidth and outHeight must come from a bounds-only decode. The result is a power of two
    	// that keeps both sides at or above the request. Example: 4000x3000 asked for 500x500
    	// gives 4, which decodes to 1000x750.
    	final int height = options.outHeight;
    	final int width = options.outWidth;

    	int inSampleSize = 1;
    	 Logger.debug("Requested Height: "+ reqHeight + " Image Height: " + height + " Requested Width: " + reqWidth + " Image Width: " + width);
        if (height > reqHeight || width > reqWidth) {
       	 Logger.debug(" Sample is calculating");
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        else{
       	 Logger.debug("Sample No calculating");
        }
        Logger.debug("Sample Size " + inSampleSize);
        return inSampleSize;
    }
    
    /**
     * Crop image to square
     * @param src The image source
     * @return The final image
     */
    public static Bitmap cropToSquare(Bitmap src) {
    	// Centre crop to the shorter side. Example: for 400x300 the x offset is 200 - 150 = 50,
    	// giving a 300x300 square.
    	return (src.getWidth()>=src.getHeight())?Bitmap.createBitmap(src, src.getWidth()/2 - src.getHeight()/2, 0, src.getHeight(), src.getHeight()):
            Bitmap.createBitmap(src, 0, src.getHeight()/2 - src.getWidth()/2, src.getWidth(), src.getWidth());
    }

    /**
     * Load an image directly from the resource
     * @param res Compatibility info
     * @param resId The resource Id
     * @param reqWidth The requested width
     * @param reqHeight The requested height
     * @return The decoded bitmap.
     */
    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: it fills outWidth and outHeight without allocating pixels and returns
        // null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Full-size decodes keep ARGB_8888. Downsampled decodes use dithered RGB_565, so alpha is
        // lost whenever inSampleSize is above 1.
        options.inPreferredConfig = options.inSampleSize<=1?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565;
        options.inDither = options.inSampleSize > 1;
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
    
	/**
	 * A side the WebView reports as 0 falls back to 256 px. The top-left square of the shorter
	 * side is scaled to the launcher icon size.
	 */
	public static Bitmap captureWebViewIcon(Context context, WebView webView) {
		int ih = 256;
		int iw = 256;
		int size = 0;

        if (webView.getWidth() > 0) {
          iw = webView.getWidth();
        }

        if (webView.getHeight() > 0) {
          ih = webView.getHeight();
        }

        size = (iw > ih) ? ih : iw;

        Bitmap bm = Bitmap.createBitmap(iw, ih, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bm);
        webView.draw(canvas);
        int idimension = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        return Bitmap.createScaledBitmap(Bitmap.createBitmap(bm, 0, 0, size, size), idimension, idimension, false);
	}
	
    // IMAGE DECODING
    private static int getExifOrientation(ContentResolver contentResolver, Uri imageUri) {
		// Only MediaStore external image URIs are queried. Anything else, no cursor, or a row
		// count other than one, gives 0 degrees.
		int rotation = 0;
		if ( imageUri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) ) {
	        String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
	        Cursor cur = contentResolver.query(imageUri, orientationColumn, null, null, null);
	        if (cur == null || cur.getCount() != 1) {
	            rotation = 0;
	        } else {
	            cur.moveToFirst();
	            rotation = cur.getInt(0);
	        }
	        if (cur != null) {
	            cur.close();
	        }
		}
        return rotation;
    }
	
	private static Bitmap rotateBitmapByExif(ContentResolver contentResolver, Uri uri, Bitmap bitmap){
        int rotation = getExifOrientation(contentResolver, uri);
        if ( rotation != 0 && bitmap != null ) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            // With filter true the rotated pixels are smoothed; width and height swap for 90 and
            // 270 degrees.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
        }
		
		return bitmap;
	}

    /**
     * Get the thumbnail from given {@link Uri} with given mime type information. This method will do best
     * effort to get the thumbnail given the URI
     * @param context Context to access the storage
     * @param uri The URI to be fetch.
     * @param mime The mime information, will use from URI if not available.
     * @return The bitmap.
     */
    public static Bitmap getThumbnail(Context context, Uri uri, String mime){
    	// Every exception, including a non-numeric id or a failed stream, ends in the outer catch,
    	// so callers only ever see null.
    	try {
	    	ContentResolver resolver = context.getContentResolver();
	        if ( uri == null ){return null;}
	        int uri_hw=context.getResources().getDimensionPixelSize(R.dimen.thumbnail_heigh_width);
	        Bitmap uri_thumb = null;
	        if ( "content".equals(uri.getScheme()) ) {
	        	Logger.debug("THUMB: Using content way to decode " + uri);
	        	if ( uri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) ) {
		    	    	
	    	    	// The last path segment must be the numeric row id.
	    	    	long imageId = Long.valueOf(uri.getLastPathSegment());
	    	    	
	    	    	// Any pending thumbnail request for this id is cancelled before asking again.
	    	    	MediaStore.Images.Thumbnails.cancelThumbnailRequest(resolver, imageId);
	    	    	uri_thumb = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, decodeOptions);
	    	    	// Orientation is read through a URI rebuilt from the id, in the form
	    	    	// getExifOrientation recognises.
	    	    	if (uri_thumb!=null) uri_thumb = rotateBitmapByExif(resolver, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId)), uri_thumb);
	    	        if ( uri_thumb != null ) uri_thumb = cropToSquare(uri_thumb);
	        	} else if ( uri.toString().contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) ) {
	        		
	
	    	    	long videoId = Long.valueOf(uri.getLastPathSegment());
	    	    	MediaStore.Video.Thumbnails.cancelThumbnailRequest(resolver, videoId);
	    	    	uri_thumb = MediaStore.Video.Thumbnails.getThumbnail(resolver, videoId, MediaStore.Video.Thumbnails.MINI_KIND, decodeOptions);
	    	        if ( uri_thumb != null ) uri_thumb = cropToSquare(uri_thumb);
	        	} else if ( uri.toString().contains(Contacts.CONTENT_URI.toString()) ) {
	    			
	    			try {
	    				InputStream is = Contacts.openContactPhotoInputStream(resolver, uri);
	    				if ( is != null ) uri_thumb = BitmapFactory.decodeStream(is);
	    				is.close();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    			
	    		} else {
	    			// Other content URIs are resolved to a file path and handled by the file
	    			// branch through recursion. If no file exists, the result stays null.
	    			String path = UriHelper.getPath(context, uri);
	    			if (path!=null) {
		    			File f = new File(path);
		    			if (f.exists()) return getThumbnail(context, Uri.fromFile(f), mime);
	    			}
	    		}
	        } else if ( "file".equals(uri.getScheme()) ) {
	        	Logger.debug("THUMB: Using file way to decode " + uri);
	        	File f = new File(new URI(uri.toString()));
	        	String mime_can = UriHelper.getMimeType(Uri.fromFile(f));
	        	// The type derived from the file wins. The caller's mime is kept only when none
	        	// can be derived.
	        	if ( mime_can != null || mime == null ) mime = mime_can;
	        	if ( f.exists() && mime != null ) {
	        		Logger.debug("THUMB: Mime found");
	        		// Matching is by substring, so any type containing "image" or "video"
	        		// qualifies.
	        		if ( mime.contains("image") ) {
	        			// The full file is decoded before extractThumbnail scales and crops it to
	        			// a uri_hw square.
	        			uri_thumb =  ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(f.getAbsolutePath()), uri_hw, uri_hw);
	        		} else if ( mime.contains("video") ) {
	        			uri_thumb = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
	        			uri_thumb = cropToSquare(uri_thumb);
	        		}
	        	}
	        } else if ( "http".equals(uri.getScheme()) || "https".equals(uri.getScheme()) ) {
	        	String mime_can = UriHelper.getMimeType(uri);
	        	if ( mime_can != null || mime == null ) mime = mime_can;
	        	if ( mime != null && mime.contains("image") ) {
	        		
	        		InputStream is = null;
	    			try {
	    				is = new URL(uri.toString()).openStream();
	    				uri_thumb = BitmapFactory.decodeStream(is);
	    				is.close();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    				if ( is != null ) is.close();
	    			}
	        		
	        	}
	        }
	    	return uri_thumb;
    	} catch ( Throwable tt ) {
    		tt.printStackTrace();
    		return null;
    	}
    }

	/**
	 * If several contacts match the number, the id from the last row is used. No match returns
	 * null.
	 */
	public static Bitmap getContactPhoto(Context context, String number) {
		
		Bitmap photo = null;
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = cr.query(uri, new String[]{ PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);
		String contactId = null;
		if ( cursor != null ) {
			while ( cursor.moveToNext() ) {
				contactId = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup._ID));
			}
			cursor.close();
		}
		
		// No matching contact, so there is no photo to load
		if ( contactId == null ) return photo;
		
		 try {
			InputStream is = Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.valueOf(contactId)));
		     if (is != null) {
		    	 photo = BitmapFactory.decodeStream(is);
		    	 is.close();
		     } 
		 } catch (IOException e) { e.printStackTrace(); }
		
		return photo;
	}
}
