package com.torvador;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gcm.GCMRegistrar;

/**
 * Started by AppsBuilderBroadcastReceiver: registers a push id that the server doesn't have yet,
 * off the main thread, then stops.
 */
public class AppsBuilderPushService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String regId = GCMRegistrar.getRegistrationId(this);
		new Thread() {
			@Override
			public void run() {
				if (!regId.equals("") && !GCMRegistrar.isRegisteredOnServer(AppsBuilderPushService.this))
					Utility.register(AppsBuilderPushService.this, regId);
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
