package com.pellanix.jiedead.riddle;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import riddleserver.RiddleServer;

/** Runs the app in Robolectric against the in-process stand-in server, reset to its seed for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	protected static RiddleServer server;

	@Before
	public void pointAtStandIn() throws Exception {
		if (server == null) {
			server = RiddleServer.start(0);
		}
		server.reset();
		MainActivity.mainurl = "127.0.0.1:" + server.port();
		MainActivity.loginstatus = "0";
		MainActivity.loginuuid = "0";
		MainActivity.loginchallid = "0";
		MainActivity.loginchallunid = "0";
		MainActivity.loginuid = "";
		MainActivity.loginpubname = "";
		MainActivity.loginTIGERNUMBER = "";
		MainActivity.loginUSERICONURL = "";
		MainActivity.loginINTEGRALNUMBER = "";
		MainActivity.loginUNIONNAME = "";
		MainActivity.loginmain = "0";
		MainActivity.loginemail = "";
		MainActivity.loginname = "";
		MainActivity.tabHostmain = null;
	}

	/** Lets worker threads answer and the main looper run their messages until cond holds. */
	protected static void waitFor(BooleanSupplier cond) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Starts the launcher with this name and password saved by an earlier log-in, and waits until it has logged in again. */
	protected static MainActivity startLoggedIn(String user, String pwd) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("USER_NAME", user).putString("PASSWORD", pwd).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the stand-in always offers a newer version at start: wait for that offer too, and put it away
		waitFor(() -> user.equals(MainActivity.loginname) && ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowAlertDialog.reset();
		return main;
	}

	protected static <T extends Activity> T start(Class<T> screen, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Title of the newest AlertDialog, or null. */
	protected static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	protected static Intent nextStarted(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}
}
