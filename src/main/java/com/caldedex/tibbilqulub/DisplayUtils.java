/*
 * Screen-size helpers based on smallestScreenWidthDp, the shorter side in dp, so neither result
 * depends on the current orientation.
 */
package com.caldedex.tibbilqulub;

import android.content.Context;
import android.content.res.Resources;

final class DisplayUtils
{
	/**
	 * A tablet's shorter side is at least 600dp.
	 */
	static boolean isTablet (Context context)
	{
		return context.getResources ().getConfiguration ().smallestScreenWidthDp >= 600;
	}

	/**
	 * The screen's width in portrait, in pixels: its shorter side.
	 */
	static int getScreenWidth (Context context)
	{
		Resources resources = context.getResources ();

		// dp times density gives pixels: 360 dp at density 3.0 is 1080.
		return Math.round (resources.getConfiguration ().smallestScreenWidthDp * resources.getDisplayMetrics ().density);
	}
}
