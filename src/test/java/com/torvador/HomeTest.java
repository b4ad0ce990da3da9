package com.torvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestCase {
	@Test
	public void launchShowsTheHomeWithTheCategories() throws Exception {
		AppsBuilderTabView home = launch();
		View page = page(home);
		assertEquals("Torvador", title(page));
		assertEquals(Arrays.asList("News", "Video", "Gallery", "Audio", "Topics", "Web site", "About", "Contacts", "Members", "Sections"), texts(page));
	}
}
