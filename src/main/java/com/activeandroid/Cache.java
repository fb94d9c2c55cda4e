package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.serializer.TypeSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the open database, the table info of each model class and the type serializers. A
 * model's table is created (if missing) the first time the class is used, and again whenever the
 * database is reopened.
 */
public final class Cache {
	private static final Map<Class<?>, TableInfo> sTableInfos = new ConcurrentHashMap<>();
	private static final Map<Class<?>, TypeSerializer> sSerializers = new ConcurrentHashMap<>();
	private static Configuration sConfiguration;
	private static SQLiteDatabase sDatabase;

	private Cache() {
	}

	/**
	 * Opens the database unless it is open for the same application (a test host may start
	 * several). A database file that doesn't exist yet starts as a copy of the bundled asset
	 * database of the same name, when the app has one.
	 */
	static synchronized void initialize(Configuration configuration) {
		if (sDatabase != null) {
			if (sConfiguration.getContext().getApplicationContext() == configuration.getContext().getApplicationContext()) {
				return;
			}
			dispose();
		}
		sConfiguration = configuration;
		for (String name : configuration.getTypeSerializers()) {
			try {
				TypeSerializer serializer = (TypeSerializer) Class.forName(name).getDeclaredConstructor().newInstance();
				sSerializers.put(serializer.getDeserializedType(), serializer);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("AA_SERIALIZERS: " + name, e);
			}
		}
		Context context = configuration.getContext();
		File file = context.getDatabasePath(configuration.getDatabaseName());
		if (!file.exists()) {
			copyAsset(context, configuration.getDatabaseName(), file);
		}
		sDatabase = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (TableInfo info : sTableInfos.values()) {
			info.createTable(sDatabase);
		}
	}

	static synchronized void dispose() {
		if (sDatabase != null) {
			sDatabase.close();
			sDatabase = null;
		}
	}

	/**
	 * After dispose() the database is opened again with the last configuration.
	 */
	public static synchronized SQLiteDatabase openDatabase() {
		if (sDatabase == null) {
			initialize(sConfiguration);
		}
		return sDatabase;
	}

	public static TableInfo getTableInfo(Class<? extends Model> type) {
		TableInfo info = sTableInfos.get(type);
		if (info == null) {
			// Outside any lock: a thread inside a transaction may ask for another class meanwhile.
			info = new TableInfo(type);
			info.createTable(openDatabase());
			sTableInfos.put(type, info);
		}
		return info;
	}

	public static String getTableName(Class<? extends Model> type) {
		return getTableInfo(type).getTableName();
	}

	static TypeSerializer getParserForType(Class<?> type) {
		return sSerializers.get(type);
	}

	private static void copyAsset(Context context, String name, File file) {
		file.getParentFile().mkdirs();
		try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} catch (IOException e) {
			// No bundled database (or a broken copy): start from an empty one.
			file.delete();
		}
	}
}
