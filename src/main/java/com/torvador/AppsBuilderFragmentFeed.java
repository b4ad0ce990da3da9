/*
 * Shows one category's feed as a list or a grid and routes taps on its items. onCreateView reads
 * the category settings from the application, creates the adapter and lets setLayout inflate the
 * view, so the adapter must exist before setLayout runs. onPrepareLayout either shows the content
 * at once or calls init, which starts DownloadTask. The task stores the whole downloaded object in
 * feed and its "items" array in items, then either opens the first item (slider mode) or hands
 * items to setData. The search dialog swaps items for a filtered copy of feed's items, and
 * onItemClick always indexes into items, the list currently shown.
 */
package com.torvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentFeed extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, AppsBuilderApplication.OnPrepareLayoutListener {	
	protected String title;
	private JSONObject option;
	private JSONObject layoutoption;
	protected String layout;
	protected String url;
	protected String add;
	protected View view;
	/**
	 * List currently on screen: the downloaded items or a search-filtered subset, so positions
	 * from taps refer to it.
	 */
	protected JSONArray items;
	protected JSONObject infos; 
	/**
	 * Full downloaded feed; its "items" array is left untouched by search, so an empty query can
	 * restore every item.
	 */
	protected JSONObject feed;
	protected AppsBuilderAdapter feedAdapter;
	protected LinearLayout emptyView;
	protected ProgressBar progressBar;
	protected TextView progressMessage;
	/**
	 * Handle of the running download, set back to null by onPostExecute so that onResume restarts
	 * only a download that onStop cancelled.
	 */
	protected AsyncTask<String, Integer, JSONArray> downloadData;
	protected boolean showImage;
	protected boolean slider;
	private ArrayList<Integer> category;
	private boolean isHome;
	protected ViewGroup s = null;
	private Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
		category = new ArrayList<Integer>();
    	// Without a "category" argument the list stays empty and that empty list is passed to
    	// getCategory.
    	ArrayList<Integer> c = getArguments().getIntegerArrayList("category");
    	isHome = getArguments().getBoolean("home", false);
    	if (c != null) {
    		category.addAll(c);
    	}
        infos = app.getCategory(getActivity(), category);
        // When getCategory returns null, title stays null and only the layout gets a default.
        if (infos != null) {
        	title = infos.optString("nome", "");
        	layout = infos.optString("layout", "list");
        	option = infos.optJSONObject("option");
        	layoutoption = infos.optJSONObject("layoutoption");
        	url = option.optString("url", null);
        	add = option.optString("add", null);
        	showImage = option.optBoolean("img", true);
        } else {
        	layout = "list";
        }
        feed = null;
		// The adapter is built before setLayout because setLayout configures it; layoutoption is
		// still null here when infos was null.
		feedAdapter = new AppsBuilderAdapter(getActivity(), null, layoutoption, R.layout.feedlistitem, true);
		feedAdapter.setImageKey("thumb", false, 70);
		setLayout(inflater, container);
		// The title view is only filled when category info was found.
		if (title != null) {
			TextView t = (TextView) view.findViewById(R.id.title);
			t.setText(title);
		}
		// The home screen uses the "header"/"bg" background keys; other screens use
		// "header2"/"bg2" and also get the header set up.
		if (isHome) {
        	Utility.setBackgrounds(getActivity(), view, "header", "bg", layoutoption);
		} else {
        	Utility.setBackgrounds(getActivity(), view, "header2", "bg2", layoutoption);
        	Utility.setHeader(getActivity(), view);
		}
		slider = false;
		// DownloadTask.onPostExecute reads slider to choose between opening the first item and
		// showing the list.
		if (getArguments().getBoolean("slider", false)) {
			slider = true;
		}
		return view;
	}

	protected void setData(JSONArray items) {
		// A null list is treated as empty, so a failed download shows the "Item empty..." message
		// instead of failing.
		if (items == null) {
			items = new JSONArray();
		}
		if (items.length() > 0) {
			Utility.showContentOrLoadingIndicator(getContext(), view.findViewById(R.id.items), emptyView);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			// INVISIBLE hides the spinner but keeps its space, so the message stays where it was.
			progressBar.setVisibility(View.INVISIBLE);
			progressMessage.setText("Item empty...");
		}
		feedAdapter.setItems(items);
		// This test must match the one in setLayout, which decides whether lowpanelview or
		// listview was inflated and so which ids exist.
		if (layout.startsWith("grid") || layout.equalsIgnoreCase("list1")) {
			// Grid layouts are built by the adapter, with this fragment passed as the listener.
			feedAdapter.setGridLayout(getActivity(), view, layout, this);
		} else {
			ListView listView = (ListView) view.findViewById(android.R.id.list);
			listView.setAdapter(feedAdapter);
		}
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    	// auth stays null when infos is null or has no "pageoption" object, because getJSONObject
    	// throws and the exception is only logged.
    	JSONObject auth = null;
		try {
			JSONObject pageoption = infos.getJSONObject("pageoption");
			auth = pageoption.optJSONObject("auth");
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // Items then come from onCreateOptionsMenu and are handled in onOptionsItemSelected.
        setHasOptionsMenu(true);
        // The handler is given this fragment, which implements OnPrepareLayoutListener.
        Handler handler = new AppsBuilderApplication.AuthHandler(getActivity(), this);
        Utility.checkForAuth(getActivity(), auth, handler);
    }
    
	protected void setLayout(LayoutInflater inflater, ViewGroup container) {
		// Any "list…" layout falls back to "list1" when checkForLayoutList rejects layoutoption;
		// for example "list2" with a failing check is then drawn by the grid branch with the
		// listitem row.
		if (layout.startsWith("list")) {
			if (!Utility.checkForLayoutList(layoutoption)) {
				layout = "list1";
			}
		}
		if (layout.startsWith("grid") || layout.equalsIgnoreCase("list1")) {
			view = inflater.inflate(R.layout.lowpanelview, container, false);
			if (layout.startsWith("grid")) {
				feedAdapter.setLayout(R.layout.feedgriditem);
			} else {
				feedAdapter.setLayout(R.layout.listitem);
			}
			feedAdapter.setShowImage(showImage);
	        // In grid-style layouts the progress/empty panel goes into the android.R.id.empty
	        // container rather than being set as a ListView empty view.
	        emptyView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) view.findViewById(android.R.id.empty), false);
			ViewGroup root = (ViewGroup)  view.findViewById(android.R.id.empty);
	        root.addView(emptyView);
		} else {
			view = inflater.inflate(R.layout.listview, container, false);
			feedAdapter.setTitleKeys("title", "feed_title");
			feedAdapter.setDescriptionKeys("description", "feed_desc");
			// This local variable hides the field but reads the same "layoutoption" key from
			// infos.
			JSONObject layoutoption = (infos == null) ? null : infos.optJSONObject("layoutoption");
			if (layoutoption != null) {
				try {
					String bgscheme = layoutoption.optString("bgscheme");
					if (layoutoption.has("bgcolor")) {
						String bgcolor = layoutoption.getString("bgcolor");
						// A missing "bgalpha" means full opacity; a missing "bgscheme" gives an
						// empty string.
						double opacity = layoutoption.optDouble("bgalpha", 1.0);
						feedAdapter.setBgColor(Utility.getColor(bgcolor, opacity), bgscheme);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ListView listView = (ListView) view.findViewById(android.R.id.list);
			listView.setOnItemClickListener(this);
			feedAdapter.setShowImage(showImage);
	        // For the plain list the panel is added to the items container and also set as the
	        // ListView's empty view, so it shows while the adapter has no rows.
	        emptyView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) view.findViewById(R.id.items), false);
			ViewGroup root = (ViewGroup)  view.findViewById(R.id.items);
	        root.addView(emptyView);
			listView.setEmptyView(emptyView);
		}
		progressBar = (ProgressBar) emptyView.findViewById(android.R.id.progress);
		// A result of 0 picks the dark spinner drawable; any other value picks the regular one.
		if (Utility.getForeGroundColorBasedOnBGBrightness(getActivity()) == 0) {
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
		} else {
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
		}
		progressMessage = (TextView) emptyView.findViewById(R.id.message);
	}

	public void init() {
		 // Each call starts a fresh task; the refresh menu item and onResume rely on this.
		 downloadData = new DownloadTask().execute(url);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Which menu is inflated depends only on whether the category configured an "add" URL.
        inflater.inflate((add != null) ? R.menu.feedmenu1 : R.menu.feedmenu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.search:
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Search");
			final EditText input = new EditText(getActivity());
			alert.setView(input);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// An empty query restores all of feed's items. Otherwise an item is kept when
					// its title, description, content or data contains the query, ignoring case.
					// For example "Rain" keeps an item whose description is "rainy day". The break
					// adds each item at most once. Nothing happens while feed is still null,
					// before a download finishes.
					String value = input.getText().toString();
					JSONObject feed = AppsBuilderFragmentFeed.this.feed;
					try {
						if (feed != null) {
							if (value.length() == 0) {
								items = AppsBuilderFragmentFeed.this.feed.getJSONArray("items");
							} else {
								items = new JSONArray();
								JSONArray itemsorig = AppsBuilderFragmentFeed.this.feed.getJSONArray("items");
								for (int i = 0; i < itemsorig.length(); i++) {
									JSONObject it = itemsorig.getJSONObject(i);
									String[] keys = new String[]{"title", "description", "content", "data"};
									for (int j = 0; j < keys.length; j++) {
										if (it.optString(keys[j], "").toLowerCase().contains(value.toLowerCase())) {
											items.put(it);
											break;
										}
									}
								}
							}
							setData(items);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			});
			alert.show();
            break;
        
        case R.id.refresh:
            init();
            break;
        
        case R.id.add:
    		// Opens the configured "add" URL in the in-app web view under the category title.
    		Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
    		intent.putExtra("title", title);
            intent.putExtra("feedType", "web");
            intent.putExtra("type", "url");
            intent.putExtra("url", add);
            startActivity(intent);
            break;
        
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The fragment is hidden on pause and shown again in onResume through separate
		// transactions.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.hide(this);
		ft.commit();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.show(this);
		ft.commit();
		// A finished download has already set the handle to null, so only a download cancelled in
		// onStop is started again.
		if (downloadData != null && downloadData.isCancelled()) {
			init();
		}
	}
	
	@Override  
	public void onStop() {
	    // cancel(true) may interrupt the running download. The handle is kept so onResume starts
	    // the download again.
	    if (downloadData != null) {
	    	downloadData.cancel(true);
	    }
		super.onStop();
	}
	
	@Override  
	public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
		try {
			try {
				AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
				// Position indexes items, so after a search it refers to the filtered list.
				JSONObject item = items.getJSONObject(position);
				
				// "show" picks the action, defaulting to "insidelink": "none" ignores the tap,
				// "link" opens an external viewer, "insidelink" opens the in-app web view, and any
				// other value opens the item in a news/video viewer.
				String show = item.optString("show", "insidelink");
				if (show.equals("none")) return;
				
				if (show.equals("link")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String content = item.optString("content", "");
					// A non-empty "content" value is passed as the MIME type together with the
					// link.
					if (content.length() > 0) {
						intent.setDataAndType(Uri.parse(item.getString("link")), content);
					} else {
						intent.setData(Uri.parse(item.getString("link")));
					}
					startActivity(intent);
				} else if (show.equals("insidelink")) {
					Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
		            intent.putExtra("url", item.getString("link"));
		            intent.putExtra("feedType", "web");
		            intent.putExtra("title", item.getString("title"));
		            // A missing "cache" option throws JSONException, which is caught below, so
		            // nothing opens.
		            intent.putExtra("cache", option.getBoolean("cache"));
		            intent.putExtra("category", category);
		            startActivity(intent);
				} else if (app.isTab() && slider) {
					Bundle bundle = new Bundle();
					// An "urltype" of "video", ignoring case, selects the video viewer; any other
					// value selects news.
					if (option.getString("urltype").equalsIgnoreCase("video")) {
						bundle.putString("feedType", "video");
					} else {
						bundle.putString("feedType", "news");
					}
	        		bundle.putInt("index", position);
	            	bundle.putString("title", title);
	            	bundle.putBoolean("home", true);
	               	bundle.putIntegerArrayList("category", getArguments().getIntegerArrayList("category"));
					FragmentManager fm = getFragmentManager();
					String fragmentName = getActivity().getPackageName() + ".AppsBuilderFragmentWebView";
					// The application receives the feed before the fragment is created.
					app.setFeed(feed);
					FragmentTransaction ft = fm.beginTransaction();
					Fragment fragment = Fragment.instantiate(getActivity(), fragmentName, bundle);
					ft.add(R.id.realtabcontent, fragment);
					// Adding to the back stack lets Back return to this list.
					ft.addToBackStack("tag");		
					ft.commit();
					// Runs the commit at once instead of waiting for the next main-thread pass.
					getActivity().getSupportFragmentManager().executePendingTransactions();
				} else {
					Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
			       	// The application gets a copy of feed holding the possibly search-filtered items,
			       	// so the index passed along refers to the same list the user tapped, and feed
			       	// keeps every item for an empty search to restore.
			       	app.setFeed(new JSONObject(feed.toString()).put("items", items));
		        	intent.putExtra("index", position);
		            if (option.getString("urltype").equalsIgnoreCase("video")) {
		                intent.putExtra("feedType", "video");
		            } else {
		                intent.putExtra("feedType", "news");
		            }
		        	intent.putExtra("title", title);
		            intent.putExtra("category", category);
		            startActivity(intent);	
				}
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}		
		
	private Activity getContext() {
		return getActivity();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the touch is not consumed; alpha changes only run on Honeycomb or
		// later, where setAlpha exists.
		if ((event.getAction() & MotionEvent.ACTION_DOWN) <= 0 && (event.getAction() & MotionEvent.ACTION_POINTER_DOWN) <= 0) {
			if (Utility.hasHoneycomb()) {
				v.setAlpha(0.4f);
			}
		} else {
			if (Utility.hasHoneycomb()) {
				v.setAlpha(1.0f);
			}
		}	
		v.invalidate();
		return false;
	}	
	
	@Override
	public void onClick(View v) {
		// Grid item views must carry their Integer position as a tag; the parent and view
		// arguments are not used by onItemClick.
		int position  = (Integer) v.getTag();
		onItemClick(null, null, position, position);
	}

    private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
        @Override
        protected JSONArray doInBackground(String... urls) {
        	// Runs off the main thread and writes the shared feed and items fields; any failure
        	// leaves items null, which setData shows as an empty list.
        	items = null;
           	try {
           		feed = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));
           		items = feed.getJSONArray("items");
           	} catch (NullPointerException e) {
           		e.printStackTrace();
				items = null;
			} catch (JSONException e) {
				e.printStackTrace();
				items = null;
			}
           	return items;
        }

        @Override
        protected void onPostExecute(JSONArray items) {
           	if (slider) {
           		// In slider mode the list is never shown; the first item (position 0) opens as
           		// soon as the data arrives.
           		onItemClick(null, null, 0, 0);
           	} else {
           		setData(items);
           	}
           	downloadData = null;
        }
    }
    
	@Override
	public void onPrepareLayout() {
		// With the "empty" argument set, no download starts and the content area is shown
		// directly.
		if (getArguments().getBoolean("empty", false)) {
			Utility.showContentOrLoadingIndicator(getContext(), view.findViewById(R.id.items), emptyView);
		} else {
			init();
		}
		// Called on both paths, after either the download starts or the content is shown.
		Utility.setAdv(getActivity(), view);
	} 

}
