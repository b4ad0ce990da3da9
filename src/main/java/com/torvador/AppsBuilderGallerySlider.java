/*
 * Parses the items extra, wires prev and next to onClick and shows the item at index. show sets
 * the title, falling back to the title extra, loads the item's "content" image and prefetches the
 * next item's. onClick moves index by one, only within the array.
 */
package com.torvador;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One gallery image at a time, big: the "items" extra (a JSON array) from "index" on, with prev
 * and next. The image after it is fetched ahead.
 */
public class AppsBuilderGallerySlider extends Activity implements View.OnClickListener {
	private JSONArray items;
	private int index;
	private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slider);
		try {
			items = new JSONArray(getIntent().getStringExtra("items"));
		} catch (JSONException e) {
			e.printStackTrace();
			// Unparsable JSON leaves an empty array, so show draws nothing and both buttons do
			// nothing.
			items = new JSONArray();
		}
		index = getIntent().getIntExtra("index", 0);
		title = getIntent().getStringExtra("title");
		findViewById(R.id.prev).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		setResult(RESULT_OK);
		show();
	}

	private void show() {
		AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		JSONObject item = items.optJSONObject(index);
		if (item == null)
			return;
		((TextView) findViewById(R.id.title)).setText(item.optString("title", title));
		app.displayImage(item.optString("content"), this, (ImageView) findViewById(R.id.thumb), 1);
		if (index + 1 < items.length())
			app.fetchBigImage(items.optJSONObject(index + 1).optString("content"), this, 1);
	}

	@Override
	public void onClick(View v) {
		int next = index + ((v.getId() == R.id.next) ? 1 : -1);
		// At index 0, prev gives -1 and is ignored; at the last item, next is ignored.
		if (next >= 0 && next < items.length()) {
			index = next;
			show();
		}
	}
}
