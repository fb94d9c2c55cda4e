package cz.fhucho.android.util;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for fhucho's SimpleDiskCache (not served here): strings stored under any key in a
 * directory, handed on to Jake Wharton's DiskLruCache, so they survive a reopen.
 */
public class SimpleDiskCache {

	private final File dir;
	private final int appVersion;
	private final long maxSize;
	private DiskLruCache diskLruCache;

	private SimpleDiskCache(File dir, int appVersion, long maxSize) throws IOException {
		this.dir = dir;
		this.appVersion = appVersion;
		this.maxSize = maxSize;
		diskLruCache = DiskLruCache.open(dir, appVersion, 1, maxSize);
	}

	public static SimpleDiskCache open(File dir, int appVersion, long maxSize) throws IOException {
		return new SimpleDiskCache(dir, appVersion, maxSize);
	}

	public synchronized boolean contains(String key) throws IOException {
		DiskLruCache.Snapshot snapshot = diskLruCache.get(toInternalKey(key));
		if (snapshot == null) {
			return false;
		}
		snapshot.close();
		return true;
	}

	/** The entry stored under key, or null when there is none. */
	public synchronized StringEntry getString(String key) throws IOException {
		DiskLruCache.Snapshot snapshot = diskLruCache.get(toInternalKey(key));
		if (snapshot == null) {
			return null;
		}
		try {
			return new StringEntry(snapshot.getString(0));
		} finally {
			snapshot.close();
		}
	}

	public synchronized void put(String key, String value) throws IOException {
		DiskLruCache.Editor editor = diskLruCache.edit(toInternalKey(key));
		if (editor == null) {
			throw new IOException("entry is being edited: " + key);
		}
		try {
			editor.set(0, value);
			editor.commit();
		} catch (IOException e) {
			editor.abort();
			throw e;
		}
	}

	/** Removes every entry (DiskLruCache deletes its directory), then starts an empty cache there. */
	public synchronized void clear() throws IOException {
		diskLruCache.delete();
		diskLruCache = DiskLruCache.open(dir, appVersion, 1, maxSize);
	}

	/** DiskLruCache takes only [a-z0-9_-]{1,64} keys, so any key is stored under its MD5. */
	private static String toInternalKey(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class StringEntry {

		private final String string;

		StringEntry(String string) {
			this.string = string;
		}

		public String getString() {
			return string;
		}
	}
}
