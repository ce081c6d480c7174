/*
 * Converts dp to pixels, rounding to the nearest pixel; for example, 10 dp at density 1.5 gives
 * 15.
 */
package com.ixlevan.android.utils;

import com.ixlevan.android.IxleVanApp;

public class DensityUtils {

	public static int dpToPx(float dp) {
		float density = IxleVanApp.getAppContext().getResources().getDisplayMetrics().density;
		return (int) ((dp * density) + 0.5f);
	}
}
