/*
 * Holds app-wide values computed once, when the class is first loaded. packageName reads the
 * Context that DictionaryApplication.onCreate stores, so touching this class before that runs
 * fails during class initialization.
 */
package ndt.mobile.dictionary.enth.common;

import android.widget.LinearLayout;

public class Constants {
	public static final String packageName = DictionaryApplication
			.getAppContext().getPackageName();
	public static final int[] encodedValues = new int[] { 4042, 9890, 9976,
			8514, 9030, 8600, 4042, 8514, 9030, 9976, 8342, 9976, 9890, 4042,
			9804, 8686, 9976, 9890, 8342, 9374, 4042, 9546, 9030, 3956, 8428,
			10062, 8944, 9976, 9030, 8858, 3956, 9546, 8342, 9976, 8944, 9460,
			9030, 8600, 10062, 8944, 9460, 4042, 9546, 8342, 9976, 8944, 9460,
			9030, 8600, 10062, 8944, 9460, 4042, 9374, 9546, 8514, 3956, 9976,
			9460, 8686, 9976, 9460, 9546, 8514, 9804, 8686, 9890, 10062, 8428,
			10062, 8944, 9976, 9030, 8858, 3956, 10234, 8342, 9804, 4042, 4042,
			4988, 9890, 9632, 9976, 9976, 8944 };
	/**
	 * A single shared params object (wrap content, weight 81), so every view added with it uses
	 * this same instance.
	 */
	public static final LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 81f);
	public static final String dictUrl = DimenUtils.getDictUrl();

}
