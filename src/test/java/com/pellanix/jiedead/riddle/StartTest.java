/*
 * Checks the launcher and start-up against the RiddleServer. It covers MainActivity's five tabs
 * and how the radio buttons switch them depending on login state, and the automatic log-in from
 * saved preferences together with the running challenge it reads. It also covers the update offer,
 * which downloads a package and hands it to the installer, and the welcome screen's own log-in.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TabHost;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends StandInTest {

	@Test
	public void buildsTheTabsAndTheRadioButtonsSwitchThemByLoginState() {
		// Built without a saved login, so loginstatus stays "0" until the loop sets it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = main.getTabHost();
		String[] tags = { "sy", "dmcs", "mmck", "gdbz", "info" };
		Class<?>[] screens = { HomeActivity.class, RiddleinfoActivity.class, CreateActivity.class,
				RegisterActivity.class, InfoActivity.class };
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tags[i]);
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		// Click buttons[i], expect tab shown[i]. Logged out, mmck leads to gdbz; logged in, gdbz
		// leads to info and mmck to mmck.
		int[] buttons = { R.id.dmcs, R.id.gdbz, R.id.sy, R.id.mmck, R.id.gdbz, R.id.mmck };
		String[] shown = { "dmcs", "gdbz", "sy", "gdbz", "info", "mmck" };
		for (int i = 0; i < buttons.length; i++) {
			// The first four clicks run logged out, the last two logged in.
			MainActivity.loginstatus = i < 4 ? "0" : "1";
			main.findViewById(buttons[i]).performClick();
			assertEquals(shown[i], tabs.getCurrentTabTag());
		}
	}

	@Test
	public void startUpReadsTheRunningChallengeAndLogsInAgainFromTheSavedUser() throws Exception {
		MainActivity main = startLoggedIn("lisi", "123456");
		// Start-up opens the welcome screen as the launcher's first started intent.
		assertEquals(WelcomActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		assertEquals("2", MainActivity.loginchallid);
		assertEquals("1", MainActivity.loginchallunid);
		assertEquals("1", MainActivity.loginstatus);
		assertEquals("2", MainActivity.loginuid);
		assertEquals("灯下听雨", MainActivity.loginpubname);
		assertEquals("1", MainActivity.loginmain);
		// The log-in adds a loginlogs row for UID 2.
		assertEquals("2", last("loginlogs").getString("UID"));
	}

	@Test
	public void updateDownloadsTheOfferedVersionIntoTheInstaller() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The offer comes without any log-in.
		waitFor(() -> "软件更新".equals(dialogTitle()));
		press(AlertDialog.BUTTON_POSITIVE);
		Intent[] install = new Intent[1];
		// Other intents, such as the welcome screen, can come first; only an ACTION_VIEW intent is
		// kept.
		waitFor(() -> {
			Intent i = nextStarted(main);
			if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {
				install[0] = i;
			}
			return install[0] != null;
		});
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The intent's data is a file URI whose path is the downloaded package.
		File apk = new File(install[0].getData().getPath());
		assertEquals("riddle-2.0.apk", apk.getName());
		try (ZipFile zip = new ZipFile(apk)) {
			// The package is a zip whose version.json must name the offered "2.0".
			assertTrue(new String(zip.getInputStream(zip.getEntry("version.json")).readAllBytes(), "UTF-8").contains("\"2.0\""));
		}
	}

	@Test
	public void welcomeShowsItsGifLogsInAndCloses() throws Exception {
		// A password containing & and # must reach the server unchanged; user 1's row is changed
		// to match it.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("USER_NAME", "zhangsan").putString("PASSWORD", "12&34#5").commit();
		row("users", 1).put("PASSWORD", "12&34#5");
		WelcomActivity welcome = start(WelcomActivity.class);
		assertNotNull(((ImageView) welcome.findViewById(R.id.welgif)).getDrawable());
		// The welcome screen finishes itself once its log-in is done.
		waitFor(welcome::isFinishing);
		assertEquals("2", MainActivity.loginchallid);
		assertEquals("1", MainActivity.loginchallunid);
		assertEquals("1", MainActivity.loginstatus);
		assertEquals("1", MainActivity.loginuid);
		assertEquals("灯谜研究会", MainActivity.loginUNIONNAME);
	}
}
