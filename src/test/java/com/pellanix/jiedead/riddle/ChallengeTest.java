package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChallengeTest extends StandInTest {

	private static String text(ListView l, int row, int id) {
		return ((TextView) l.getAdapter().getView(row, null, l).findViewById(id)).getText().toString();
	}

	private static DhltridlleActivity riddle(Intent i) {
		DhltridlleActivity r = Robolectric.buildActivity(DhltridlleActivity.class, i).setup().get();
		waitFor(() -> ((TextView) r.findViewById(R.id.dhltriddlerank)).length() > 0);
		return r;
	}

	private static void submit(DhltridlleActivity r, String answer, String title) {
		((EditText) r.findViewById(R.id.dhltriddleda)).setText(answer);
		r.findViewById(R.id.dhltriddletj).performClick();
		waitFor(() -> title.equals(dialogTitle()));
	}

	@Test
	public void answersAChallengeRiddleForTheTeam() throws Exception {
		startLoggedIn("zhangsan", "123456");
		HomeActivity home = start(HomeActivity.class);
		home.findViewById(R.id.dhlt).performClick();
		waitFor(() -> shadowOf(home).peekNextStartedActivity().getComponent().getClassName().equals(ChallridderActivity.class.getName()));
		ChallridderActivity chall = Robolectric.buildActivity(ChallridderActivity.class, nextStarted(home)).setup().get();
		ListView list = chall.findViewById(R.id.dhtlmainlist);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("第二届网络灯谜擂台赛", ((TextView) chall.findViewById(R.id.dhltmainname)).getText().toString());
		assertEquals(3, list.getCount());
		assertEquals("谜面：一百减一", text(list, 0, R.id.dhltmainmm));
		assertEquals("谜面：自大一点", text(list, 2, R.id.dhltmainmm));
		assertEquals("3、", text(list, 2, R.id.dhltmainnum));

		list.performItemClick(null, 0, 0);
		Intent open = nextStarted(chall);
		DhltridlleActivity r = riddle(open);
		assertEquals("谜面：一百减一", ((TextView) r.findViewById(R.id.dhltriddlemm)).getText().toString());
		assertEquals("本团队成绩：2分", ((TextView) r.findViewById(R.id.dhltriddlerank)).getText().toString());
		int answers = server.table("answers").length();
		submit(r, "", "请输入答案");
		assertEquals(answers, server.table("answers").length());
		submit(r, "百", "可惜差一点，加油！");
		assertEquals("12680", MainActivity.loginINTEGRALNUMBER);
		submit(r, "白", "恭喜你，答对了！");
		assertEquals("12682", MainActivity.loginINTEGRALNUMBER);
		assertEquals("12682", server.table("users").getJSONObject(0).getString("INTEGRALNUMBER"));

		r = riddle(open);
		assertEquals("本团队成绩：4分", ((TextView) r.findViewById(R.id.dhltriddlerank)).getText().toString());
		submit(r, "白", "这题您已经答过了！");
		assertEquals(answers + 2, server.table("answers").length());

		r.findViewById(R.id.dhltriddlebottom).performClick();
		DhlttopActivity top = Robolectric.buildActivity(DhlttopActivity.class, nextStarted(r)).setup().get();
		ListView tl = top.findViewById(R.id.dhlttoplist);
		waitFor(() -> tl.getAdapter() != null);
		assertEquals(2, tl.getCount());
		assertEquals("灯谜研究会", text(tl, 0, R.id.dhlttopmc));
		assertEquals("4分", text(tl, 1, R.id.dhlttopjf));
		assertEquals(R.mipmap.bt2, ((Map<?, ?>) tl.getItemAtPosition(1)).get("dhlttopxh"));
	}
}
