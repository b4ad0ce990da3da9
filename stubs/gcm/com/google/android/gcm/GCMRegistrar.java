/*
 * Stand-in for Google's GCM client library, which no package registry serves. It keeps the
 * registration id and the "registered on server" flag in the app's preferences; register makes a
 * new id and sends the app the registration broadcast that Google's service would send.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	/** Every device this stand-in runs on can take push messages. */
	public static void checkDevice(Context context) {
	}

	/** The stored id, "" when there is none. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = senderIds[0] + ":" + UUID.randomUUID();
		preferences(context).edit().putString("regId", regId).putBoolean("onServer", false).commit();
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setPackage(context.getPackageName());
		intent.putExtra("registration_id", regId);
		context.sendBroadcast(intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean("onServer", flag).commit();
	}

	public static void unregister(Context context) {
		preferences(context).edit().clear().commit();
	}
}
