/*
 * Searches gyms by a term without token headers, passing the term as a helper parameter. On
 * response it parses results.gym into GymSearchObject items on a background thread and stores them
 * through SingleDBManager. It then hands the list to the receiver on the main thread.
 */
package com.jallafen.android.common.requests;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.ListUtils;
import com.jallafen.android.common.utils.MainThreadExecutor;
import com.lorretor.android.util.FZLog;

import java.util.ArrayList;

public class GymRequest {

	public static void getGymsContainingTerm(final String term, final CollectionReceiver<GymSearchObject> gymObjectCollectionReceiver) {
		AppRequest.execute(RequestHelper.SEARCH_GYMS, false, new AppRequestCallback<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				BackgroundExecutor.processOnBackground(new Runnable() {
					public void run() {
						// Stays null if results or gym is absent or parsing fails before the list
						// exists, so the receiver can get null.
						ArrayList<GymSearchObject> gymSearchObjects = null;
						try {
							JSONArray array = jsonObject.getJSONObject("results").getJSONArray("gym");
							gymSearchObjects = new ArrayList<GymSearchObject>();
							gymSearchObjects = ListUtils.getListFromJson(GymSearchObject.class, array, gymSearchObjects);
							// Storing is queued in the background; the receiver does not wait for
							// it.
							SingleDBManager.getSharedInstance().addAllInBackground(gymSearchObjects);
						}
						catch (Throwable t) {
							// Errors are only logged; control falls through to finally.
							FZLog.d("GymRequest", t.getMessage());
						}
						finally {
							// always deliver whatever was parsed to the receiver on the main thread
							final ArrayList<GymSearchObject> finalList = gymSearchObjects;
							// Being in finally, this posts to the receiver once for every
							// response, whether parsing succeeded or threw.
							MainThreadExecutor.getInstance().execute(new Runnable() {
								public void run() {
									gymObjectCollectionReceiver.onCollectionReceived(finalList);
								}
							});
						}
					}
				});
			}
		}, "", term);
	}
}
