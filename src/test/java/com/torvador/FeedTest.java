/*
 * Robolectric tests that walk the app's feed pages as a user would, through the helpers of
 * AppTestCase: launch or open reach the home, tap picks list items, and start brings up the
 * activity a tap launched. They cover the news list with search, refresh and add, the reader's
 * paging and sharing, video and audio, web and text pages, the feeds category, and the error
 * dialog of a failed download. Backend.requests records the paths the server was asked for.
 * failedDownloadShowsTheErrorAndOkGoesHome stops the server; startBackend starts it again before
 * the next test because stopBackend clears server.
 */
package com.torvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTestCase {
	/**
	 * Opens the search dialog from the menu, types query into its EditText and confirms. An empty
	 * query brings back the whole list.
	 */
	static void search(AppsBuilderTabView home, String query) {
		shadowOf(home).clickMenuItem(R.id.search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(query);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static WebView content(View page) {
		return (WebView) page.findViewById(R.id.content);
	}

	/**
	 * getLastLoadDataWithBaseURL is null until the WebView has loaded data, so callers wait for it
	 * first.
	 */
	static String shownHtml(View page) {
		return shadowOf(content(page)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void newsListSearchesRefreshesAndAdds() throws Exception {
		AppsBuilderTabView home = launch();
		tap(page(home), 0);
		controller.pause().stop().restart().resume(); // left before the feed arrived, then back
		assertEquals(Arrays.asList("Harbour opens", "Market day", "Town hall"), texts(page(home)));
		search(home, "FISH");
		// Only "Market day" matches "FISH", although its title doesn't contain the word.
		assertEquals(Arrays.asList("Market day"), texts(page(home)));
		tap(page(home), 0);
		search(home, "");
		assertEquals(3, texts(page(home)).size());
		// The request count is taken before the refresh, so the wait below looks only at requests
		// made after it.
		int requests = Backend.requests.size();
		shadowOf(home).clickMenuItem(R.id.refresh);
		waitFor(() -> Backend.requests.subList(requests, Backend.requests.size()).contains("/news.json"));
		shadowOf(home).clickMenuItem(R.id.add);
		Intent add = shadowOf(home).getNextStartedActivity();
		// The extra holds a relative url; the page then loads it joined to baseurl with "/", the
		// rule of getAbsoluteUrl.
		assertEquals("add.html", add.getStringExtra("url"));
		View page = page(start(AppsBuilderWebView.class, add));
		waitFor(() -> (base() + "/add.html").equals(shadowOf(content(page)).getLastLoadedUrl()));
	}

	@Test
	public void newsReaderShowsAnItemMovesAndShares() throws Exception {
		AppsBuilderTabView home = open(0);
		// Position 1 of the news list is "Market day", the reader's first html below.
		tap(page(home), 1);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals("news", intent.getStringExtra("feedType"));
		AppsBuilderWebView reader = start(AppsBuilderWebView.class, intent);
		View page = page(reader);
		waitFor(() -> shadowOf(content(page)).getLastLoadDataWithBaseURL() != null);
		assertTrue(shownHtml(page).startsWith("<h2>Market day</h2>"));
		assertTrue(shownHtml(page).endsWith("<style type='text/css'>p{color:#333333}</style>"));
		page.findViewById(R.id.prev).performClick();
		assertTrue(shownHtml(page).startsWith("<h2>Harbour opens</h2>"));
		// Going back from the first item stays on it.
		page.findViewById(R.id.prev).performClick();
		assertTrue(shownHtml(page).startsWith("<h2>Harbour opens</h2>"));
		// Two steps forward reach "Town hall", which loads its page.html link instead of html.
		page.findViewById(R.id.next).performClick();
		page.findViewById(R.id.next).performClick();
		assertEquals(base() + "/page.html", shadowOf(content(page)).getLastLoadedUrl());
		shadowOf(reader).clickMenuItem(R.id.share);
		// The started activity is a chooser; the share intent itself is its EXTRA_INTENT.
		Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Look this: Town hall", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(base() + "/page.html", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void videoShowsItsThumbnailAndATapPlaysItsLink() throws Exception {
		Intent restored = new Intent(RuntimeEnvironment.getApplication(), AppsBuilderWebView.class)
				.putIntegerArrayListExtra("category", new ArrayList<Integer>(Arrays.asList(1)));
		// With only the category path and no feed in memory, pressing next must not fail for
		// either feed type.
		for (String feedType : new String[] { "video", "news" }) // no feed in memory, as after a restart
			page(start(AppsBuilderWebView.class, restored.putExtra("feedType", feedType))).findViewById(R.id.next).performClick();
		String link = base() + "/tone.wav";
		// Category 1's item 1 is audio, opened by an ACTION_VIEW of its link with type audio/wav;
		// item 0 opens in the app's player.
		AppsBuilderTabView home = open(1);
		tap(page(home), 1);
		Intent concert = shadowOf(home).getNextStartedActivity();
		assertEquals(link, concert.getDataString());
		assertEquals("audio/wav", concert.getType());
		tap(page(home), 0);
		final AtomicReference<MediaPlayer> player = new AtomicReference<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> { // a released player refuses calls, as on a device
			player.set(mediaPlayer);
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		});
		// The link is given a duration of 1000 ms and no preparation delay, so the player prepares
		// at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(1000, 0));
		View page = page(start(AppsBuilderWebView.class, shadowOf(home).getNextStartedActivity()));
		View thumb = page.findViewById(R.id.thumb);
		// The thumbnail is set as a background from another thread, so it appears only after some
		// looper runs.
		waitFor(() -> thumb.getBackground() != null);
		controller.pause().resume(); // left and back before playing
		thumb.performClick();
		waitFor(() -> player.get().isPlaying());
		assertEquals(DataSource.toDataSource(link), shadowOf(player.get()).getDataSource());
		// A second pause and resume must leave the player able to start again.
		controller.pause().resume();
		thumb.performClick();
		waitFor(() -> player.get().isPlaying());
	}

	@Test
	public void sitesAndTextPagesShowTheirHtml() throws Exception {
		View site = page(open(5));
		waitFor(() -> shadowOf(content(site)).getLastLoadDataWithBaseURL() != null);
		assertTrue(shownHtml(site).contains("The town's own page."));
		// Three pages followed give history to go back through; one press of back, down then up,
		// must call goBack once and not once per event.
		for (String followed : new String[] { "/add.html", "/page.html", "/add.html" })
			shadowOf(content(site)).pushEntryToHistory(base() + followed);
		// View has no getter for its key listener, so it is read from the WebView's fields by
		// reflection.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(content(site), "mListenerInfo"), "mOnKeyListener");
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) // one press of back
			keys.onKey(content(site), KeyEvent.KEYCODE_BACK, new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(content(site)).getGoBackInvocations());
		View text = page(open(6));
		waitFor(() -> shadowOf(content(text)).getLastLoadDataWithBaseURL() != null);
		assertEquals("<h1>About</h1><p>The town app, made with love.</p>", shownHtml(text));
	}

	@Test
	public void feedsCategoryListsTheFeedsItemsAsCategories() throws Exception {
		AppsBuilderTabView home = open(4);
		assertEquals(Arrays.asList("Harbour", "Town site"), texts(page(home)));
		tap(page(home), 0);
		waitFor(() -> "Harbour".equals(title(page(home))));
		// A fresh launch; the category JSON is changed in memory, so the next taps on Topics use
		// the new layout and url.
		AppsBuilderTabView again = launch();
		JSONObject topics = ((AppsBuilderApplication) again.getApplication()).getCategory(again, new ArrayList<Integer>(Arrays.asList(4)));
		topics.put("layout", "grid3");
		tap(page(again), 4);
		again.onBackPressed(); // left before the feed arrived
		// page.html doesn't parse as a feed, so getFeed returns an object without items and the
		// list shows its empty message.
		topics.put("layout", "list").getJSONObject("option").put("url", "page.html"); // a page that is no feed
		tap(page(again), 4);
		TextView message = (TextView) page(again).findViewById(R.id.message);
		waitFor(() -> "Item empty...".equals(message.getText().toString()));
	}

	@Test
	public void failedDownloadShowsTheErrorAndOkGoesHome() throws Exception {
		stopBackend();
		for (int position : new int[] { 0, 4 }) { // News, then the feeds category Topics
			AppsBuilderTabView home = launch();
			// The dialog shown before the tap is kept so the wait can tell when a new one appears.
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			tap(page(home), position);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Error retrieving data", shadowOf(dialog).getMessage());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// OK finishes the page and starts the home again with its "home" extra.
			waitFor(home::isFinishing);
			Intent intent = shadowOf(home).getNextStartedActivity();
			assertEquals(AppsBuilderTabView.class.getName(), intent.getComponent().getClassName());
			assertTrue(intent.getBooleanExtra("home", false));
		}
	}
}
