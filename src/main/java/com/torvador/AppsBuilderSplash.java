package com.torvador;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * The launcher: loads the app JSON afresh, starts the GPS updates and the push registration, then
 * opens the home and closes.
 */
public class AppsBuilderSplash extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		app.setInfos(null);
		JSONObject infos = app.getInfos(this);
		try {
			app.getLocation(this).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, app);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		app.setGCM(this, getString(R.string.sender_id));
		Intent intent = new Intent(this, AppsBuilderTabView.class);
		intent.putExtra("home", true);
		intent.putExtra("title", infos.optString("nome"));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
