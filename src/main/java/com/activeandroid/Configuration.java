/*
 * Turns the application's manifest meta-data into the settings Cache opens the database with.
 * Builder.create() reads the meta-data once, and the resulting Configuration only hands those
 * values back; Cache keeps the last one to reopen the database after dispose().
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The database settings, read from the manifest's application meta-data: AA_DB_NAME (default
 * "Application.db"; the bundled asset database has the same name) and AA_SERIALIZERS
 * (comma-separated TypeSerializer class names).
 */
public class Configuration {
	private final Context mContext;
	private final String mDatabaseName;
	private final List<String> mTypeSerializers;

	private Configuration(Context context, String databaseName, List<String> typeSerializers) {
		mContext = context;
		mDatabaseName = databaseName;
		mTypeSerializers = typeSerializers;
	}

	public String getDatabaseName() {
		return mDatabaseName;
	}

	Context getContext() {
		return mContext;
	}

	List<String> getTypeSerializers() {
		return mTypeSerializers;
	}

	public static class Builder {
		private final Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Configuration create() {
			Bundle meta = null;
			try {
				meta = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
						PackageManager.GET_META_DATA).metaData;
			} catch (PackageManager.NameNotFoundException e) {
				// no meta-data: defaults
			}
			// A missing package and an application without meta-data both end up here, so every
			// setting takes its default.
			if (meta == null) {
				meta = new Bundle();
			}
			List<String> serializers = new ArrayList<>();
			// Pieces are trimmed and blank ones dropped: " x.A , ,x.B" gives [x.A, x.B]. An absent
			// key yields a single empty piece, which leaves the list empty.
			for (String name : meta.getString("AA_SERIALIZERS", "").split(",")) {
				if (!name.trim().isEmpty()) {
					serializers.add(name.trim());
				}
			}
			return new Configuration(mContext, meta.getString("AA_DB_NAME", "Application.db"), serializers);
		}
	}
}
