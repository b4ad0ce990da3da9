package com.torvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTestCase {
	static AppsBuilderApplication app() {
		return (AppsBuilderApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void contactsListTheEntriesAndATapOpensThem() throws Exception {
		AppsBuilderTabView home = open(7);
		assertEquals(Arrays.asList("Town hall", "Messages", "Mail", "Where we are", "Web site"), texts(page(home)));
		tap(page(home), 0);
		assertEquals("tel:123", shadowOf(home).getNextStartedActivity().getDataString());
		tap(page(home), 2);
		assertEquals("mailto:info@example.org", shadowOf(home).getNextStartedActivity().getDataString());
		tap(page(home), 4);
		assertEquals(base() + "/page.html", shadowOf(home).getNextStartedActivity().getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing on the device handles tel:
		tap(page(home), 0);
	}

	static String login(AppsBuilderTabView home, String user, String password) throws Exception {
		tap(page(home), 8);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
		((EditText) form.getChildAt(0)).setText(user);
		((EditText) form.getChildAt(1)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog || shadowOf(FeedTest.content(page(home))).getLastLoadDataWithBaseURL() != null);
		return (ShadowAlertDialog.getLatestAlertDialog() != dialog) ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				: FeedTest.shownHtml(page(home));
	}

	@Test
	public void loginShowsThePageOnlyForTheRightPair() throws Exception {
		assertEquals("<h1>Members</h1><p>Welcome back, member.</p>", login(launch(), "demo", "secret"));
		assertEquals("Authentication failed", login(launch(), "demo", "wrong"));
		AppsBuilderTabView home = launch();
		tap(page(home), 8);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals("Authentication failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void sevenCategoriesInLowpanelGiveFiveTabsTheLastMore() throws Exception {
		AppsBuilderSplash splash = Robolectric.buildActivity(AppsBuilderSplash.class).setup().get();
		JSONArray categories = new JSONArray();
		for (int i = 1; i <= 7; i++)
			categories.put(new JSONObject().put("nome", "C" + i).put("option", new JSONObject().put("type", "txt").put("txt", "")));
		app().setInfos(new JSONObject().put("nome", "Tabs").put("layout", "lowpanel").put("style", new JSONObject()).put("categories", categories));
		app().setTab(splash, true);
		AppsBuilderTabView tabs = Robolectric.buildActivity(AppsBuilderTabView.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		assertTrue(app().isFixedMenu());
		ViewGroup bar = (ViewGroup) tabs.findViewById(R.id.tabs);
		assertEquals(5, bar.getChildCount());
		waitFor(() -> "C1".equals(title(page(tabs))));
		Button more = (Button) bar.getChildAt(4);
		assertEquals("more", more.getText().toString());
		more.performClick();
		waitFor(() -> "more".equals(title(page(tabs))));
		assertEquals(Arrays.asList("C5", "C6", "C7"), texts(page(tabs)));
		bar.getChildAt(1).performClick();
		waitFor(() -> "C2".equals(title(page(tabs))));
	}

	@Test
	public void splashRegistersTheDeviceWithTheBackend() throws Exception {
		launch();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(AppsBuilderPushService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(AppsBuilderPushService.class, service).create().startCommand(0, 1);
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(app()));
		assertTrue(Backend.registered.contains(GCMRegistrar.getRegistrationId(app())));
	}

	@Test
	public void storedIdIsSentAgainOnStartAndDroppedWhenTheServerFails() throws Exception {
		GCMRegistrar.register(app(), "sender");
		String regId = GCMRegistrar.getRegistrationId(app());
		launch();
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(app()));
		assertTrue(Backend.registered.contains(regId));
		GCMRegistrar.setRegisteredOnServer(app(), false);
		stopBackend();
		launch();
		waitFor(() -> GCMRegistrar.getRegistrationId(app()).equals(""));
	}

	@Test
	public void gpsFixSetsTheClockOffsetAndFeedsCarryTheLocation() throws Exception {
		AppsBuilderTabView home = launch();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(9.25);
		fix.setTime(System.currentTimeMillis() + 60000);
		long before = System.currentTimeMillis();
		shadowOf(app().getLocation(home)).simulateLocation(fix);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		long after = System.currentTimeMillis();
		long offset = AppsBuilderApplication.gpsTimeDifference;
		assertTrue(offset <= fix.getTime() - before && offset >= fix.getTime() - after);
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setTime(0);
		app().onLocationChanged(network);
		assertEquals(offset, AppsBuilderApplication.gpsTimeDifference);
		tap(page(home), 0);
		texts(page(home));
		assertTrue(Backend.requests.contains("/news.json?lat=45.5&lon=9.25"));
	}
}
