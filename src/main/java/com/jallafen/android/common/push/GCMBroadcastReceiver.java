package com.jallafen.android.common.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the pushes (com.google.android.c2dm.intent.RECEIVE) and hands each intent, as
 * received, to GCMIntentService, which reads its message type and extras.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setComponent(new ComponentName(context, GCMIntentService.class));
        context.startService(intent);
    }
}
