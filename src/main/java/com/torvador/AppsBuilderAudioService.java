/*
 * Stops the shared audio player and removes the audio notification, then finishes at once without
 * showing any interface.
 */
package com.torvador;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public class AppsBuilderAudioService extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppsBuilderApplication application = (AppsBuilderApplication)getApplication();
		application.stopPlayer();
		NotificationManager nm = (NotificationManager) 
				getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(AppsBuilderApplication.NOTIFICATION_AUDIO);
		finish();
	}

}
