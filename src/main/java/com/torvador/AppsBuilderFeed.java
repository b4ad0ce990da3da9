/*
 * Opens the category that the "category" extra's path names. onCreate builds the view with an
 * adapter that holds no items yet, then hands the page's optional auth to the login check, and
 * onPrepareLayout runs the subclass's init. setData fills the adapter and either binds the list or
 * builds the grid rows. Clicks from the list and from the grid both end in itemClick, which reads
 * links from the feed field, so feed must hold the items in the order they are shown.
 */
package com.torvador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Activity twin of AppsBuilderFragmentFeed: a feed category, from the "category" extra, shown
 * as a list or a grid once the login check lets init() load it.
 */
public abstract class AppsBuilderFeed extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, AppsBuilderApplication.OnPrepareLayoutListener {
	protected String title;
	protected String layout;
	protected String url;
	protected String add;
	protected View view;
	protected JSONObject infos;
	protected JSONObject feed;
	protected AppsBuilderAdapter feedAdapter;
	protected LinearLayout emptyView;
	protected ProgressBar progressBar;
	protected TextView progressMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		infos = app.getCategory(this, getIntent().getIntegerArrayListExtra("category"));
		title = infos.optString("nome", "");
		layout = infos.optString("layout", "list");
		JSONObject option = infos.optJSONObject("option");
		url = option.optString("url", null);
		add = option.optString("add", null);
		// Feed keys are title, description and thumb; setLayout swaps this list item layout for
		// the grid one.
		feedAdapter = new AppsBuilderAdapter(this, null, infos.optJSONObject("layoutoption"), R.layout.feedlistitem, true);
		setLayout();
		// setLayout must run first because it creates view, and R.id.title can only be found after
		// this call.
		setContentView(view);
		((TextView) findViewById(R.id.title)).setText(title);
		JSONObject pageoption = infos.optJSONObject("pageoption");
		// Without pageoption.auth, the handler is told at once that access is granted.
		Utility.checkForAuth(this, (pageoption == null) ? null : pageoption.optJSONObject("auth"), new AppsBuilderApplication.AuthHandler(this));
	}

	/** A "grid…" layout puts the items in rows, anything else in the list. */
	protected void setLayout() {
		boolean grid = layout.startsWith("grid");
		view = getLayoutInflater().inflate(grid ? R.layout.lowpanelview : R.layout.listview, null);
		// The loading view goes into android.R.id.empty for a grid and into R.id.items for a list.
		ViewGroup root = (ViewGroup) view.findViewById(grid ? android.R.id.empty : R.id.items);
		emptyView = (LinearLayout) getLayoutInflater().inflate(R.layout.progress_dialog, root, false);
		root.addView(emptyView);
		if (grid) {
			feedAdapter.setLayout(R.layout.feedgriditem);
		} else {
			ListView listView = (ListView) view.findViewById(android.R.id.list);
			listView.setOnItemClickListener(this);
			// The ListView itself hides or shows emptyView as its adapter fills.
			listView.setEmptyView(emptyView);
		}
		progressBar = (ProgressBar) emptyView.findViewById(android.R.id.progress);
		progressMessage = (TextView) emptyView.findViewById(R.id.message);
	}

	public abstract void init();

	/** A null array counts as empty, which keeps the empty view with its message. */
	protected void setData(JSONArray items) {
		if (items == null)
			items = new JSONArray();
		// With no items, the spinner becomes INVISIBLE, so it keeps its space, and the message
		// takes its place; otherwise the content shows and the loading view is removed.
		if (items.length() > 0) {
			Utility.showContentOrLoadingIndicator(this, view.findViewById(R.id.items), emptyView);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			progressMessage.setText("Item empty...");
		}
		// Items are set before the grid is built because setGridLayout loops over getCount.
		feedAdapter.setItems(items);
		if (layout.startsWith("grid"))
			feedAdapter.setGridLayout(this, view, layout, this);
		else
			((ListView) view.findViewById(android.R.id.list)).setAdapter(feedAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		itemClick(position);
	}

	@Override
	public void onClick(View v) {
		// setGridLayout tags each grid item with its Integer position; onItemClick doesn't use
		// parent or id.
		onItemClick(null, v, (Integer) v.getTag(), 0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the click still fires.
		return false;
	}

	/** Opens the item's link. */
	protected void itemClick(int position) {
		try {
			// An item without "link" throws and is only logged, so nothing opens.
			JSONObject item = feed.getJSONArray("items").getJSONObject(position);
			openWeb(item.getString("link"), item.optString("title"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void openWeb(String url, String title) {
		Intent intent = new Intent(this, AppsBuilderWebView.class);
		intent.putExtra("url", url);
		intent.putExtra("feedType", "web");
		intent.putExtra("title", title);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add) {
			openWeb(add, title);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareLayout() {
		init();
	}
}
