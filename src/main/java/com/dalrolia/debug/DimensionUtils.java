package com.dalrolia.debug;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DimensionUtils {

	/**
	 * precalculate dp to px
	 * @param resources The application resource
	 * @param dp The dp to calculate
	 * @return The calculated value.
	 */
	public static int dpToPx(Resources resources, int dp) {
		// Scales by densityDpi / 160 and rounds. Example: 10 dp at 480 dpi gives 30 px.
		return Math.round(resources.getDisplayMetrics().densityDpi/(float) DisplayMetrics.DENSITY_DEFAULT * dp);
	}
}
