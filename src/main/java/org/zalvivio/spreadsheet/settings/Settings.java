/*
 * Preference screen built from the settings XML resource, plus static readers of the default
 * shared preferences: decimal comma, next-cell direction, default zoom, sort order, numpad and CSV
 * delimiter. addDecimalComma and removeDecimalComma convert between dot-decimal text and
 * comma-decimal text, but only while the decimalcomma preference is on.
 */
package org.zalvivio.spreadsheet.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.zalvivio.spreadsheet.R;

public class Settings extends PreferenceActivity {
	/**
	 * Read only in onCreate, so it must be set before the screen opens; changing it later does not
	 * affect a screen already shown.
	 */
	public static boolean enableDecimalCommaSetting = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// Greys out the decimal comma option when the flag is false; the stored value stays as it
		// was and is still read by useDecimalComma.
		findPreference("decimalcomma").setEnabled(enableDecimalCommaSetting);
	}

	public static String addDecimalComma(Context context, String unchanged) {
		if (useDecimalComma(context)) {
			// Commas become semicolons first, so the new decimal commas are not swapped again:
			// "1.5,2" gives "1.5;2", then "1,5;2". The dot is escaped because replaceAll takes a
			// regex.
			return unchanged.replaceAll(",", ";").replaceAll("\\.", ",");
		}
		return unchanged;
	}
	
	public static boolean doesNextGoDown(Context context) {
		String next = PreferenceManager.getDefaultSharedPreferences(context)
			.getString("next", "down");
		// Any stored value other than "down" counts as not going down.
		return "down".equals(next);
	}

	public static float getZoomLevel(Context context) {
		// The zoom is stored as a string; a value that is not a number makes parseFloat throw
		// NumberFormatException.
		return Float.parseFloat(
				PreferenceManager.getDefaultSharedPreferences(context).
				getString("defaultzoom", "1.0"));
	}

	public static String removeDecimalComma(Context context, String oldvalue) {
		// This is the exact inverse of addDecimalComma, with the steps in reverse order: "1,5;2"
		// gives "1.5;2", then "1.5,2".
		if (useDecimalComma(context))
			return oldvalue.replaceAll(",", ".").replaceAll(";", ",");
		return oldvalue;
	}

	public static boolean sortByModifiedDate(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("sortbymodified", true);
	}

	public static boolean useDecimalComma(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("decimalcomma", false);
	}

	public static boolean useNumPad(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("numpad", true);
	}

	public static String csvSeperator(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("delimiter", ",");
	}
}
