/*
 * Walks riddle rating for a logged-in user. In the list, an arrow marks riddles the user has not
 * rated, and a score shows for those already rated. Rating the first riddle stores one
 * discussscores row, and a second rating is refused. Reopening the list swaps that riddle's arrow
 * for its total, and the top list then ranks riddles by total.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.Test;

public class JmpxTest extends StandInTest {

	@Test
	public void ratesARiddleUpForJudging() throws Exception {
		startLoggedIn("zhangsan", "123456");
		JmpxwelcomeActivity welcome = start(JmpxwelcomeActivity.class);
		welcome.findViewById(R.id.jmpxin).performClick();
		Intent toList = nextStarted(welcome);
		// toList is kept so the same list can be reopened after rating.
		ListView l = list(go(toList, JmpxlistActivity.class), R.id.yhmplistlist);
		assertEquals(4, l.getCount());
		assertEquals("谜面：双胞胎 谜目：打一成语 谜底：一模一样", cell(l, 3, R.id.jmpxlistmm, R.id.jmpxlistmu, R.id.jmpxlistmd));
		assertEquals(View.GONE, row(l, 1).findViewById(R.id.jmpxlistjiantou).getVisibility());
		assertEquals("4分", cell(l, 1, R.id.jmpxlistscore));
		assertEquals(View.GONE, row(l, 0).findViewById(R.id.jmpxlistscore).getVisibility());
		row(l, 0).findViewById(R.id.jmpxlistjiantou).performClick();
		// The row's context is the list activity, which is what starts the rating screen.
		JmpxpingfengActivity pf = go((Activity) l.getContext(), JmpxpingfengActivity.class);
		assertEquals("谜面：日月同辉", text(pf, R.id.jmpxpfmm));
		((RatingBar) pf.findViewById(R.id.jmpxpfbar)).setRating(3);
		click(pf, R.id.jmpxpftj, "评论成功！");
		JSONObject s = row("discussscores", 6);
		// Page 1, riddle 21, user 1 and score 3, joined with spaces.
		assertEquals("1 21 1 3", s.getString("PID") + " " + s.getString("RID") + " " + s.getString("UID") + " " + s.getString("SCORE"));
		// The same user rating the same riddle again is refused, and the rating dialog must be
		// closed afterwards.
		click(pf, R.id.jmpxpftj, "评论失败！");
		assertFalse(pf.mydialog.isShowing());
		l = list(go(toList, JmpxlistActivity.class), R.id.yhmplistlist);
		assertEquals(View.GONE, row(l, 0).findViewById(R.id.jmpxlistjiantou).getVisibility());
		assertEquals(View.VISIBLE, row(l, 0).findViewById(R.id.jmpxlistscore).getVisibility());
		// The total now includes the 3 just given.
		assertEquals("12分", cell(l, 0, R.id.jmpxlistscore));

		welcome.findViewById(R.id.jmpxbottom).performClick();
		l = list(go(welcome, JmpxlisttopActivity.class), R.id.yhmplistlist);
		assertEquals(4, l.getCount());
		assertEquals("谜面：日月同辉 作者：谜海行舟 12分", cell(l, 0, R.id.jmpxlistmm, R.id.jmpxlistzz, R.id.jmpxlistscore));
		assertEquals("谜面：双胞胎 作者：-- 5分", cell(l, 1, R.id.jmpxlistmm, R.id.jmpxlistzz, R.id.jmpxlistscore));
	}
}
