package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;

import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class MainActivityTest extends StandInTest {

	@Test
	public void buildsItsFiveTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = main.getTabHost();
		String[] tags = { "sy", "dmcs", "mmck", "gdbz", "info" };
		Class<?>[] screens = { HomeActivity.class, RiddleinfoActivity.class, CreateActivity.class,
				RegisterActivity.class, InfoActivity.class };
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec spec = Shadows.shadowOf(tabs).getSpecByTag(tags[i]);
			assertEquals(screens[i].getName(), Shadows.shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
	}
}
