/*
 * Checks the ranking screen, whose six boards are each started from their tab spec's intent and
 * read once their list has rows. Each board shows the logged-in user's own place in a header above
 * the ranking rows, and the top three rows carry a badge resource. The tests compare every board's
 * row count, header and one row; the header of a board whose reload fails; and the headers of a
 * user with no entries.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RankingTest extends StandInTest {
	/**
	 * Tags of the six boards; the expected-value arrays in the tests follow this order.
	 */
	private static final String[] TABS = { "Scoreer", "Ranker", "Riddler", "Kcer", "Lcer", "Xser" };

	/** Starts each tab's screen as RanktabActivity declares it, Ranklist3 (积分榜) first; returns their lists. */
	@SuppressWarnings("unchecked")
	private static ListView[] tabs(RanktabActivity tab) throws Exception {
		TabHost host = tab.getTabHost();
		ListView[] lists = new ListView[TABS.length];
		for (int t = 0; t < TABS.length; t++) {
			Intent i = shadowOf(shadowOf(host).getSpecByTag(TABS[t])).getContentAsIntent();
			// The class comes from the intent's component, so each board runs whatever screen its
			// tab declares; the unchecked cast is why the method carries the annotation.
			Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
			ListView l = lists[t] = a.findViewById(R.id.ranklist);
			// Waits for rows, not only an adapter, so a board that stays empty makes waitFor time
			// out and fail.
			waitFor(() -> l.getAdapter() != null && l.getCount() > 0);
		}
		return lists;
	}

	private static String head(ListView l) {
		// Header texts read from the board's root view: place, count with its unit, and the user's
		// display name.
		return text(l.getRootView(), R.id.rangkmc, R.id.rangkpm, R.id.rankname);
	}

	@Test
	public void showsTheMonthsBoards() throws Exception {
		startLoggedIn("zhangsan", "123456");
		HomeActivity home = start(HomeActivity.class);
		home.findViewById(R.id.mtfc).performClick();
		ListView[] l = tabs(go(home, RanktabActivity.class));
		// Per board: row count, header, index of the checked row, and that row's three cells.
		String[][] want = { { "7", "第 1 位 12680 分 谜海行舟", "2", "墨香书生 初级谜师 积分：6600" },
				{ "4", "第 1 位 3 条 谜海行舟", "1", "灯下听雨 高级谜师 创作谜语：2条" },
				{ "7", "第 1 位 5 条 谜海行舟", "2", "猜猜看 初级谜手 3条" },
				{ "2", "第 2 位 1 条 谜海行舟", "0", "灯下听雨 高级谜师 2条" },
				{ "2", "第 1 位 2 条 谜海行舟", "1", "西窗剪烛 特级谜手 1条" },
				{ "2", "-- 0 条 谜海行舟", "1", "园丁老赵 高级谜手 1条" } };
		int[] badges = { R.mipmap.bt1, R.mipmap.bt2, R.mipmap.bt3 };
		for (int t = 0; t < TABS.length; t++) {
			// r also indexes badges, so rows 0 to 2 get bt1 to bt3 and r must stay below 3.
			int r = Integer.parseInt(want[t][2]);
			assertEquals(TABS[t], want[t][0] + " " + want[t][1] + " " + want[t][3],
					l[t].getCount() + " " + head(l[t]) + " " + cell(l[t], r, R.id.listmc, R.id.listch, R.id.listjf));
			assertEquals(badges[r], ((Map<?, ?>) l[t].getItemAtPosition(r)).get("mtfcxh"));
		}
	}

	@Test
	public void aFailedReloadEmptiesTheBoardOnTheUiThread() throws Exception {
		startLoggedIn("zhangsan", "123456");
		tabs(Robolectric.buildActivity(RanktabActivity.class).setup().get());
		ActivityController<Ranklist3Activity> board = Robolectric.buildActivity(Ranklist3Activity.class).setup();
		ListView l = board.get().findViewById(R.id.ranklist);
		waitFor(() -> l.getCount() > 0);
		// mainurl now names a closed port, so the reload that resume starts cannot connect.
		offline();
		board.pause().resume();
		// ListView keeps its own item count, which changes only when the adapter reports a change;
		// its reaching 0 below shows the failure path notified the list, not just emptied the
		// data.
		waitFor(() -> l.getAdapter().getCount() == 0);
		assertEquals("the list was told its rows went", 0, l.getCount());
		// With no data the header falls back to dashes and 0 but keeps the user's name.
		assertEquals("-- 0 分 谜海行舟", head(l));
	}

	@Test
	public void aUserWithNoEntryGetsDashes() throws Exception {
		startLoggedIn("zhoujiu", "123456");
		ListView[] l = tabs(Robolectric.buildActivity(RanktabActivity.class).setup().get());
		for (int t = 0; t < TABS.length; t++) {
			// Only the first board counts in 分; the other five count in 条.
			assertEquals(TABS[t], t == 0 ? "-- 0 分 新来的" : "-- 0 条 新来的", head(l[t]));
		}
	}
}
