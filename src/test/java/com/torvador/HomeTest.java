package com.torvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestCase {
	@Test
	public void launchShowsTheHomeWithTheCategories() throws Exception {
		AppsBuilderTabView home = launch();
		View page = page(home);
		assertEquals("Torvador", title(page));
		assertEquals(Arrays.asList("News", "Video", "Gallery", "Audio", "Topics", "Web site", "About", "Contacts", "Members", "Sections"), texts(page));
	}

	@Test
	public void categoriesOpenTheirChildrenAndBackReturns() throws Exception {
		final AppsBuilderTabView home = launch();
		tap(page(home), 9);
		assertEquals("Sections", title(page(home)));
		assertEquals(Arrays.asList("Pictures", "History"), texts(page(home)));
		tap(page(home), 0);
		assertEquals("Pictures", title(page(home)));
		waitFor(() -> grid(page(home)).getChildCount() > 0);
		ViewGroup firstRow = (ViewGroup) grid(page(home)).getChildAt(0);
		assertEquals(2, grid(page(home)).getChildCount());
		assertEquals(3, firstRow.getChildCount());
		firstRow.getChildAt(2).performClick();
		waitFor(() -> title(page(home)).equals("Blue"));
		home.onBackPressed();
		assertEquals("Pictures", title(page(home)));
		home.onBackPressed();
		home.onBackPressed();
		assertEquals("Torvador", title(page(home)));
	}

	@Test
	public void homeMenuReloadsAndShowsTheInfo() throws Exception {
		AppsBuilderTabView home = launch();
		texts(page(home));
		assertTrue(shadowOf(home).clickMenuItem(R.id.info));
		String info = ((AppsBuilderApplication) home.getApplication()).getInfos(home).getString("info");
		assertEquals(info, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(home).clickMenuItem(R.id.reload);
		assertEquals(AppsBuilderSplash.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
