/*
 * Checks, on each broadcast it receives, whether a network connection exists and passes that true
 * or false to each registered listener, then logs the result. getSharedReceiver lazily creates one
 * static instance so that code registering and removing listeners works on the same list.
 */
package com.jallafen.android.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.NetworkUtils;

import java.util.ArrayList;

public class NetworkReceiver extends BroadcastReceiver {
	
	private static NetworkReceiver receiver;
	public static NetworkReceiver getSharedReceiver() {
		if (receiver == null)
			receiver = new NetworkReceiver();
		return receiver;
	}
	
	private ArrayList<InternetConnectionChangedListener> 
		mListeners = new ArrayList<InternetConnectionChangedListener>();

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean connected = NetworkUtils.haveNetworkConnection(context);
		// Iterates over a copy so a listener can add or remove listeners during the callback
		// without a ConcurrentModificationException on the live list.
		for (InternetConnectionChangedListener listener : new ArrayList<InternetConnectionChangedListener>(mListeners))
			listener.internetConnectionChanged(connected);
		FZLog.d("NetworkReceiver", "Connected: " + connected);
	}
	
	public void addInternetConnectionChangedListener(InternetConnectionChangedListener listener) {
		// Skips listeners already present (by equals), so each listener gets one call per
		// broadcast.
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}
	
	/**
	 * Stops notifying the given listener; call when the listener's owner is destroyed.
	 */
	public void removeInternetConnectionChangedListener(InternetConnectionChangedListener listener) {
		mListeners.remove(listener);
	}
	
	public interface InternetConnectionChangedListener {
		public void internetConnectionChanged(boolean isConnected);
	}

}
