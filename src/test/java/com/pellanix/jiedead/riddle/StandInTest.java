/*
 * Base class for the app's Robolectric tests. Before each test it starts one RiddleServer on a
 * free port, kept for the whole JVM, resets its tables, points MainActivity.mainurl at it and
 * clears MainActivity's static login fields. The helpers log in through saved preferences, start
 * screens and follow the intents they start, wait for worker threads by idling the main looper,
 * read views, dialogs and list rows, and read or edit the server's tables directly. After any
 * action whose result arrives over the network, a waiting helper (waitFor, go, click, list) must
 * come before the check.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import riddleserver.RiddleServer;

/** Runs the app in Robolectric against the in-process stand-in server, reset to its seed for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	/**
	 * Shared by every test class; started once on first use and reset, not restarted, before each
	 * test.
	 */
	protected static RiddleServer server;

	@Before
	public void pointAtStandIn() throws Exception {
		if (server == null) {
			// Port 0 lets the server take any free port, read back through port().
			server = RiddleServer.start(0);
		}
		// Returns the tables to their seed rows, so rows a test adds or edits cannot reach the
		// next test.
		server.reset();
		// Set before every test because offline() may have changed it in an earlier one.
		MainActivity.mainurl = "127.0.0.1:" + server.port();
		// The login lives in static fields, which outlive any activity and would otherwise carry
		// one test's login into the next.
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

	/** Points the app at a port where nothing listens, as when the network is down. */
	protected static void offline() throws IOException {
		// The port was free a moment ago and has no listener once the socket closes, so the app's
		// connections to it are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			MainActivity.mainurl = "127.0.0.1:" + s.getLocalPort();
		}
	}

	/** Lets worker threads answer and the main looper run their messages until cond holds. */
	protected static void waitFor(BooleanSupplier cond) {
		// 1000 rounds of about 10 ms give the condition roughly ten seconds before the test fails.
		for (int i = 0; i < 1000; i++) {
			// Idles the looper first, so messages that worker threads have posted run before the
			// condition is checked.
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
		// commit writes synchronously, so the name and password are stored before the launcher is
		// built.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("USER_NAME", user).putString("PASSWORD", pwd).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the stand-in always offers a newer version at start: wait for that offer too, and put it away
		waitFor(() -> user.equals(MainActivity.loginname) && ShadowAlertDialog.getLatestAlertDialog() != null);
		// Closing and then forgetting the offer makes dialogTitle return null until the screen
		// under test shows a dialog of its own.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowAlertDialog.reset();
		return main;
	}

	protected static <T extends Activity> T start(Class<T> screen, String... extras) {
		// Extras come as name, value pairs; an odd count throws on the last name.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Title of the newest AlertDialog, or null. */
	protected static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null title into "null", so null comes back only when there is no
		// dialog at all.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	protected static Intent nextStarted(Activity from) {
		// Each call removes the intent it returns, so the next call gives the following intent, or
		// null.
		return shadowOf(from).getNextStartedActivity();
	}

	/** startLoggedIn with the seed's password, less the welcome screen the launcher starts. */
	protected static MainActivity login(String user) {
		MainActivity main = startLoggedIn(user, "123456");
		while (nextStarted(main) != null) ;
		return main;
	}

	/** Logs user in, taps button on the profile tab and starts screen c, which it opens. */
	protected static <T extends Activity> T open(String user, int button, Class<T> c) {
		login(user);
		// Built with a fresh intent, not from the launcher's tab.
		InfoActivity info = start(InfoActivity.class);
		info.findViewById(button).performClick();
		return go(info, c);
	}

	/** Starts screen c, which i names. */
	protected static <T extends Activity> T go(Intent i, Class<T> c) {
		// Fails at once if the intent names another screen, before anything is built.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Waits for the next screen started, which must be c, and starts it. */
	protected static <T extends Activity> T go(Activity from, Class<T> c) {
		// One-element array because the lambda can only write through an effectively final
		// variable.
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = nextStarted(from)) != null);
		return go(i[0], c);
	}

	/** Starts the screen c of host's tab as its TabHost would. */
	protected static <T extends Activity> T tab(TabActivity host, String tag, Class<T> c) {
		// Builds a separate activity from the spec's intent instead of reading the one the host
		// holds.
		return go(shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent(), c);
	}

	/** Texts of these views, one space apart. */
	protected static String text(View v, int... ids) {
		StringBuilder s = new StringBuilder();
		// Texts are joined with single spaces; each id must name a TextView under v, or the cast
		// throws.
		for (int id : ids) s.append(s.length() == 0 ? "" : " ").append(((TextView) v.findViewById(id)).getText());
		return s.toString();
	}

	protected static String text(Activity a, int... ids) {
		// Searches the decor view, so views anywhere in the window are found.
		return text(a.getWindow().getDecorView(), ids);
	}

	protected static View row(ListView l, int i) {
		// Asks the adapter for a new row view with no view to recycle, so rows off screen can be
		// read and their buttons clicked.
		return l.getAdapter().getView(i, null, l);
	}

	protected static String cell(ListView l, int row, int... ids) {
		return text(row(l, row), ids);
	}

	/** List id of a, once it has its adapter. */
	protected static ListView list(Activity a, int id) {
		ListView l = a.findViewById(id);
		// An adapter can arrive before its rows; callers that need rows check the count
		// themselves.
		waitFor(() -> l.getAdapter() != null);
		return l;
	}

	/** Sets the text of view id to text, for each pair id, text. */
	protected static void type(Activity a, Object... idText) {
		// Ids must be Integer and texts String, or the casts throw.
		for (int i = 0; i < idText.length; i += 2) ((TextView) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
	}

	/** Clicks view id and waits for the dialog with this title. */
	protected static void click(Activity a, int id, String title) {
		a.findViewById(id).performClick();
		// Matches the newest dialog's exact title; a caller expecting a title that may already be
		// showing resets ShadowAlertDialog first.
		waitFor(() -> title.equals(dialogTitle()));
	}

	/** Presses a button of the newest AlertDialog. */
	protected static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idles the main looper so whatever the listener posts to it has run before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static JSONObject last(String table) {
		JSONArray t = server.table(table);
		// On an empty table the index is -1, and optJSONObject gives null instead of throwing.
		return t.optJSONObject(t.length() - 1);
	}

	/** The row of the stand-in's table with this ID (rows stand in ID order from 1). */
	protected static JSONObject row(String table, int id) {
		// Relies on IDs running from 1 without gaps: ID 5 sits at index 4.
		return server.table(table).optJSONObject(id - 1);
	}

	/** Answers a's request to pick a picture as the gallery does (its file path as DATA) or, withPath false, as the documents picker does (DATA null); and its bytes. */
	protected static void pick(Activity a, Intent request, byte[] png, boolean withPath) throws Exception {
		// A real temporary file, so the gallery case hands the app a path it can open.
		File file = File.createTempFile("pick", ".png");
		file.deleteOnExit();
		Files.write(file.toPath(), png);
		// The cursor and input stream below are both registered for this URI, so the app's lookups
		// through it reach them.
		Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		shadowOf(a.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public int getColumnIndexOrThrow(String column) {
				// The app may ask only for the DATA column; any other column fails the test.
				assertEquals(MediaStore.Images.Media.DATA, column);
				return 0;
			}

			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public String getString(int column) {
				// With DATA null, the bytes can only be had from the input stream registered
				// below.
				return withPath ? file.getPath() : null;
			}
		});
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
		// Delivers RESULT_OK with the URI as the result data, as the picker's return would.
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
	}
}
