/*
 * A support-library fragment that shows one of three page kinds, chosen by the "feedType"
 * argument: a video player over a feed's items, a news reader over the same feed, or a single web
 * page. onCreateView reads the arguments, looks up the category data and inflates the matching
 * layout, and onActivityCreated passes the page's auth options and a handler to
 * Utility.checkForAuth. The views are filled in only when onPrepareLayout is called, which runs
 * init. For video and news, the field "index" is the current item; show, next, prev and the share
 * menu all use it, and it survives recreation through the saved state. The MediaPlayer is rebuilt
 * on every show and released on pause, and the background tasks are cancelled on stop.
 */
package com.torvador;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import net.iharder.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentWebView extends Fragment implements View.OnClickListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnVideoSizeChangedListener,MediaPlayer.OnCompletionListener,AppsBuilderApplication.OnPrepareLayoutListener {
	View view;
	AppsBuilderApplication app;		
	/**
	 * This instance's news or web view, set by init.
	 */
	private WebView mWebView;
	/**
	 * Compared ignoring case with "video" and "news"; any other value, including the "web" default
	 * used when the argument is missing, gets the web layout.
	 */
	private String feedType;
	/**
	 * Kept from onActivityCreated because init runs later, through onPrepareLayout, and needs it
	 * to restore index.
	 */
	private Bundle savedInstanceState;
	/**
	 * Category data from the application; its "pageoption", "option", "layoutoption" and "nome"
	 * entries drive auth and the web page.
	 */
	private JSONObject infos;
	private boolean isHome;
	//video
	FrameLayout hold;	
	LinearLayout emptyView;
	/**
	 * Position in items of the entry on screen; saved under "index" and moved one step at a time
	 * by next and prev.
	 */
	private int index;
	private MediaPlayer player;
	private SurfaceView mPreview;
	private SurfaceHolder mHolder;	
	/**
	 * The feed's "items" array; null when there is no feed.
	 */
	private JSONArray items;
	/**
	 * Video size reported by the player, applied to the surface in onPrepared and reset to zero
	 * whenever the player is replaced.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Style block appended to every news item's HTML content.
	 */
	private String css;
	/**
	 * Kept in fields only so onStop can cancel them.
	 */
	private AsyncTask<Void, Void, Void> loadDataVideo;
	private AsyncTask<String, Void, String> loadDataWeb;
	private AsyncTask<String, Void, Bitmap> loadThumb;
		
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		app =  (AppsBuilderApplication)getActivity().getApplication();
		feedType = getArguments().getString("feedType");	
		if (feedType == null) feedType = "web";
		ArrayList<Integer> category = new ArrayList<Integer>();
		ArrayList<Integer> c = getArguments().getIntegerArrayList("category");
		isHome = getArguments().getBoolean("home",false);
		// Copying into a fresh list turns a missing "category" argument into an empty list instead
		// of null.
		if (c != null) category.addAll(c);	
		infos = app.getCategory(getActivity(),category);

		// Depends on feedType, which must already be resolved above.
		setLayout(inflater,container);
		if (isHome) {
			Utility.setBackgrounds(getActivity(),view,"header","bg",null);
		}
		else{
			Utility.setBackgrounds(getActivity(),view,"header2","bg2",null);
			Utility.setHeader(getActivity(),view);
		}	
		return view;
	}	
	
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in init, so after recreation the same item is shown again.
		outState.putInt("index", index);
	}
	
	private Activity getContext(){
		return getActivity();
	}
	
	@Override 
	public void onActivityCreated (Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
	    JSONObject auth ;
	    // A null infos throws NullPointerException and a missing "pageoption" throws
	    // JSONException; both mean no auth. A missing "auth" inside it also gives null.
	    try {
			auth = infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch (NullPointerException e) {
			e.printStackTrace();
			auth = null;
		} catch (JSONException e) {
			e.printStackTrace();
			auth = null;
		}    
		// Needed so onCreateOptionsMenu is called; only news pages add a menu there.
		setHasOptionsMenu(true);  
		Handler handler = new AppsBuilderApplication.AuthHandler(getActivity(),this);
		Utility.checkForAuth(getActivity(),auth,handler);      	    
	}
	
	protected void setLayout(LayoutInflater inflater, ViewGroup container){
		if (feedType.equalsIgnoreCase("video"))  view = inflater.inflate(R.layout.videoview,container,false);
		else if (feedType.equalsIgnoreCase("news")) view = inflater.inflate(R.layout.newsview,container,false);
		else  view = inflater.inflate(R.layout.webview,container,false);
	}
	
	
	/**
	 * Reads the footer arrow images from the application's style. If any key is missing, the
	 * exception is logged and the remaining buttons stay as they are. The tags set here are what
	 * onClick dispatches on.
	 */
	private void setToolbar(){		
		AppsBuilderApplication app =  (AppsBuilderApplication)getActivity().getApplication();
		JSONObject infos = app.getInfos(getActivity());
		try {
			JSONObject style = infos.getJSONObject("style");			
			ImageButton img = (ImageButton)view.findViewById(R.id.prev);
		    Drawable dimg = app.getDrawable(getActivity(),style.getString("footer_prev_img"));
		    img.setBackgroundDrawable(dimg);
		    img.setVisibility(View.VISIBLE);
		    img.setOnClickListener(this);
		    img.setTag("prev");
		    
		    
		    ImageButton img1 = (ImageButton)view.findViewById(R.id.next);
		    dimg = app.getDrawable(getActivity(),style.getString("footer_next_img"));
		    img1.setBackgroundDrawable(dimg);
		    img1.setVisibility(View.VISIBLE);
		    img1.setOnClickListener(this);
		    img1.setTag("next");	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void init(Bundle savedInstanceState){		
		
		AppsBuilderApplication app =  (AppsBuilderApplication)getActivity().getApplication();
		
		if (feedType.equalsIgnoreCase("video")){
			TextView t = (TextView)view.findViewById(R.id.title);
			String title = getArguments().getString("title");
			if (title != null) t.setText(title);
			// A saved index wins over the "index" argument, which wins over 0.
			if (savedInstanceState == null) index = getArguments().getInt("index",0);
			else  index = savedInstanceState.getInt("index",getArguments().getInt("index",0));		
			JSONObject feed = app.getFeed();
			try {
				// A JSONException leaves items as it was; a missing feed sets it to null.
				items = feed.getJSONArray("items");
			} catch (NullPointerException e) {
				e.printStackTrace();
				items = null;
			}catch (JSONException e) {
				e.printStackTrace();
			}			
			//empty view
			emptyView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)view.findViewById(android.R.id.empty),false);
			ViewGroup root = (ViewGroup)view.findViewById(android.R.id.empty);
			root.addView( emptyView);
			emptyView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));
			TextView loading = (TextView)view.findViewById(R.id.message);
			loading.setText("Buffering...");						
			emptyView.setVisibility(View.INVISIBLE);			
			setToolbar();
			show(index);
		}
		else if (feedType.equalsIgnoreCase("news")){			
				
			mWebView = (WebView)view.findViewById(R.id.content);			
			TextView t = (TextView)view.findViewById(R.id.title);	
			final JSONObject option = (infos != null) ? infos.optJSONObject("option") : null;			
			
			mWebView.setOnKeyListener(new View.OnKeyListener(){
				// Read once when the listener is built; false when there is no "option" object.
				final boolean backbtn_for_webview = option != null && option.optBoolean("backbtn_for_webview",false);
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {			    	
			    	boolean handled = false;
			    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			    		handled = true;
			    		// On the key's release, back goes back in the page history only when
			    		// "backbtn_for_webview" is set and history exists; otherwise the activity
			    		// finishes. Every back-key event is consumed.
			    		if (event.getAction() != KeyEvent.ACTION_UP) return handled;
			    		if (mWebView.canGoBack() && backbtn_for_webview) mWebView.goBack();
			    		else getContext().finish();
			    	}
					return handled;
				}		
			});	
			
			String title = getArguments().getString("title");
			if (title != null) t.setText(title);
			if (savedInstanceState == null) index = getArguments().getInt("index",0);
			else  index = savedInstanceState.getInt("index",getArguments().getInt("index",0));			
			JSONObject feed = app.getFeed();
			try {
				// The inner catch handles a missing feed and the outer one a missing key; either
				// way items and css become null, so show does nothing.
				try {
					items = feed.getJSONArray("items");
					JSONObject infos = feed.getJSONObject("infos");
					// optString gives "" for a missing key, so a feed without css still yields the
					// empty block "<style type='text/css'></style>".
					css = "<style type='text/css'>"+infos.optString("css")+"</style>";
				} catch (NullPointerException e) {
					items = null;	
					css = null;
					e.printStackTrace();
				}
			}catch (JSONException e) {
				items = null;
				css = null;
				e.printStackTrace();
			}					
				
			Utility.setWebViewOptions(getContext(),getContext(),mWebView);
			setToolbar();
			show(index);
		}
		else if (feedType.equalsIgnoreCase("web")){
			mWebView = (WebView)view.findViewById(R.id.content);			
			TextView t = (TextView)view.findViewById(R.id.title);	
			String surl = getArguments().getString("url");		
			JSONObject option = null,layoutoption = null;
			String title = null;
			if (infos != null) {
				title = infos.optString("nome",null);
				option = infos.optJSONObject("option");
				layoutoption = infos.optJSONObject("layoutoption");
			}
			if (title != null) t.setText(title);	
			Utility.setWebViewOptions(getActivity(),getActivity(),mWebView);	
			// A back-key listener is installed only for pages of type "site".
			if (option != null && option.optString("type").equalsIgnoreCase("site")) {
				final boolean backbtn_for_webview = option.optBoolean("backbtn_for_webview",false);
				mWebView.setOnKeyListener(new View.OnKeyListener(){
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
				    	boolean handled = false;
				    	// Returns false unless it navigated, on the key's release, so the activity
				    	// still handles back when there is no history or the option is off.
				    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mWebView.canGoBack() && backbtn_for_webview) {
				    		mWebView.goBack();
				    		handled = true;
				    	}
						return handled;
					}		
				});	
			}
			// A "url" argument takes precedence over the page options. A relative value such as
			// "page.html" becomes the base URL string plus "/page.html"; "https" addresses pass
			// unchanged because they also start with "http".
			if (surl != null){
				String url = surl;
				if (!url.startsWith("http")) url = getString(R.string.baseurl)+"/"+url;
				mWebView.loadUrl(url);
			}
			else if ((option != null) && option.optString("type").equals("site")){
				String url = option.optString("url");
				if (!url.equalsIgnoreCase("")) {
					// With "cache" set, the page is fetched through Utility.getUrlContent off the
					// main thread and loaded as HTML against the base URL. Without it, a relative
					// address is prefixed as above and loaded directly.
					if (option.optBoolean("cache")) {
						loadDataWeb = new AsyncTask<String, Void, String>() {
							@Override
							protected String doInBackground(String... params) {
								return Utility.getUrlContent(getActivity(), params[0]);
							}
							@Override
						    protected void onPostExecute(String data) {
								mWebView.loadDataWithBaseURL(getString(R.string.baseurl),data, "text/html", "utf-8", null);
							}
						};
						loadDataWeb.execute(url,null,null);
					}
					else {
						if (!url.startsWith("http")) url = getString(R.string.baseurl)+"/"+url;
						mWebView.loadUrl(url);
					}
				}
			
			}
			else if (option != null){
				// Any other options carry the page itself as Base64 text in "txt"; if decoding
				// fails, the undecoded string is loaded as it is.
				String content = option.optString("txt");				
				try {
					// The String(byte[]) constructor decodes the bytes with the platform's default
					// charset.
					content = new String(Base64.decode(content));
				} catch (IOException e) {
					e.printStackTrace();
				}		
				mWebView.loadDataWithBaseURL(getString(R.string.baseurl),content, "text/html", "utf-8", null);
			}			
			// Drops earlier history so that back navigation starts from this page.
			mWebView.clearHistory();
			if (isHome) {
				Utility.setBackgrounds(getActivity(),view,"header","bg",layoutoption);
			}
			else {
				Utility.setBackgrounds(getActivity(),view,"header2","bg2",layoutoption);
				Utility.setHeader(getActivity(),view);
			}	
		}
		// Applied for every feed type.
		Utility.setAdv(getActivity(),view);  
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		if (feedType.equalsIgnoreCase("news")) {
			inflater.inflate(R.menu.newsmenu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (feedType.equalsIgnoreCase("news")) {
			switch(item.getItemId()) {
			  case R.id.share:
				  try {
					  // Shares the current item's title and link. A null items or a missing key is
					  // caught, and then nothing is shared.
					  String title = items.getJSONObject(index).getString("title");
					  String link = items.getJSONObject(index).getString("link");
					  Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					  sharingIntent.setType("text/plain");
					  sharingIntent.putExtra(Intent.EXTRA_SUBJECT,"Look this: "+ title);
					  sharingIntent.putExtra(Intent.EXTRA_TEXT,link);
					  startActivity(Intent.createChooser(sharingIntent, "Share using "+getActivity().getString(R.string.app_name)));
				  } catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			return super.onOptionsItemSelected(item);
		}
		// Non-news pages have no menu, so every item is left for others to handle.
		return false;
	}

	
	/**
	 * For video, the old player is released and a new one is wired to this fragment's listeners.
	 * The thumbnail loads in the background, a tap on it sets the data source and starts
	 * asynchronous preparation, and onPrepared begins playback. For news, the item's HTML or its
	 * link is loaded into the web view.
	 */
	private void show(int index){
		if (feedType.equalsIgnoreCase("video")){ 
			emptyView.setVisibility(View.INVISIBLE);
			JSONObject item = null;
			if (player != null) {
				player.reset();
				player.release();			
				player = null;	
				// Clearing the stored size and the surface size keeps the previous video's
				// dimensions from carrying over to the next one.
				mVideoWidth = 0;
				mVideoHeight = 0;	
				mPreview.destroyDrawingCache();
				mHolder.setFixedSize(0,0);
			} 
	        
	        hold = (FrameLayout)view.findViewById(R.id.holderplay);
	        // Created before the item lookup, so a player exists even when the item turns out to
	        // be missing.
	        player = new MediaPlayer();
	        
			try {
				item = items.getJSONObject(index);
			} catch (JSONException e) {			
				e.printStackTrace();
			}catch (NullPointerException e) {			
				e.printStackTrace();	
			}
			// Without the feed or the item there is nothing to show or play.
			if (item == null) return;
	        
			final ImageView thumb = (ImageView)view.findViewById(R.id.thumb);
	        mPreview = (SurfaceView)view.findViewById(R.id.surface);
	        mHolder = mPreview.getHolder();
	        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	        
	        player.setOnVideoSizeChangedListener(this);
	        player.setOnPreparedListener(this);
	        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        player.setOnCompletionListener(this);
	        hold.setVisibility(View.VISIBLE);
	        
	        loadThumb = new AsyncTask<String, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(String... params) {
					return app.getImage(getActivity(), params[0]);
				}
	
				@Override
			    protected void onPostExecute(Bitmap b) {
					// Scales the thumbnail to the display width before using it as the image's
					// background.
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					Bitmap b2 = Utility.resizeBitmap(b,display.getWidth());
					BitmapDrawable bmd = new BitmapDrawable(b2);
					thumb.setAdjustViewBounds(true);
					thumb.setBackgroundDrawable(bmd);
				}
			};
			loadThumb.execute(item.optString("thumb"));
	        
	        final String link = item.optString("link");
	        mPreview.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					  // A tap on the video surface toggles between pause and play.
					  if (player.isPlaying()) player.pause();
					  else player.start();					
				}
			});
	        
	        thumb.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					try {
				        player.setDataSource(link); 
				        player.setDisplay(mHolder); 
				        player.setScreenOnWhilePlaying(true);
				        // onPreExecute shows the buffering overlay on the main thread.
				        // prepareAsync returns at once, and the overlay is hidden in onPrepared.
				        loadDataVideo = new AsyncTask<Void, Void, Void>() {
							@Override
							protected void onPreExecute() {
								emptyView.setVisibility(View.VISIBLE);
							}

							@Override
							protected Void doInBackground(Void... params) {
								  try {
									player.prepareAsync();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;
							}				
							
						};			        
			        loadDataVideo.execute();
					}catch (Exception e) {
						e.printStackTrace();
					}					
					
				}
			});	        
	    }
		else{
			// Clearing history before and after the load keeps earlier items out of the back
			// stack, so the news back key finishes the activity instead of stepping back through
			// items.
			try {				
				mWebView.clearHistory();
				JSONObject item = items.getJSONObject(index);
				// An item whose "show" is "content" is rendered from its own HTML plus the feed
				// css; any other item loads its "link".
				if (item.getString("show").equals("content")){
					StringBuilder content = new StringBuilder(item.getString("content"));
					content.append(css);
					mWebView.loadDataWithBaseURL(getString(R.string.baseurl),content.toString(), "text/html", "utf-8", null);
				}
				else mWebView.loadUrl(item.getString("link"));
				mWebView.clearHistory();
			}catch (JSONException e) {
				e.printStackTrace();
			}catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();	
		if (player != null){
			// stop is refused by a player that never started; reset below covers every state.
			if (player.isPlaying()) player.stop();
			player.reset();
			player.release();	
			// onResume shows the item again with a new player.
			player = null;
		}
		// Hidden here and shown again in onResume.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.hide(this);
		ft.commit();
	} 
	
	@Override
	public void onStop(){
		// After cancel, onPostExecute is not run, so no finished task touches the views once the
		// fragment has stopped.
		if (loadDataVideo!=null) loadDataVideo.cancel(true);
		if (loadDataWeb!=null) loadDataWeb.cancel(true);
		if (loadThumb!=null) loadThumb.cancel(true);
		loadDataVideo = null;
		loadDataWeb = null;
		loadThumb = null;		
		super.onStop();
		
	} 
	
	@Override
	public void onResume(){
		super.onResume();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.show(this);
		ft.commit();
		// A video page that was shown before the pause gets its player back.
		if (emptyView != null && player == null) show(index);
    }
	
	@Override
	public void onClick(View v) {		
		String tag = (String)v.getTag();
		if (tag.equals("next")){			
			next();
		}
		else if (tag.equals("prev")){		
			prev();
		}
		
	}
	
	private void next(){		
		// Stays on the last item instead of wrapping, and does nothing without the feed.
		if (items != null && index+1 < items.length()){
			index++;
			show(index);
		}
	}
	
	private void prev(){		
		// Stops at the first item instead of wrapping.
		if (index - 1>= 0){
			index--;
			show(index);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Shows the same item again: a new player and the thumbnail return, and playback waits for
		// another tap.
		show(index);		
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {	
		// Only stored; onPrepared applies them to the surface.
		mVideoWidth = width;
        mVideoHeight = height;	           
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mHolder.setFixedSize(mVideoWidth, mVideoHeight);
		player.start();
		// Once playback starts, the thumbnail holder and the buffering overlay are hidden.
		hold.setVisibility(View.INVISIBLE);
		emptyView.setVisibility(View.INVISIBLE);		
	}

	@Override
	public void onPrepareLayout() {
		// Runs init with the state saved in onActivityCreated.
		init(savedInstanceState);		
	}
	
}
