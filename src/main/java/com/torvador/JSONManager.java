package com.torvador;

import android.app.Activity;
import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the app JSON shipped in the assets and the feeds that the categories' options name.
 */
public class JSONManager {

	/**
	 * The feed at the category's option.url, with the location's lat and lon when one is known. A
	 * failed download or parse gives an object without "items".
	 */
	public static JSONObject getFeed(Activity context, JSONObject infos, Location location) {
		String url = Utility.getAbsoluteUrl(context, infos.optJSONObject("option").optString("url"));
		if (location != null)
			url += (url.contains("?") ? "&" : "?") + "lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
		String content = Utility.getUrlContent(context, url);
		try {
			if (content != null)
				return new JSONObject(content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	/** assets/app.json, or null when it can't be read. */
	public static JSONObject getAppJSONLocal(Activity context) {
		try {
			InputStream in = context.getAssets().open("app.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			in.close();
			return new JSONObject(out.toString("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
