/*
 * Process-wide map from String keys to DSNotification objects, persisted to the private file
 * "NotificationDataCache" through Java serialization. getData reads the file once. If the read
 * fails, it starts an empty HashMap and saves it. put and delete change the in-memory map and then
 * rewrite the whole file. A failed save throws RuntimeException.
 */
package com.jallafen.android.common.caches;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.push.DSNotification;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class NotificationDataCache {
	private HashMap<String, DSNotification> mData;
	private String mFileName;
	private Class mListClass;
	
	private static NotificationDataCache dataCache;

	public static NotificationDataCache getSharedInstance() {
		if (dataCache == null) {
			dataCache = new NotificationDataCache();
		}
		return dataCache;
	}
	
	public NotificationDataCache() {
		mFileName = "NotificationDataCache";
		mListClass = HashMap.class;
	}
	
	@SuppressWarnings("unchecked")
	public synchronized HashMap<String, DSNotification> getData() {
		if (mData == null) {
			try {
				ObjectInputStream objectin = new ObjectInputStream(Application.getInstance().openFileInput(mFileName));
				try {
					// The stream is closed in the finally block even when readObject throws, and
					// that failure falls through to the empty-map path.
					mData = (HashMap<String, DSNotification>) objectin.readObject();
				} finally {
					objectin.close();
				}
			} catch (Throwable e) {
				// file missing or unreadable
				try {
					mData = (HashMap<String, DSNotification>) Class.forName(mListClass.getName()).newInstance();
				} catch (Throwable ee) {
					throw new RuntimeException("List Class of Type: "+mData.getClass().getName()+" does not have default constructor");
				}
				save();
			}
		}
		return mData;
	}
	
	public void save() {
		try {
			ObjectOutputStream stream = new ObjectOutputStream(Application.getInstance().openFileOutput(mFileName,
					Application.MODE_PRIVATE));
			try {
				stream.writeObject(mData);
			} finally {
				stream.close();
			}
		} catch (Throwable e) {
			throw new RuntimeException("Cache of: " + mFileName + " failed to save");
		}
	}
	
	/**
	 * Each put writes the whole map back to disk, not only the new entry.
	 */
	public void put(String key, DSNotification object) {
		getData().put(key, object);
		save();
	}
	
	/**
	 * Replaces the map with an empty one and saves it, so the file stays on disk holding an empty
	 * map.
	 */
	public void delete() {
		mData = new HashMap<String, DSNotification>();
		save();
	}

	
}
