package com.garnoria.absolute.system;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
	}

	@Test
	public void launcherShowsTheDashboard() throws Exception {
		Activity activity = Phone.launch();
		Phone.settle();
		assertTrue(activity instanceof absolute_system);
		String text = Phone.visibleText(activity);
		for (String item : new String[] { "File Browser", "App Management", "Running Processes:", "Boot Animation Downloader",
				"Downloaded Boot Animations - (", "Font Downloader", "# of blocked AD URLs - (", "build.prop Editor", "Common Questions" })
			assertTrue(item, text.contains(item));
	}
}
