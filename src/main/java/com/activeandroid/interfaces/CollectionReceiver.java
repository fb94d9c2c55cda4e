package com.activeandroid.interfaces;

import java.util.List;

/**
 * Receives a list; the ORM always delivers an ArrayList.
 */
public interface CollectionReceiver<T> {
	void onCollectionReceived(List<T> object);
}
