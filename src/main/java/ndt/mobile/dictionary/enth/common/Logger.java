/*
 * Gates android.util.Log calls on a level that loadLevel reads from the Log.properties asset. A
 * message is written only when its priority is at least that level, so nothing is written until
 * loadLevel reads a value below 7.
 */
package ndt.mobile.dictionary.enth.common;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class Logger {
	// Lowest android.util.Log priority that is written; 7 (ASSERT) turns all output off
	private static int level = Log.ASSERT;

	public static void loadLevel() {
		try {
			Properties prop = new Properties();
			InputStream is = AssetLoaderFactory.create().openAsset(
					"Log.properties");
			prop.load(is);
			is.close();
			level = Integer.parseInt((String) prop.get("log_level"));
			// Accepted range is 2 (VERBOSE) to 7 (ASSERT): log_level=3 enables debug, info and
			// error, while 9 becomes 7.
			if (level < 2 || level > 7) {
				level = 7;
			}
		} catch (Exception e) {
			level = 7;
		}
	}

	public static void debug(String TAG, String msg) {
		if (level <= Log.DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void error(String TAG, String msg) {
		if (level <= Log.ERROR) {
			Log.e(TAG, msg);
		}
	}

	public static void errorWithCause(String TAG, String msg, Throwable cause) {
		if (level <= Log.ERROR) {
			Log.e(TAG, msg, cause);
		}
	}

	public static void info(String TAG, String msg) {
		if (level <= Log.INFO) {
			Log.i(TAG, msg);
		}
	}
}
