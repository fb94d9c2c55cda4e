package com.lorretor.android.util;

import android.content.Context;

import java.io.File;
import java.util.zip.CRC32;

public class FileUtils {

	/**
	 * A local path in the cache directory for a remote URL: the URL's CRC32 in hex, then the end
	 * of the URL with characters other than letters, digits and dots as '_'. The name is at most
	 * maxLength characters, so the CRC keeps cut names apart.
	 */
	public static String createFilePathWithCRC(Context context, String url, int maxLength) {
		CRC32 crc = new CRC32();
		crc.update(url.getBytes());
		String name = Long.toHexString(crc.getValue()) + "_";
		String tail = url.replaceAll("[^A-Za-z0-9.]", "_");
		int room = Math.max(0, maxLength - name.length());
		name += tail.substring(Math.max(0, tail.length() - room));
		return new File(context.getCacheDir(), name).getAbsolutePath();
	}
}
