// Replacement for the APK expansion zip library, which no registry serves (see README).
package com.android.vending.expansion.zipfile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Replacement for the APK expansion zip library (not served): reads entries of a zip archive
 * through java.util.zip.ZipFile.
 */
public class ZipResourceFile {

	private final ZipFile zipFile;

	public ZipResourceFile(String zipFileName) throws IOException {
		zipFile = new ZipFile(zipFileName);
	}

	/**
	 * Throws FileNotFoundException when the archive has no such entry.
	 */
	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntry entry = zipFile.getEntry(assetPath);
		if (entry == null) {
			throw new FileNotFoundException(assetPath);
		}
		return zipFile.getInputStream(entry);
	}

}
