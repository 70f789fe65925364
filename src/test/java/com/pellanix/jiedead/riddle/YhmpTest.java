/*
 * Takes one user through the Yhmp screens. It enters from the welcome screen and reads the task's
 * riddle from the server, then submits entries, meeting the empty-entry, per-user limit and
 * deadline checks. It scores another user's entry once in the entries list and reads the top list
 * ordered by score. The server's tasks table is edited in place to move the deadline and then to
 * close the task.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class YhmpTest extends StandInTest {

	/**
	 * The dialog title shows which check the submission met.
	 */
	private static void submit(Activity main, String riddle, String title) {
		type(main, R.id.yhmpmainda, riddle);
		click(main, R.id.yhmpmaintj, title);
	}

	@Test
	public void submitsAndRatesEntries() throws Exception {
		startLoggedIn("lisi", "123456");
		YhmpwelcomeActivity welcome = start(YhmpwelcomeActivity.class);
		welcome.findViewById(R.id.yhmpin).performClick();
		YhmpmainActivity main = go(welcome, YhmpmainActivity.class);
		// The task id field fills only once the server has answered.
		waitFor(() -> text(main, R.id.yhmpmainid).length() > 0);
		assertEquals("打一常用词 春风", text(main, R.id.yhmpmainmm, R.id.yhmpmainmg));
		int entries = server.table("entries").length();
		submit(main, "", "请填写谜面");
		assertEquals(entries, server.table("entries").length());
		submit(main, "吹面不寒", "提交成功");
		press(AlertDialog.BUTTON_POSITIVE);
		ListView l = list(go(main, YhmplistActivity.class), R.id.yhmplistlist);
		assertEquals(7, l.getCount());
		assertEquals("谜面：吹面不寒", cell(l, 6, R.id.yhmplistmm));
		assertEquals("作者：灯下听雨", cell(l, 6, R.id.yhmplistmg));
		// Row 3 shows its score with no arrow to rate it; row 2 has the arrow and hides its score.
		assertEquals(View.GONE, row(l, 3).findViewById(R.id.yhmplistjiantou).getVisibility());
		assertEquals("3分", cell(l, 3, R.id.yhmplistscore));
		assertEquals(View.GONE, row(l, 2).findViewById(R.id.yhmplistscore).getVisibility());
		row(l, 2).findViewById(R.id.yhmplistjiantou).performClick();
		// The rate screen is started by the list activity, reached through the list view's
		// context.
		YhmppingfengActivity rate = go((Activity) l.getContext(), YhmppingfengActivity.class);
		assertEquals("谜面：又绿江南岸", text(rate, R.id.yhmppfmm));
		((RatingBar) rate.findViewById(R.id.yhmppfbar)).setRating(5);
		click(rate, R.id.yhmppftj, "评论成功！");
		// Rating 5 adds entryscores row 7: entry 3, UID 2, SCORE 5.
		JSONObject s = row("entryscores", 7);
		assertEquals("3 2 5", s.getString("CID") + " " + s.getString("UID") + " " + s.getString("SCORE"));
		// A second rating of the same entry is refused, and no loading dialog is left open.
		click(rate, R.id.yhmppftj, "评论失败！");
		assertFalse(rate.mydialog.isShowing());
		assertEquals("查看谜面并评分", text(main, R.id.yhmpmainrank));
		main.findViewById(R.id.yhmpmainrank).performClick();
		l = list(go(main, YhmplistActivity.class), R.id.yhmplistlist);
		assertEquals(View.VISIBLE, row(l, 2).findViewById(R.id.yhmplistscore).getVisibility());
		assertEquals(View.GONE, row(l, 2).findViewById(R.id.yhmplistjiantou).getVisibility());
		// Reopened, the rated row shows its 9-point total and no longer offers the arrow.
		assertEquals("9分", cell(l, 2, R.id.yhmplistscore));

		// The limit message comes back before any date check.
		submit(main, "春风得意", "您最多只能提交3条谜面");
		// Ending the task yesterday makes the same submission fail the date check instead.
		server.table("tasks").getJSONObject(1).put("ENDDATE", LocalDate.now().minusDays(1).toString());
		submit(main, "春风得意", "提交答案时间已过");
		// Only the one accepted entry was added.
		assertEquals(entries + 1, server.table("entries").length());

		main.findViewById(R.id.yhmpmainbottom).performClick();
		l = list(go(main, YhmptopActivity.class), R.id.yhmplistlist);
		assertEquals(7, l.getCount());
		// The top list is ordered by score, highest first.
		assertEquals("谜面：不度玉门关 10分", cell(l, 0, R.id.yhmptopmm, R.id.yhmptopscore));
		assertEquals("谜面：二月似剪刀", cell(l, 1, R.id.yhmptopmm));

		// With the task's STATUS at "0", a newly built main screen finds no open task and says so
		// in a dialog.
		server.table("tasks").getJSONObject(1).put("STATUS", "0");
		Robolectric.buildActivity(YhmpmainActivity.class).setup().get();
		waitFor(() -> "目前没有可以参加的与虎谋皮活动".equals(dialogTitle()));
	}
}
