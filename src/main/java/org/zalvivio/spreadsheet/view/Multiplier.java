/*
 * Holds one process-wide zoom factor, clamped to 0.2 through 5.0. getMultiplier multiplies it by
 * the display density, which is read once from the first Context passed in and cached in static
 * fields.
 */
package org.zalvivio.spreadsheet.view;

import android.content.Context;
import android.util.DisplayMetrics;

public class Multiplier {
	private static float MAX_MULTIPLIER = 5.0f;
	private static float MIN_MULTIPLIER = 0.2f;
	private static float multiplier = 1.0f;
	private static float scale = 1.0f;
	private static boolean checkedScale = false;

	public static float getMultiplier(Context c) {
		if (!checkedScale) {
			DisplayMetrics dm = c.getResources().getDisplayMetrics();
			scale = dm.density;
			checkedScale = true;
		}
		return multiplier * scale;
	}

	public static float getMultiplierNoScale() {
		return multiplier;
	}

	public static void setMultiplier(float m) {
		// For example, 7 is stored as 5.0 and 0.1 as 0.2.
		if (m > MAX_MULTIPLIER)
			multiplier = MAX_MULTIPLIER;
		else if (m < MIN_MULTIPLIER)
			multiplier = MIN_MULTIPLIER;
		else
			multiplier = m;
	}
}
