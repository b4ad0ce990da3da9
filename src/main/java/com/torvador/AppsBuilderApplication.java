/*
 * Holds the app-wide state that activities share through getApplication(): the app JSON loaded
 * from local storage, the feed, one MediaPlayer, two image managers and a reference-counted
 * progress dialog. getInfos loads the JSON lazily, and for a "lowpanel" layout setTab rewrites its
 * category list into at most five tabs. getCategory and addTree walk that category tree by a path
 * of indices. Most methods need an Activity for context, resources or system services. The static
 * dialog members and gpsTimeDifference are shared by every caller.
 */
package com.torvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements LocationListener {
	private ImageManager imageManager;
	private ImageManager bigImageManager;
	private JSONObject infos;
	private JSONObject feed;
	private MediaPlayer player = new MediaPlayer();
	private View viewToShow;
	private Boolean isFixedMenu;

	public int id;
	private boolean logoutButton;
	private AsyncTask<Void, Void, Void> mRegisterTask;

	private static final String SHARED_PREFERENCES="com.torvador.SHARED_PREFERENCES";
	private LocationManager locationManager;
	/**
	 * Shared by all activities, with dialogCount. It is non-null only while at least one
	 * progressDialogSet call has no matching dismiss yet.
	 */
	static volatile ProgressDialog dialog;

	static volatile int dialogCount = 0;

	/**
	 * Closes any open dialog and zeroes the count, whatever callers are still pending.
	 */
	public static void dialogCountReset(){
		if (dialog!=null)
			dialog.cancel();
		dialogCount = 0;
		dialog = null;
	}

	/**
	 * Reference-counted: only the first call shows the dialog, and later calls just add to the
	 * count. After two sets, the first dismiss leaves the dialog open and the second closes it.
	 */
	public static void progressDialogSet(Activity context){
		dialogCount++;
		if (dialog == null){
			dialog = ProgressDialog.show(context, "", "Loading UI.", true);
			dialog.setCancelable(true);
		}
	}
	public static void progressDialogDismiss(){
		// A dismiss left over from before a reset finds the count at zero and changes nothing.
		if (dialogCount == 0)
			return;
		dialogCount--;
		// The dialog is cancelled only when the last pending caller dismisses.
		if (dialogCount == 0){
			dialog.cancel();
			dialog = null;
		}
	}
	/**
	 * Besides the field, the id is written to private preferences under "appId", so getInfos can
	 * restore it after the process restarts.
	 */
	public void setIDApp(Activity context,int id){
		this.id = id;
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
        editor.putInt("appId", getIDApp(context));
        editor.commit();  
	}

	public int getIDApp(Activity context){
		return this.id;	
	}
	/**
	 * The LocationManager is fetched from the first caller's context and then reused.
	 */
	public LocationManager getLocation(Activity context){
		if (locationManager == null)
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager;
	}
	public static final int NOTIFICATION_AUDIO = 1;
	@Override
	public void onTrimMemory (int level) {
		super.onTrimMemory(level);
		return;
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	public static long gpsTimeDifference;

	/**
	 * Only GPS fixes count. The result is the GPS time minus the device clock in milliseconds, so
	 * it is negative when the device clock runs ahead: a fix stamped 1000 ms while the clock reads
	 * 1500 gives -500.
	 */
	@Override
	public void onLocationChanged(Location location){
		if (location.getProvider().equalsIgnoreCase("gps")){
			long gpsTime=location.getTime();
			gpsTimeDifference=gpsTime-System.currentTimeMillis();

		}
	}
	/**
	 * Loads the JSON only while infos is null, and restores the app id from preferences first. The
	 * loaded object must be stored through setInfos before setTab runs, because setTab calls back
	 * into getInfos and expects to get the cached object.
	 */
	public JSONObject getInfos(Activity context){
		AppsBuilderApplication application = (AppsBuilderApplication) context.getApplication();
		JSONObject appJSONLocal;
		if (this.infos == null) {
			setIDApp(context,getSharedPreferences(AppsBuilderApplication.SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt("appId",0));
			try {
				appJSONLocal = JSONManager.getAppJSONLocal(context);
				application.setInfos(appJSONLocal);
				if (this.infos.optString("layout", "").equals("lowpanel")) {
					application.setTab(context, true);
				}
			} catch (NullPointerException e) {
				appJSONLocal = null;
				e.printStackTrace();
			}
		} else {
			appJSONLocal = this.infos;
		}
		return appJSONLocal;
	}
	public void setInfos(JSONObject infos){
		this.infos=infos;
	}
	/**
	 * Recreates the player if it was cleared, so callers always get a non-null instance.
	 */
	public MediaPlayer getPlayer(){
		if (this.player==null)
			this.player=new MediaPlayer();
		return this.player;
	}
	public void stopPlayer(){
		if (this.player!=null)
			this.player.stop();
	}
	/**
	 * Creates and starts each manager at most once, so every image method calls this first and
	 * works without earlier setup. bigImageManager is used only by fetchBigImage.
	 */
	public void createImageManager(Activity context) {
		if (this.imageManager == null) {
			imageManager = new ImageManager(context);
			imageManager.start();
		}
		if (this.bigImageManager == null){
			bigImageManager = new ImageManager(context);
			bigImageManager.start();
		}
	}
	public void displayImage(String img, Activity context, ImageView imageView, int sampleSize) {
		this.createImageManager(context);
		imageManager.displayImage(img,  context,  imageView, sampleSize);  
	}		
	/**
	 * A null ImageView means the image is only fetched, using sample size 2.
	 */
	public void fetchImage(String img, Activity context) {
		this.createImageManager(context);
		imageManager.displayImage(img,  context,  null, 2);		    
	}	
	
	public View getViewToShow() {
		return viewToShow;
	}
	public void setViewToShow(View viewToShow) {
		this.viewToShow = viewToShow;
	}
	public Bitmap getImage(Activity context, String img){
		this.createImageManager(context);
		return imageManager.getImage(context,img);
	}
	public String getImagePath(Activity context, String img){
		this.createImageManager(context);
		return imageManager.getImagePath(context,img);
	}	
	public Drawable getDrawable(Activity context, String img){
		this.createImageManager(context);
		// Wraps the bitmap from getImage in a drawable that uses the context's resources.
		return new BitmapDrawable(context.getResources(),getImage(context,img));
	}
	public void fetchImage(String img, Activity context,int sampleSize){
		this.createImageManager(context);
		imageManager.displayImage(img,  context, null, sampleSize);
	}
	public void fetchBigImage(String img, Activity context,int sampleSize){
		this.createImageManager(context);
		bigImageManager.displayImage(img,  context, null, sampleSize);
	}	
	/**
	 * The list is a path through the category tree. The last index picks the category and each
	 * earlier index descends into "child": [2,0] gives categories[2].child[0]. A null or empty
	 * path returns the whole app JSON, and a failed lookup returns null.
	 */
	public JSONObject getCategory(Activity context, ArrayList<Integer> position){
		JSONObject category=null;
		if (position!=null && position.size()!=0)
			try {
				int j;
				try {
					JSONArray categorie;
					categorie = this.getInfos(context).getJSONArray("categories");
					for (j = 0; j < position.size()-1; j++) {
						categorie = categorie.getJSONObject(position.get(j)).getJSONArray("child");
					}
					category = categorie.getJSONObject(position.get(j));
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		else 
			category = this.getInfos(context);
		return category;
	}
	/**
	 * Walks the path the same way getCategory does and replaces the "child" array of the category
	 * found. A null or empty path changes nothing.
	 */
	public void addTree(Activity context, ArrayList<Integer> position, JSONArray ncategories) {
		int j;
		try {
			JSONArray categorie;
			if (position!=null && position.size()!=0){
				categorie = this.getInfos(context).getJSONArray("categories");
				for (j = 0; j < position.size()-1; j++)
					categorie = categorie.getJSONObject(position.get(j)).getJSONArray("child");
				categorie.getJSONObject(position.get(j)).put("child", ncategories);
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	public boolean isTab;

	public boolean isTab() {
		return isTab;
	}
	public boolean noLandscape;
	public boolean noLandscape() {
		return noLandscape;
	}
	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}

	public boolean isBackPhysicalAvailable(){
		return true;
	}
	/**
	 * With more than five categories, the first four are kept and the rest are moved into a new
	 * "more" list category that uses the style's "moreimg". For example, seven categories become
	 * four plus "more" holding three. With five or fewer, the list is copied unchanged. The new
	 * array replaces "categories" in the cached JSON.
	 */
	public void setTab(Activity context, boolean isTab) {
		this.isTab = isTab;
		if (isTab) {
			JSONArray categorie;
			JSONArray tabcategories1 = new JSONArray();
			JSONObject more;
			try {
				categorie = this.getInfos(context).getJSONArray("categories");
				String moreimg = this.getInfos(context).getJSONObject("style").optString("moreimg", "");
				if (categorie.length()>5) {
					int i;
					for (i = 0; i < categorie.length() && i < 4; i++) {
						tabcategories1.put(categorie.get(i));
					}
					JSONArray morechilds = new JSONArray();
					for (; i < categorie.length(); i++) {
						morechilds.put(categorie.get(i));
					}
					more = new JSONObject();
					more.put("nome", "more");
					more.put("descrizione", "");
					more.put("img", moreimg);
					more.put("imgsize", "60");
					more.put("layout", "list");
					more.put("option", new JSONObject());
					more.put("layoutoption",new JSONObject());
					more.put("pageoption",new JSONObject());
					more.put("child", morechilds);
					tabcategories1.put(more);
				} else {
					for (int i = 0; i < categorie.length(); i++) {
						tabcategories1.put(categorie.get(i));
					}
				}
				this.getInfos(context).put("categories", tabcategories1);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}	
	
	public void setFeed(JSONObject feed){
		this.feed=feed;
	}
	public JSONObject getFeed(){
		return feed;
	}
	/**
	 * An empty registration id starts a new registration with the sender id. If the device is
	 * registered but the server does not have the id, server registration is retried in the
	 * background, and the device is unregistered if that fails.
	 */
	public void setGCM(final Activity context,String sender_id) {
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(context);

		final String regId = GCMRegistrar.getRegistrationId(context);			
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(context, sender_id);
		} else {
			// Device is already registered on GCM, check server. 
			if (!GCMRegistrar.isRegisteredOnServer(context)) {
				// Try to register again, but not in the UI thread. 
				mRegisterTask =  new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {

						boolean registered = Utility.register(context, regId);
						if (!registered) 
							GCMRegistrar.unregister(context);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Clears the reference once the background registration has finished.
						mRegisterTask = null;
					}
				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}
	public void setLogout(boolean logoutButton) {
		this.logoutButton= logoutButton;
	}
	public boolean isLogout() {
		return this.logoutButton;
	}
	public interface OnPrepareLayoutListener{
		public void onPrepareLayout();
	}
	/**
	 * Receives the result of an authentication check in a Message. A bundle whose "auth" is true
	 * triggers onPrepareLayout. A missing or false "auth" shows the authentication failure.
	 */
	static public class  AuthHandler extends Handler {
		OnPrepareLayoutListener mCallback;
		Activity context;
		/**
		 * The activity itself must implement OnPrepareLayoutListener, or construction throws.
		 */
		public AuthHandler(Activity context) {
			this.context= context;
			try {
				mCallback = (OnPrepareLayoutListener) context;
			} catch (ClassCastException e) {
				throw new ClassCastException(context.toString() + " must implement OnPrepareLayoutListener");
			}		        
		}
		/**
		 * Here the fragment supplies the callback, and the activity is used only to show failures.
		 */
		public AuthHandler(Activity context, Fragment fragment) {
			this.context= context;
			try {
				mCallback = (OnPrepareLayoutListener) fragment;
			} catch (ClassCastException e) {
				throw new ClassCastException(fragment.toString() + " must implement OnPrepareLayoutListener");
			}		        
		}
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (bundle.containsKey("auth") && bundle.getBoolean("auth"))
				mCallback.onPrepareLayout();
			else 
				Utility.authenticationFailedShow(context);
		}
	}
	/**
	 * Shows an alert whose OK button finishes the current activity and opens the home tab view.
	 * FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing instance of that view.
	 */
	public static void ErrorNotify(final Activity context) {
		new AlertDialog.Builder(context)
		.setTitle("")
		.setIcon(context.getResources().getDrawable(android.R.drawable.ic_dialog_alert))
		.setMessage("Error retrieving data")
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				context.finish ();
				Intent intent = new Intent(context, AppsBuilderTabView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("home",true);
				intent.putExtra("title","");
				context.startActivity(intent);
			}
		}).create().show();
	}
	public void setFixedMenu(Boolean isFixed) {
		this.isFixedMenu = isFixed;		
	}
	public boolean isFixedMenu(){
		// Reads as false until setFixedMenu has been called.
		return (isFixedMenu == null)?false:isFixedMenu;
	}
	
	
}
