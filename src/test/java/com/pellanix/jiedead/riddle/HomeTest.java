/*
 * Drives the home screen: each of seven buttons must start its own screen, and the challenge
 * button must open the running challenge by name. Once the server's challenges table is emptied,
 * the same button must show a dialog and start nothing.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;

public class HomeTest extends StandInTest {

	@Test
	public void buttonsOpenTheirScreensAndTheRunningChallenge() {
		HomeActivity home = start(HomeActivity.class);
		// ids and screens are parallel arrays matched by index, so reordering one without the
		// other misaligns every assertion in the loop.
		int[] ids = { R.id.ttxy, R.id.mtfc, R.id.yhmp, R.id.zcmh, R.id.mtkx, R.id.gssm, R.id.jmpx };
		Class<?>[] screens = { MyflinfoActivity.class, RanktabActivity.class, YhmpwelcomeActivity.class, ZcmhlistActivity.class,
				MctxinfoActivity.class, GssminfoActivity.class, JmpxwelcomeActivity.class };
		for (int i = 0; i < ids.length; i++) {
			home.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted(home).getComponent().getClassName());
		}
		home.findViewById(R.id.dhlt).performClick();
		Intent it = started(home);
		assertEquals(ChallridderActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("第二届网络灯谜擂台赛", it.getStringExtra("CHALLENGENAME"));

		// JSONArray has no clear method, so rows are removed from the front until none remain.
		// Later clicks then find no running challenge.
		JSONArray challenges = server.table("challenges");
		while (challenges.length() > 0) challenges.remove(0);
		home.findViewById(R.id.dhlt).performClick();
		waitFor(() -> dialogTitle() != null);
		assertEquals("当前没有进行中的擂台赛", dialogTitle());
		// A null next intent proves the refusal path launched no activity.
		assertEquals(null, nextStarted(home));
	}

	/**
	 * Polls until an intent appears, because the challenge lookup finishes asynchronously. The
	 * one-element array lets the lambda store the result, since a lambda cannot assign a plain
	 * local variable.
	 */
	private static Intent started(Activity a) {
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = nextStarted(a)) != null);
		return i[0];
	}
}
