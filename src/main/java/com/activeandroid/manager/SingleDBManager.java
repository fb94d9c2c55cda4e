package com.activeandroid.manager;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestQueue;
import com.activeandroid.util.AALog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Database access for any model class. Lookups run on the calling thread; fetch* and add*
 * methods run on the shared queue, and fetch* results are delivered on the main thread.
 */
public class SingleDBManager {
	private static SingleDBManager sInstance;

	public static synchronized SingleDBManager getSharedInstance() {
		if (sInstance == null) {
			sInstance = new SingleDBManager();
		}
		return sInstance;
	}

	public DBRequestQueue getQueue() {
		return DBManagerRuntime.getQueue();
	}

	/**
	 * Matches the ids against the first ids.length primary key columns.
	 */
	public <M extends Model> M getObjectById(Class<M> type, Object... ids) {
		List<String> keys = Cache.getTableInfo(type).getPrimaryKeys().subList(0, ids.length);
		return getObjectById(type, keys.toArray(new String[0]), ids);
	}

	/**
	 * The first row whose columns equal the values, or null.
	 */
	public <M extends Model> M getObjectById(Class<M> type, String[] columns, Object... values) {
		return new Select().from(type).where(TextUtils.join("=? AND ", columns) + "=?", values).executeSingle();
	}

	public <M extends Model> M getObjectByColumnValue(Class<M> type, String column, Object value) {
		return getObjectById(type, new String[]{column}, value);
	}

	public <M extends Model> List<M> getAllWithColumnValue(Class<M> type, String column, Object value) {
		return new Select().from(type).where(column + "=?", value).execute();
	}

	/**
	 * One row for each value of the groupBy column.
	 */
	public <M extends Model> List<M> getAllWithGroupby(Class<M> type, String groupBy) {
		return new Select().from(type).groupBy(groupBy).execute();
	}

	public <M extends Model> List<M> getAll(Class<M> type) {
		return new Select().from(type).execute();
	}

	public <M extends Model> void fetchAllWithSort(final Class<M> type, final String orderBy, final CollectionReceiver<M> receiver) {
		getQueue().add(new DBRequest() {
			@Override
			public void run() {
				deliver(receiver, new Select().from(type).orderBy(orderBy).<M>execute());
			}
		});
	}

	/**
	 * Note the order: the value comes before the column.
	 */
	public <M extends Model> void fetchAllWithColumnValue(final Class<M> type, final Object value, final String column, final CollectionReceiver<M> receiver) {
		getQueue().add(new DBRequest() {
			@Override
			public void run() {
				deliver(receiver, getAllWithColumnValue(type, column, value));
			}
		});
	}

	public void addInBackground(Model object) {
		addAllInBackground(Collections.singletonList(object));
	}

	/**
	 * Saves the objects in one transaction on the queue.
	 */
	public void addAllInBackground(final Collection<? extends Model> objects) {
		final List<Model> copy = new ArrayList<>(objects);
		getQueue().add(new DBRequest() {
			@Override
			public void run() {
				saveAll(copy);
			}
		});
	}

	public <M extends Model> void addAllInBackground(Class<M> type, Object data) {
		addAllInBackground(type, data, null);
	}

	/**
	 * Makes objects of type from data (a collection or a single element) on the queue, saves them
	 * and hands the new list to the receiver there, on the queue thread. An element that is no
	 * model is passed to the constructor of type taking it.
	 */
	public <M extends Model> void addAllInBackground(final Class<M> type, final Object data, final CollectionReceiver<M> receiver) {
		getQueue().add(new DBRequest() {
			@Override
			public void run() {
				ArrayList<M> objects = create(type, data);
				saveAll(objects);
				if (receiver != null) {
					receiver.onCollectionReceived(objects);
				}
			}
		});
	}

	/**
	 * Deletes every row of the table, on the calling thread.
	 */
	public void deleteAll(Class<? extends Model> type) {
		new Delete().from(type).execute();
	}

	static void saveAll(Collection<? extends Model> objects) {
		ActiveAndroid.beginTransaction();
		try {
			for (Model object : objects) {
				object.save();
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	@SuppressWarnings("unchecked")
	static <M extends Model> ArrayList<M> create(Class<M> type, Object data) {
		ArrayList<M> objects = new ArrayList<>();
		Collection<?> elements = data instanceof Collection ? (Collection<?>) data : Collections.singletonList(data);
		for (Object element : elements) {
			if (type.isInstance(element)) {
				objects.add((M) element);
				continue;
			}
			for (Constructor<?> constructor : type.getDeclaredConstructors()) {
				Class<?>[] parameters = constructor.getParameterTypes();
				if (parameters.length == 1 && parameters[0].isInstance(element)) {
					try {
						constructor.setAccessible(true);
						objects.add((M) constructor.newInstance(element));
					} catch (ReflectiveOperationException e) {
						AALog.e("Can't make a " + type.getSimpleName() + " of " + element, e);
					}
					break;
				}
			}
		}
		return objects;
	}

	private static <M extends Model> void deliver(final CollectionReceiver<M> receiver, final List<M> objects) {
		DBManagerRuntime.processOnForeground(new Runnable() {
			@Override
			public void run() {
				receiver.onCollectionReceived(objects);
			}
		});
	}
}
