/*
 * Shows a category's feed as an image grid by reusing the feed fragment and changing its layout,
 * download and tap handling. Without an "itype" argument the layout is forced to "grid3" with the
 * gallery item row; with "pdf" the parent's layout choice applies. A tap passes the whole feed
 * item array as a JSON string, plus the tapped index, to the gallery slider activity.
 */
package com.torvador;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsBuilderFragmentGallery extends AppsBuilderFragmentFeed {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}
	
	@Override
	public void init() {
		// The task is not stored in downloadData, so the inherited onStop never cancels it and
		// onResume never restarts it.
		new DownloadTask().execute(url);
	}

	@Override
	protected void setLayout(LayoutInflater inflater, ViewGroup container) {
		String itype = getArguments().getString("itype");
		// Only an itype of "pdf", ignoring case, runs any layout setup; other itype values skip
		// it.
		if (itype != null) {
			if (itype.equalsIgnoreCase("pdf")) {
				super.setLayout(inflater, container);
			}
		} else {
			layout = "grid3";
			super.setLayout(inflater, container);
			// Replaces the grid row chosen by the parent for "grid3" with the gallery row.
			feedAdapter.setLayout(R.layout.galleryitem);
		}
	}
	
	@Override  
	public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
		try {
			// Reads from feed rather than items, so the slider always receives every image.
			JSONArray items = feed.getJSONArray("items");
			Intent intent = new Intent(getContext(), AppsBuilderGallerySlider.class);
			intent.putExtra("items", items.toString());
			intent.putExtra("index", position);
			intent.putExtra("title", title);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private Activity getContext() {
		return getActivity();
	}	
	
    private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
        @Override
        protected JSONArray doInBackground(String... urls) {
        	// Only JSONException is caught here.
        	JSONArray items;
           	try {
        		feed = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));
           		items = feed.getJSONArray("items");
           	} catch (JSONException e) {
				e.printStackTrace();
				items = null;
			}
           	return items;
        }

        @Override
        protected void onPostExecute(JSONArray items) {
           	if (slider) {
    			// In slider mode the back stack is popped, then the slider opens at the first
    			// image.
    			FragmentManager fm = getFragmentManager();
    			fm.popBackStack();
           		onItemClick(null, null, 0, 0);
           	} else {
           		setData(items);
           	}
        }
    }

}
