/*
 * Lists the items of an audio feed and plays the one that is tapped through the application's
 * shared MediaPlayer. The feed is downloaded on a background task and shown as a list. A tap
 * resets the player and prepares the item's URL asynchronously. onPrepared then starts playback,
 * shows the media controller and posts a notification. The MediaPlayerControl methods pass
 * controller actions to the same player, and pause also removes the notification.
 */
package com.torvador;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MediaController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderAudio extends AppsBuilderFeed implements MediaPlayer.OnPreparedListener,MediaController.MediaPlayerControl {
	private MediaPlayer player;
	/**
	 * Static, so one controller is shared by all instances of this activity.
	 */
	private static  AppsBuilderMediaController controller;
	private String titlePlaying;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppsBuilderApplication application = (AppsBuilderApplication)getContext().getApplication();
		player = application.getPlayer();
		controller=new AppsBuilderMediaController(this);
		controller.setAnchorView(findViewById(R.id.header));
		controller.setMediaPlayer(this);
	}
	/**
	 * Forces the list layout before the parent builds the view.
	 */
	protected void setLayout(){
		layout="list";
		super.setLayout();
	}
	@Override
	public void init() {
		new DownloadTask().execute(url);
	}
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
		/**
		 * Stores the downloaded feed in the inherited field and returns its "items". On a JSON
		 * error it returns null, and that null is still passed to setData.
		 */
		protected JSONArray doInBackground(String... strings) {
			JSONArray items = null;
			try {
				feed= JSONManager.getFeed(getContext(),infos, Utility.getLocation(getContext()));
				items = feed.getJSONArray("items");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return items;
		}
		protected void onPostExecute(JSONArray array) {
			setData(array);
		}
	}		
	

	/**
	 * The position indexes the feed's "items". Each item gives the stream URL in "content" and the
	 * notification text in "title".
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
            JSONArray items=feed.getJSONArray("items");
            JSONObject it=items.getJSONObject(position);
			String url=it.getString("content");
			titlePlaying=it.getString("title");
			Log.v("appsbuilder", "playing " + url);
			// The player is shared and may be playing or prepared already, so it must be reset
			// before a new data source can be set.
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(this, Uri.parse(url));
			player.setOnPreparedListener(this);
			player.prepareAsync();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu resource depends on whether the inherited add field is set.
		inflater.inflate((this.add!=null)?R.menu.audiomenu1:R.menu.audiomenu,menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.showplayer:
			controller.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onDestroy() {
		// The shared player outlives this activity: a preparation still running only starts the
		// playback, without calling back into this activity.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		super.onDestroy();
	}
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		controller.setEnabled(true);
		controller.setAnchorView(findViewById(R.id.header));
		controller.show(2500);
		Utility.notificationShow(getContext(),titlePlaying);		
	}
	@Override
	public void start() {
		player.start();
		Utility.notificationShow(getContext(),titlePlaying);
	}
	@Override
	public void pause() {
		player.pause();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(AppsBuilderApplication.NOTIFICATION_AUDIO);
	}
	@Override
	public int getDuration() {
		return player.getDuration();
	}
	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}
	@Override
	public void seekTo(int ms) {
		player.seekTo(ms);
	}
	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}
	@Override
	public int getBufferPercentage() {
		// Buffering is not tracked, so this is always 0.
		return 0;
	}
	@Override
	public boolean canPause() {
		return true;
	}
	@Override
	public boolean canSeekBackward() {
		return true;
	}
	@Override
	public boolean canSeekForward() {
		return true;
	}
	@Override
	public int getAudioSessionId() {
		return player.getAudioSessionId();
	}
	private Activity getContext() {
		return this;
	}	
}
