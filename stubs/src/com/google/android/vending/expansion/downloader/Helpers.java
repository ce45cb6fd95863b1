// Replacement for the APK expansion downloader library, which no registry serves (see README).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Replacement for the APK expansion downloader library's helpers (not served): names and finds
 * the expansion file under <external storage>/Android/obb/<package>/.
 */
public class Helpers {

	/**
	 * main.<version>.<package>.obb, or patch.<version>.<package>.obb when not main.
	 */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context c, String fileName) {
		return Environment.getExternalStorageDirectory() + File.separator + "Android"
				+ File.separator + "obb" + File.separator + c.getPackageName()
				+ File.separator + fileName;
	}

	/**
	 * True when the file exists with exactly fileSize bytes; on a size mismatch it is deleted
	 * only when deleteFileOnMismatch is set.
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize,
			boolean deleteFileOnMismatch) {
		File file = new File(generateSaveFileName(c, fileName));
		if (!file.exists()) {
			return false;
		}
		if (file.length() == fileSize) {
			return true;
		}
		if (deleteFileOnMismatch) {
			file.delete();
		}
		return false;
	}

}
