/*
 * Starts SyncService whenever this receiver gets a broadcast, whatever the intent's action, then
 * writes a debug log line saying the start request was sent.
 */
package com.jallafen.android.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jallafen.android.common.services.SyncService;
import com.lorretor.android.util.FZLog;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, SyncService.class);
        context.startService(serviceIntent);
        FZLog.d("BootReceiver", "SyncService started");
	}

}
