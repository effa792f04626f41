/*
 * Reuses the received broadcast, with all its push extras, as the service's intent by pointing its
 * class at GCMIntentService, so the service reads the push exactly as it arrived.
 */
package com.nordavex.pushsdkandroid;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM broadcasts and hands them to GCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GCMPushReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, GCMIntentService.class);
		startWakefulService(context, intent);
	}
}
