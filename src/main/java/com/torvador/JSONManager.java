package com.torvador;

import android.app.Activity;
import android.location.Location;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the app JSON shipped in the assets and the feeds that the categories' options name.
 */
public class JSONManager {

	/**
	 * The feed at the category's option.url, with the location's lat and lon when one is known. A
	 * failed download gives a feed whose "items" is empty; a failed parse, an object without it.
	 */
	public static JSONObject getFeed(Activity context, JSONObject infos, Location location) {
		String url = Utility.getAbsoluteUrl(context, infos.optJSONObject("option").optString("url"));
		if (location != null)
			url += (url.contains("?") ? "&" : "?") + "lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
		String content = Utility.getUrlContent(context, url);
		try {
			if (content == null)
				return new JSONObject().put("items", new JSONArray());
			return new JSONObject(content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	/** assets/app.json, or null when it can't be read. */
	public static JSONObject getAppJSONLocal(Activity context) {
		try {
			return new JSONObject(new String(Utility.readAll(context.getAssets().open("app.json")), "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
