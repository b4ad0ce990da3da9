package com.torvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppTestCase {
	static Intent gallery(boolean slider) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsBuilderGallery.class);
		intent.putExtra("category", new ArrayList<Integer>(Arrays.asList(2)));
		intent.putExtra("slider", slider);
		return intent;
	}

	static ImageView firstIcon(View page) {
		ListView list = (ListView) page.findViewById(android.R.id.list);
		return (ImageView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.icon);
	}

	@Test
	public void galleryOpensTheSliderAtTheTappedImageAndNextMoves() throws Exception {
		AppsBuilderTabView home = open(2);
		waitFor(() -> grid(page(home)).getChildCount() > 0);
		((ViewGroup) grid(page(home)).getChildAt(0)).getChildAt(1).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("index", -1));
		Activity slider = Robolectric.buildActivity(AppsBuilderGallerySlider.class, intent).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(slider).getResultCode());
		TextView title = (TextView) slider.findViewById(R.id.title);
		assertEquals("Hills", title.getText().toString());
		ImageView image = (ImageView) slider.findViewById(R.id.thumb);
		waitFor(() -> image.getDrawable() != null);
		slider.findViewById(R.id.next).performClick();
		assertEquals("Sea", title.getText().toString());
		slider.findViewById(R.id.next).performClick();
		assertEquals("Sea", title.getText().toString());
	}

	@Test
	public void galleryActivityOpensTheSliderAndInSliderModeClosesAfterIt() throws Exception {
		AppsBuilderGallery grid = Robolectric.buildActivity(AppsBuilderGallery.class, gallery(false)).setup().get();
		waitFor(() -> ((ViewGroup) grid.findViewById(R.id.items)).getChildCount() > 0);
		((ViewGroup) ((ViewGroup) grid.findViewById(R.id.items)).getChildAt(0)).getChildAt(2).performClick();
		assertEquals(2, shadowOf(grid).getNextStartedActivity().getIntExtra("index", -1));

		AppsBuilderGallery slider = Robolectric.buildActivity(AppsBuilderGallery.class, gallery(true)).setup().get();
		waitFor(() -> shadowOf(slider).peekNextStartedActivityForResult() != null);
		Intent first = shadowOf(slider).getNextStartedActivityForResult().intent;
		assertEquals(0, first.getIntExtra("index", -1));
		assertFalse(slider.isFinishing());
		shadowOf(slider).receiveResult(first, Activity.RESULT_OK, null);
		assertTrue(slider.isFinishing());
	}

	@Test
	public void audioPlaysTheTappedItemAndTheServiceStopsIt() throws Exception {
		String link = base() + "/tone.wav";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AppsBuilderTabView home = open(3);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(AppsBuilderAudio.class.getName(), intent.getComponent().getClassName());
		AppsBuilderAudio audio = Robolectric.buildActivity(AppsBuilderAudio.class, intent).setup().get();
		View page = audio.findViewById(android.R.id.content);
		assertEquals(Arrays.asList("Morning show", "Evening show"), texts(page));
		tap(page, 1);
		MediaPlayer player = ((AppsBuilderApplication) audio.getApplication()).getPlayer();
		waitFor(player::isPlaying);
		NotificationManager nm = (NotificationManager) audio.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification playing = shadowOf(nm).getNotification(AppsBuilderApplication.NOTIFICATION_AUDIO);
		assertEquals("Evening show", shadowOf(playing).getContentTitle());
		shadowOf(audio).clickMenuItem(R.id.showplayer);
		Intent stop = shadowOf(playing.contentIntent).getSavedIntent();
		Robolectric.buildActivity(AppsBuilderAudioService.class, stop).setup();
		assertFalse(player.isPlaying());
		assertNull(shadowOf(nm).getNotification(AppsBuilderApplication.NOTIFICATION_AUDIO));
	}

	@Test
	public void listImagesComeFromTheBackendOnceThenFromTheCache() throws Exception {
		int before = Collections.frequency(Backend.requests, "/thumb1.png");
		AppsBuilderTabView home = open(0);
		texts(page(home));
		ImageView first = firstIcon(page(home));
		waitFor(() -> first.getDrawable() != null);
		stopBackend();
		ImageView again = firstIcon(page(home));
		waitFor(() -> again.getDrawable() != null);
		assertEquals(before + 1, Collections.frequency(Backend.requests, "/thumb1.png"));
	}
}
