/*
 * An AppsBuilderFeed activity that lists a feed's items with gallery cells and opens
 * AppsBuilderGallerySlider when an item is tapped, passing all items as JSON text together with
 * the position and the title. init starts DownloadTask, which loads the feed on a background
 * thread using the device location, stores it in the inherited feed field, and then either hands
 * the items to setData or, in slider mode, goes straight to the first item.
 */
package com.torvador;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsBuilderGallery extends AppsBuilderFeed {
	private AppsBuilderApplication app;
	/**
	 * Set from the "slider" intent extra. When true, the first item opens as soon as the feed
	 * loads, and the slider can close this activity.
	 */
	private boolean slider;
	private AsyncTask<String, Integer, JSONArray> task;
	 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppsBuilderApplication)getApplication();
        slider = false;
        if (getIntent().getBooleanExtra("slider",false)) slider = true;
    	
    }
    
    public void init(){
    	task = new DownloadTask().execute(url);
    }
 
    @Override
    protected void setLayout(){
    	// An "itype" of "pdf" keeps the parent's layout. Any other non-null itype sets no layout
    	// here, and a missing itype uses "grid3" with galleryitem cells.
    	String itype = getIntent().getStringExtra("itype");
    	if (itype != null) {
    		if (itype.equalsIgnoreCase("pdf")) super.setLayout(); 
    	}
    	else {
	    	layout = "grid3";
	    	super.setLayout();
	    	feedAdapter.setLayout(R.layout.galleryitem);  
    	}
    }
    
	@Override
	protected void itemClick(int position) {
		try {
			JSONArray items = feed.getJSONArray("items");
			Intent intent = new Intent(getContext(), AppsBuilderGallerySlider.class);
			intent.putExtra("items", items.toString());
			intent.putExtra("index", position); 
			intent.putExtra("title",title);
			// Request code 1 lets onActivityResult finish this activity when the slider returns
			// RESULT_OK.
			if (slider && !app.isFixedMenu()) startActivityForResult(intent,1);
			else startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	} 
	
	private Activity getContext(){
		return this;
	}	
	
    @Override
	protected void onDestroy() {
		if (task!=null) task.cancel(true);		
		if (feedAdapter != null) feedAdapter = null;
		super.onDestroy();
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1){
    		if (resultCode ==  RESULT_OK) finish();        	
        } 
	}
    
	private class DownloadTask extends AsyncTask<String, Integer,JSONArray> {
	 
	        @Override
	        protected JSONArray doInBackground(String... urls) {
	            JSONArray items = null;	          	         
	            try {
					// On a JSONException items stays null, and setData receives null.
					feed = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));
					items = feed.getJSONArray("items");	              
		        } catch (JSONException e) {
					e.printStackTrace();
				} 
	                   
	            return items;
	        }

	 
	        @Override
	        protected void onPostExecute(JSONArray items) {
	        	// Slider mode calls the inherited onItemClick for position 0 instead of filling
	        	// the grid, then hides the progress indicator.
	        	if (slider) {		            
	        		onItemClick(null,null, 0, 0);
	        		progressBar.setVisibility(View.INVISIBLE);
	        		progressMessage.setText("...");
	        	}
	        	else setData(items);
	        }
	 
    }
}
