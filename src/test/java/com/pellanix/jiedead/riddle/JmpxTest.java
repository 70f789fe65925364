package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class JmpxTest extends StandInTest {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static ListView list(Class<? extends Activity> c, Intent i) {
		ListView l = Robolectric.buildActivity(c, i).setup().get().findViewById(R.id.yhmplistlist);
		waitFor(() -> l.getAdapter() != null);
		return l;
	}

	private static View row(ListView l, int i) {
		return l.getAdapter().getView(i, null, l);
	}

	private static void rate(Activity a, String title) {
		a.findViewById(R.id.jmpxpftj).performClick();
		waitFor(() -> title.equals(dialogTitle()));
	}

	@Test
	public void ratesARiddleUpForJudging() throws Exception {
		startLoggedIn("zhangsan", "123456");
		JmpxwelcomeActivity welcome = start(JmpxwelcomeActivity.class);
		welcome.findViewById(R.id.jmpxin).performClick();
		Intent toList = nextStarted(welcome);
		ListView l = list(JmpxlistActivity.class, toList);
		assertEquals(4, l.getCount());
		assertEquals("谜面：双胞胎 谜目：打一成语 谜底：一模一样", text(row(l, 3), R.id.jmpxlistmm) + " " + text(row(l, 3), R.id.jmpxlistmu) + " " + text(row(l, 3), R.id.jmpxlistmd));
		assertEquals(View.GONE, row(l, 1).findViewById(R.id.jmpxlistjiantou).getVisibility());
		assertEquals("4分", text(row(l, 1), R.id.jmpxlistscore));
		assertEquals(View.GONE, row(l, 0).findViewById(R.id.jmpxlistscore).getVisibility());
		row(l, 0).findViewById(R.id.jmpxlistjiantou).performClick();
		Activity pf = Robolectric.buildActivity(JmpxpingfengActivity.class, nextStarted((Activity) l.getContext())).setup().get();
		assertEquals("谜面：日月同辉", ((TextView) pf.findViewById(R.id.jmpxpfmm)).getText().toString());
		((RatingBar) pf.findViewById(R.id.jmpxpfbar)).setRating(3);
		rate(pf, "评论成功！");
		JSONObject s = server.table("discussscores").getJSONObject(5);
		assertEquals("1 21 1 3", s.getString("PID") + " " + s.getString("RID") + " " + s.getString("UID") + " " + s.getString("SCORE"));
		rate(pf, "评论失败！");
		l = list(JmpxlistActivity.class, toList);
		assertEquals(View.GONE, row(l, 0).findViewById(R.id.jmpxlistjiantou).getVisibility());
		assertEquals(View.VISIBLE, row(l, 0).findViewById(R.id.jmpxlistscore).getVisibility());
		assertEquals("12分", text(row(l, 0), R.id.jmpxlistscore));

		welcome.findViewById(R.id.jmpxbottom).performClick();
		l = list(JmpxlisttopActivity.class, nextStarted(welcome));
		assertEquals(4, l.getCount());
		assertEquals("谜面：日月同辉 作者：谜海行舟 12分", text(row(l, 0), R.id.jmpxlistmm) + " " + text(row(l, 0), R.id.jmpxlistzz) + " " + text(row(l, 0), R.id.jmpxlistscore));
		assertEquals("谜面：双胞胎 作者：-- 5分", text(row(l, 1), R.id.jmpxlistmm) + " " + text(row(l, 1), R.id.jmpxlistzz) + " " + text(row(l, 1), R.id.jmpxlistscore));
	}
}
