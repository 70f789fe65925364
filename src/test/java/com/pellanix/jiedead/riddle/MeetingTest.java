/*
 * Tests the public meeting pages for zhangsan: listing meetings by state, entering one, answering
 * its riddles, and the ranking. load follows an intent and waits until a chosen text view fills,
 * since those screens fetch data asynchronously. submit types an answer and expects the dialog
 * title. Extra meetings are copies of meeting 1's row with a new ID and changed fields.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class MeetingTest extends StandInTest {

	private static <T extends Activity> T load(Class<T> c, Intent i, int waitId) {
		T a = go(i, c);
		waitFor(() -> text(a, waitId).length() > 0);
		return a;
	}

	private static void submit(Activity r, String answer, String title) {
		type(r, R.id.dhltriddleda, answer);
		click(r, R.id.dhltriddletj, title);
	}

	@Test
	public void aMeetingWhoseDatesComeInAnotherFormIsListedAndOpens() throws Exception {
		startLoggedIn("zhangsan", "123456");
		// Dates written with slashes must still be read, so the copy is listed and opens with
		// state 3.
		server.table("meetings").put(new JSONObject(row("meetings", 1).toString()).put("ID", "4").put("STARTDATE", "2026/1/1").put("ENDDATE", "2099/12/31"));
		ZcmhlistActivity meetings = start(ZcmhlistActivity.class);
		ListView ml = list(meetings, R.id.zcmhlistlist);
		assertEquals("元宵灯谜专场", cell(ml, 3, R.id.zcmhlistname));
		ml.performItemClick(null, 3, 3);
		assertEquals("3", nextStarted(meetings).getStringExtra("state"));
	}

	@Test
	public void entersAnOpenMeetingAndSolvesARiddle() throws Exception {
		startLoggedIn("zhangsan", "123456");
		// The copy is owned by user 1, zhangsan himself, so entering it must be refused.
		server.table("meetings").put(new JSONObject(row("meetings", 1).toString()).put("ID", "4").put("UID", "1"));
		ZcmhlistActivity meetings = start(ZcmhlistActivity.class);
		ListView ml = list(meetings, R.id.zcmhlistlist);
		assertEquals("中秋赏月谜会(已结束)", cell(ml, 1, R.id.zcmhlistname));
		assertEquals("端午诗词谜会", cell(ml, 2, R.id.zcmhlistname));
		assertEquals(LocalDate.now().minusDays(3).toString(), cell(ml, 0, R.id.zcmhlistsdate));
		// Indexed by list position: 0 is allowed, 1 has ended, 2 has not started, and 3 is
		// zhangsan's own.
		String[] refusals = { null, "该谜会活动已结束", "该谜会还未开始", "无法参加自己创办的谜会" };
		ZcmhinfoActivity info = null;
		// Counting down leaves info on position 0, the one meeting that can be entered, for the
		// checks that follow.
		for (int i = 3; i >= 0; i--) {
			ml.performItemClick(null, i, i);
			info = load(ZcmhinfoActivity.class, nextStarted(meetings), R.id.zcmhinofwelcome);
			info.findViewById(R.id.zcmhinfoin).performClick();
			// Position 0 raises no dialog, so only the refusals are asserted.
			if (i > 0) assertEquals(refusals[i], dialogTitle());
		}
		assertEquals("主办单位：谜苑雅集", text(info, R.id.zcmhinofname));
		assertEquals("结束时间：" + LocalDate.now().plusDays(7), text(info, R.id.zcmhinfoedate));
		assertEquals("相关事项：正月十五闹元宵，谜苑雅集邀各位谜友网上猜灯谜，每题答对加2分。", text(info, R.id.zcmhinfoinfo));

		ZcmhridderActivity riddles = go(info, ZcmhridderActivity.class);
		ListView rl = list(riddles, R.id.dhtlmainlist);
		assertEquals("元宵灯谜专场", text(riddles, R.id.dhltmainname));
		assertEquals(3, rl.getCount());
		assertEquals("谜面：草上飞", cell(rl, 2, R.id.dhltmainmm));
		rl.performItemClick(null, 0, 0);
		Intent one = nextStarted(riddles);
		Activity r = load(ZcmhridlleActivity.class, one, R.id.dhltriddlerank);
		assertEquals("谜面：一人在内", text(r, R.id.dhltriddlemm));
		assertEquals("您目前无成绩", text(r, R.id.dhltriddlerank));
		// Row count before answering; an empty answer must add no row.
		int answers = server.table("answers").length();
		submit(r, "", "请输入答案");
		assertEquals(answers, server.table("answers").length());
		submit(r, "内", "可惜差一点，加油！");
		submit(r, "肉", "恭喜你，答对了！");
		// A right answer adds 2 points: 12680 becomes 12682.
		assertEquals("12682", MainActivity.loginINTEGRALNUMBER);
		// answers + 1 skips the wrong answer's row, showing that both attempts were recorded.
		JSONObject row = server.table("answers").getJSONObject(answers + 1);
		// User 1, riddle 30, kind theme, result 1 and answer 肉.
		assertEquals("1 30 theme 1 肉", String.join(" ", row.getString("UID"), row.getString("RID"), row.getString("KIND"), row.getString("RES"), row.getString("ANS")));

		// Reloading the same riddle now shows rank 3 and refuses a second answer.
		r = load(ZcmhridlleActivity.class, one, R.id.dhltriddlerank);
		assertEquals("您当前列3位", text(r, R.id.dhltriddlerank));
		submit(r, "肉", "这题您已经答过了！");
		r.findViewById(R.id.dhltriddlebottom).performClick();
		ZcmhttopActivity top = go(r, ZcmhttopActivity.class);
		ListView tl = list(top, R.id.dhlttoplist);
		assertEquals("第 3 位", text(top, R.id.selfrankw));
		assertEquals(3, tl.getCount());
		assertEquals("猜猜看", cell(tl, 0, R.id.dhlttopmc));
		assertEquals("谜海行舟", cell(tl, 2, R.id.dhlttopmc));
		// The third row's badge is R.mipmap.bt3.
		assertEquals(R.mipmap.bt3, ((Map<?, ?>) tl.getItemAtPosition(2)).get("dhlttopxh"));
	}
}
