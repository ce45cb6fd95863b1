/*
 * Converts dp lengths to pixels with the screen density, and reads the dictionary archive source
 * from a system property.
 */
package ndt.mobile.dictionary.enth.common;

import android.content.Context;

public class DimenUtils {

	public static float dpToPx(Context context, float dp) {
		// At density 1.5, 50 dp gives 75.0 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The dictionary archive source: the setting dict.url (a Java system property), an http URL
	 * of the archive or a local archive path; "" when unset.
	 */
	public static String getDictUrl() {
		return System.getProperty("dict.url", "");
	}

}
