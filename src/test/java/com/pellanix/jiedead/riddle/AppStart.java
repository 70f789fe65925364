/*
 * Runs the launcher against RiddleServer under Robolectric with native graphics. A port chosen by
 * the system is written into MainActivity.mainurl before the launcher is built. The main looper is
 * then pumped so worker-thread replies get handled, and each screen is dumped through show, which
 * walks the view tree with printTexts and renders the decor view to a bitmap.
 */
package com.pellanix.jiedead.riddle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import riddleserver.RiddleServer;

/**
 * The start (not a test; run it with mvn test -Dtest=AppStart): the stand-in server, then the launcher in Robolectric pointed at it.
 * Prints the visible texts of the launcher and of its first tab, and draws each into target/start/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port. It must be in mainurl before buildActivity,
		// because requests made during start-up read the address at that moment.
		RiddleServer server = RiddleServer.start(0);
		MainActivity.mainurl = "127.0.0.1:" + server.port();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each pass runs the queued main-thread messages, then sleeps 10 ms so worker threads can
		// post their replies: 300 passes × 10 ms is about 3 s.
		for (int i = 0; i < 300; i++) { // start-up requests: update check, running challenge, saved log-in
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("loginchallid=" + MainActivity.loginchallid + " loginstatus=" + MainActivity.loginstatus);
		show(main);
		// The "sy" tab spec holds an Intent. Building HomeActivity from it gives the screen with
		// whatever extras the tab would pass.
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("sy")).getContentAsIntent();
		show(Robolectric.buildActivity(HomeActivity.class, tab).setup().get());
		server.stop();
	}

	private static void show(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		System.out.println("== " + screen.getClass().getSimpleName());
		printTexts(root);
		// Uses the decor view's laid-out size, which setup() has already produced. With a zero
		// width or height, createBitmap would throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start/" + screen.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   " + png);
	}

	private static void printTexts(View view) {
		// A hidden or gone view prunes its whole subtree, so texts of inactive tabs are not
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
