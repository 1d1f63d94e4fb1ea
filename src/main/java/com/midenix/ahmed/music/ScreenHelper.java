package com.midenix.ahmed.music;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measures for layouts whose column count follows the available width.
 */
public final class ScreenHelper {

	private ScreenHelper() {
	}

	/**
	 * The width in pixels that a minimum column count is meant for: the screen's width in
	 * portrait, that is the smaller side of the display.
	 */
	public static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The smaller side is the same in either orientation, for example 1080 on a 1080 by 1920
		// display.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Columns are added only in landscape; in portrait the grid keeps its minimum.
	 */
	public static boolean canAdjustColumns(Context context) {
		// Any other value, including undefined, counts as not landscape and keeps the minimum.
		return context.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
	}
}
