package com.torvador;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.Backend;

/** Starts the backend stand-in on baseurl's port and gives the steps a user takes. */
public abstract class AppTestCase {
	static HttpServer server;
	/** The last activity that launch or start set up, to pause, stop and resume it. */
	static ActivityController<?> controller;

	@Before
	public void startBackend() throws IOException {
		if (server == null)
			server = Backend.start(Paths.get("stubs/data").toAbsolutePath(), 8089, "demo", "secret");
	}

	static void stopBackend() {
		server.stop(0);
		server = null;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The Splash as the launcher starts it, then the activity it opens. */
	static AppsBuilderTabView launch() {
		AppsBuilderSplash splash = Robolectric.buildActivity(AppsBuilderSplash.class).setup().get();
		Intent home = shadowOf(splash).getNextStartedActivity();
		controller = Robolectric.buildActivity(AppsBuilderTabView.class, home).setup();
		return (AppsBuilderTabView) controller.get();
	}

	/** The home, then a tap on each position of path in turn. */
	static AppsBuilderTabView open(int... path) throws Exception {
		AppsBuilderTabView home = launch();
		for (int position : path)
			tap(page(home), position);
		return home;
	}

	/** activity's page once its content is set up. */
	static <T extends FragmentActivity> T start(Class<T> activityClass, Intent intent) throws Exception {
		controller = Robolectric.buildActivity(activityClass, intent).setup();
		final T activity = activityClass.cast(controller.get());
		waitFor(() -> page(activity) != null);
		return activity;
	}

	static View page(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
	}

	/** The texts of a page's list, once it has items. */
	static ArrayList<String> texts(final View page) throws Exception {
		final ListView list = (ListView) page.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
		return texts;
	}

	/** A tap on a list's item, once the list has items. */
	static void tap(View page, int position) throws Exception {
		texts(page);
		ListView list = (ListView) page.findViewById(android.R.id.list);
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String base() {
		return RuntimeEnvironment.getApplication().getString(R.string.baseurl);
	}

	static String title(View page) {
		return ((TextView) page.findViewById(R.id.title)).getText().toString();
	}

	static ViewGroup grid(View page) {
		return (ViewGroup) page.findViewById(R.id.items);
	}
}
