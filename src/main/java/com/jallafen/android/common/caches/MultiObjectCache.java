/*
 * Generic list cache kept in memory and mirrored to one private app file through Java
 * serialization. getData loads the list lazily on first use. If the file is missing, unreadable or
 * holds null, a fresh list is made from the class passed to the constructor and saved at once.
 * Every mutator goes through getData, so it always works on the loaded list, and it either saves
 * or lets the caller choose. All public methods are synchronized on the cache instance.
 */
package com.jallafen.android.common.caches;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.utils.UnhandledError;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public abstract class MultiObjectCache<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS> {

	private LIST_CLASS mData;
	private String mFileName;
	/**
	 * Class instantiated by reflection when there is no stored list; it must have a public
	 * no-argument constructor.
	 */
	private Class mListClass;

	public MultiObjectCache(String file, Class listclass) {
		mFileName = file;
		mListClass = listclass;
	}
	
	public synchronized LIST_CLASS getData() {
		if (mData == null) {
			InputStream filein = null;
			try {
				filein = Application.getInstance().openFileInput(mFileName);
				ObjectInputStream objectin = new ObjectInputStream(filein);
				mData = (LIST_CLASS) objectin.readObject();
				if (mData == null){
					// A stored null is replaced by an empty list and saved, so a valid object is
					// on file afterwards.
					mData = (LIST_CLASS) Class.forName(mListClass.getName()).newInstance();
					save();
				}
			} catch (Throwable e) {
				// file missing or unreadable
				try {
					mData = (LIST_CLASS) Class.forName(mListClass.getName()).newInstance();
				} catch (Throwable ee) {
					// Only reached when the list class cannot be instantiated.
					throw new RuntimeException("List Class of Type: "+mListClass.getName()+" does not have default constructor");
				}
				save();
			} finally {
				close(filein);
			}
		}
		return mData;
	}
	
	public synchronized void save() {
		ObjectOutputStream stream = null;
		try {
			try {
				stream = new ObjectOutputStream(Application.getInstance().openFileOutput(mFileName,
						Application.MODE_PRIVATE));
				stream.writeObject(mData);
			} catch (Throwable failedToSave) {
				// Any write failure is reported through UnhandledError along with the file name.
				UnhandledError.throwRuntimeException("Cache of: " + mFileName + " failed to save");
			}
		} finally {
			close(stream);
		}

	}

	private void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void prependAll(LIST_CLASS objects) {
		LIST_CLASS list = getData();
		// Each new item goes to index 0 in turn, so the batch ends up reversed: [C] then
		// prependAll([A, B]) gives [B, A, C]. Items already present, judged by equals, are
		// skipped.
		for (OBJECT_CLASS o : objects){
			if (!list.contains(o))
				list.add(0, o);
		}
		save();
	}
	
	public synchronized void prepend(OBJECT_CLASS object) {
		prepend(object, true);
	}

	public synchronized void prepend(OBJECT_CLASS object, boolean save) {
		LIST_CLASS data = getData();
		if (!data.contains(object))
			data.add(0, object);
		if (save)
			save();
	}

	public synchronized void appendAll(LIST_CLASS objects) {
		LIST_CLASS list = getData();
		// Order is kept: [C] then appendAll([A, B]) gives [C, A, B]. Duplicates are skipped as in
		// prependAll.
		for (OBJECT_CLASS o : objects){
			if (!list.contains(o))
				list.add(o);
		}
		save();
	}
	
	public synchronized void append(OBJECT_CLASS object) {
		append(object, true);
	}

	public synchronized void append(OBJECT_CLASS object, boolean save) {
		LIST_CLASS data = getData();
		if (!data.contains(object))
			data.add(object);
		if (save)
			save();
	}

	public synchronized OBJECT_CLASS getItem(int position) {
		return getData().get(position);
	}

	public synchronized OBJECT_CLASS remove(int position, boolean save) {
		// An out-of-range position throws IndexOutOfBoundsException from List.remove before
		// anything is saved.
		OBJECT_CLASS obj = getData().remove(position);
		if (save)
			save();
		return obj;
	}


	public synchronized void setData(LIST_CLASS list) {
		mData = list;
		save();
	}

	public synchronized boolean isEmpty() {
		return getData() == null || getData().isEmpty();
	}

	public synchronized int size() {
		return getData().size();
	}

	/**
	 * Deletes the file and drops the list, so the next getData call starts an empty list and
	 * writes a new file.
	 */
	public synchronized void clear() {
		mData = null;
		Application.getInstance().deleteFile(mFileName);
	}

}
