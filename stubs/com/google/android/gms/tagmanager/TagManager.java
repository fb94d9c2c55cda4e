package com.google.android.gms.tagmanager;

import android.content.Context;

/** Stand-in for Google Tag Manager's TagManager: one DataLayer per process. */
public class TagManager {

	private static TagManager instance;

	private final DataLayer dataLayer = new DataLayer();

	public static synchronized TagManager getInstance(Context context) {
		if (instance == null) {
			instance = new TagManager();
		}
		return instance;
	}

	public DataLayer getDataLayer() {
		return dataLayer;
	}
}
