/*
 * Walks the challenge flow for a logged-in team member: home, then the challenge list, one riddle,
 * and the team ranking. Along the way it checks the list and riddle texts and that an empty answer
 * stores nothing. It also checks that a wrong answer and then a right one change the cached and
 * stored scores as expected, that a repeated answer is refused, and the ranking rows and badges
 * afterwards.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;

public class ChallengeTest extends StandInTest {

	/**
	 * The team score text is filled last, so a non-empty value shows the screen has finished
	 * loading.
	 */
	private static DhltridlleActivity riddle(Intent i) {
		DhltridlleActivity r = go(i, DhltridlleActivity.class);
		waitFor(() -> text(r, R.id.dhltriddlerank).length() > 0);
		return r;
	}

	private static void submit(DhltridlleActivity r, String answer, String title) {
		type(r, R.id.dhltriddleda, answer);
		click(r, R.id.dhltriddletj, title);
	}

	@Test
	public void answersAChallengeRiddleForTheTeam() throws Exception {
		startLoggedIn("zhangsan", "123456");
		HomeActivity home = start(HomeActivity.class);
		home.findViewById(R.id.dhlt).performClick();
		// Waits until the click has queued the start of ChallridderActivity before go takes it.
		waitFor(() -> shadowOf(home).peekNextStartedActivity().getComponent().getClassName().equals(ChallridderActivity.class.getName()));
		ChallridderActivity chall = go(home, ChallridderActivity.class);
		ListView list = list(chall, R.id.dhtlmainlist);
		assertEquals("第二届网络灯谜擂台赛", text(chall, R.id.dhltmainname));
		assertEquals(3, list.getCount());
		assertEquals("谜面：一百减一", cell(list, 0, R.id.dhltmainmm));
		assertEquals("谜面：自大一点", cell(list, 2, R.id.dhltmainmm));
		assertEquals("3、", cell(list, 2, R.id.dhltmainnum));

		list.performItemClick(null, 0, 0);
		Intent open = nextStarted(chall);
		DhltridlleActivity r = riddle(open);
		assertEquals("谜面：一百减一", text(r, R.id.dhltriddlemm));
		assertEquals("本团队成绩：2分", text(r, R.id.dhltriddlerank));
		// Counting rows before the empty submit shows that it never reached the server.
		int answers = server.table("answers").length();
		submit(r, "", "请输入答案");
		assertEquals(answers, server.table("answers").length());
		submit(r, "百", "可惜差一点，加油！");
		assertEquals("12680", MainActivity.loginINTEGRALNUMBER);
		submit(r, "白", "恭喜你，答对了！");
		// A right answer adds 2 both in MainActivity's cache and in the stored users row, 12680 →
		// 12682. The wrong answer before left 12680 unchanged.
		assertEquals("12682", MainActivity.loginINTEGRALNUMBER);
		assertEquals("12682", row("users", 1).getString("INTEGRALNUMBER"));

		// Reopening with the same Intent reloads the team score, which is now 2 higher: 2 → 4.
		r = riddle(open);
		assertEquals("本团队成绩：4分", text(r, R.id.dhltriddlerank));
		submit(r, "白", "这题您已经答过了！");
		// Only the wrong and the right answer were stored; the empty and the repeated submit add
		// no rows.
		assertEquals(answers + 2, server.table("answers").length());

		r.findViewById(R.id.dhltriddlebottom).performClick();
		ListView tl = list(go(r, DhlttopActivity.class), R.id.dhlttoplist);
		assertEquals(2, tl.getCount());
		assertEquals("灯谜研究会", cell(tl, 0, R.id.dhlttopmc));
		assertEquals("4分", cell(tl, 1, R.id.dhlttopjf));
		// Second place carries the bt2 badge image in its row data.
		assertEquals(R.mipmap.bt2, ((Map<?, ?>) tl.getItemAtPosition(1)).get("dhlttopxh"));
	}
}
