package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Tag Manager's DataLayer (analytics, not served here). There is no analytics
 * service on this host, so a pushed event goes nowhere.
 */
public class DataLayer {

	DataLayer() {
	}

	public static Map<String, Object> mapOf(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return map;
	}

	public void pushEvent(String event, Map<String, Object> update) {
	}
}
