/*
 * Stores and reads strings in the default shared preferences of the given context.
 */
package ndt.mobile.dictionary.enth.common;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes strings in the app's default shared preferences.
 */
public class PrefUtils {

	public static void putString(Context context, String key, String value) {
		// apply() updates memory at once and writes to disk in the background, so a following
		// getString already sees the value.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(key, value).apply();
	}

	/**
	 * Returns null when the key has no value.
	 */
	public static String getString(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(key, null);
	}

}
