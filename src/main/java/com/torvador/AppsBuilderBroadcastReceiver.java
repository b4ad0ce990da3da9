/*
 * Starts AppsBuilderPushService for every broadcast this receiver gets, whatever the intent
 * contains.
 */
package com.torvador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppsBuilderBroadcastReceiver extends BroadcastReceiver {
	/*
	 * Starts the push service
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, AppsBuilderPushService.class);
		context.startService(i);

	}
}
