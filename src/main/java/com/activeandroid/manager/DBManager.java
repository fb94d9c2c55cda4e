package com.activeandroid.manager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.runtime.DBRequest;

import java.util.Collection;
import java.util.List;

/**
 * Database access for one model class, plus requestObject, which fetches missing objects from
 * elsewhere (the server). Lookups and deletes run on the calling thread; add* and fetch* run on
 * the queue shared with SingleDBManager.
 */
public abstract class DBManager<T extends Model> {
	protected Class<T> mObjectClass;

	protected DBManager(Class<T> objectClass) {
		mObjectClass = objectClass;
	}

	/**
	 * Fetches the object with these ids from elsewhere and hands it to the receiver.
	 */
	public abstract void requestObject(ObjectReceiver<T> objectReceiver, Object... ids);

	/**
	 * Matches the ids against the first ids.length primary key columns.
	 */
	public T getObjectById(Object... ids) {
		return SingleDBManager.getSharedInstance().getObjectById(mObjectClass, ids);
	}

	public T getObjectById(String[] columns, Object... values) {
		return SingleDBManager.getSharedInstance().getObjectById(mObjectClass, columns, values);
	}

	/**
	 * A stored object goes to the receiver on the main thread; a missing one is requested with
	 * requestObject.
	 */
	public void fetchObject(final ObjectReceiver<T> objectReceiver, Object... ids) {
		final T object = getObjectById(ids);
		if (object == null) {
			requestObject(objectReceiver, ids);
		} else {
			processOnForeground(new Runnable() {
				@Override
				public void run() {
					objectReceiver.onObjectReceived(object);
				}
			});
		}
	}

	public List<T> getAllWithColumnValue(String column, Object value) {
		return SingleDBManager.getSharedInstance().getAllWithColumnValue(mObjectClass, column, value);
	}

	public List<T> getAll() {
		return SingleDBManager.getSharedInstance().getAll(mObjectClass);
	}

	public void fetchAllWithSort(String orderBy, CollectionReceiver<T> collectionReceiver) {
		SingleDBManager.getSharedInstance().fetchAllWithSort(mObjectClass, orderBy, collectionReceiver);
	}

	public void addInBackground(T object) {
		SingleDBManager.getSharedInstance().addInBackground(object);
	}

	public void addAllInBackground(Collection<? extends T> objects) {
		SingleDBManager.getSharedInstance().addAllInBackground(objects);
	}

	/**
	 * For raw data such as a parsed JSON array: each element becomes a T through T's constructor
	 * taking it.
	 */
	public void addAllInBackground(Object data) {
		SingleDBManager.getSharedInstance().addAllInBackground(mObjectClass, data);
	}

	/**
	 * Like addAllInBackground(data), but saved on the calling thread before it returns.
	 */
	public void addAll(Object data) {
		SingleDBManager.saveAll(SingleDBManager.create(mObjectClass, data));
	}

	public void deleteAll() {
		SingleDBManager.getSharedInstance().deleteAll(mObjectClass);
	}

	/**
	 * Deletes each object's row, in one transaction on the calling thread.
	 */
	public void deleteAll(Collection<? extends T> objects) {
		ActiveAndroid.beginTransaction();
		try {
			for (T object : objects) {
				object.delete();
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	public void processOnBackground(DBRequest request) {
		DBManagerRuntime.getQueue().add(request);
	}

	public void processOnForeground(Runnable runnable) {
		DBManagerRuntime.processOnForeground(runnable);
	}
}
