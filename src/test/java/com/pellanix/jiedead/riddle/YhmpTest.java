package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class YhmpTest extends StandInTest {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View row(ListView l, int i) {
		return l.getAdapter().getView(i, null, l);
	}

	private static ListView list(Activity a) {
		ListView l = a.findViewById(R.id.yhmplistlist);
		waitFor(() -> l.getAdapter() != null);
		return l;
	}

	private static void click(Activity a, int id, String title) {
		a.findViewById(id).performClick();
		waitFor(() -> title.equals(dialogTitle()));
	}

	private static void submit(Activity main, String riddle, String title) {
		((EditText) main.findViewById(R.id.yhmpmainda)).setText(riddle);
		click(main, R.id.yhmpmaintj, title);
	}

	@Test
	public void submitsAndRatesEntries() throws Exception {
		startLoggedIn("lisi", "123456");
		YhmpwelcomeActivity welcome = start(YhmpwelcomeActivity.class);
		welcome.findViewById(R.id.yhmpin).performClick();
		YhmpmainActivity main = Robolectric.buildActivity(YhmpmainActivity.class, nextStarted(welcome)).setup().get();
		waitFor(() -> ((TextView) main.findViewById(R.id.yhmpmainid)).length() > 0);
		assertEquals("打一常用词 春风", text(main, R.id.yhmpmainmm) + " " + text(main, R.id.yhmpmainmg));
		int entries = server.table("entries").length();
		submit(main, "", "请填写谜面");
		assertEquals(entries, server.table("entries").length());
		submit(main, "吹面不寒", "提交成功");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView l = list(Robolectric.buildActivity(YhmplistActivity.class, nextStarted(main)).setup().get());
		assertEquals(7, l.getCount());
		assertEquals("谜面：吹面不寒", text(row(l, 6), R.id.yhmplistmm));
		assertEquals("作者：灯下听雨", text(row(l, 6), R.id.yhmplistmg));
		assertEquals(View.GONE, row(l, 3).findViewById(R.id.yhmplistjiantou).getVisibility());
		assertEquals("3分", text(row(l, 3), R.id.yhmplistscore));
		assertEquals(View.GONE, row(l, 2).findViewById(R.id.yhmplistscore).getVisibility());
		row(l, 2).findViewById(R.id.yhmplistjiantou).performClick();
		YhmppingfengActivity rate = Robolectric.buildActivity(YhmppingfengActivity.class, nextStarted((Activity) l.getContext())).setup().get();
		assertEquals("谜面：又绿江南岸", text(rate, R.id.yhmppfmm));
		((RatingBar) rate.findViewById(R.id.yhmppfbar)).setRating(5);
		click(rate, R.id.yhmppftj, "评论成功！");
		JSONObject s = server.table("entryscores").getJSONObject(6);
		assertEquals("3 2 5", s.getString("CID") + " " + s.getString("UID") + " " + s.getString("SCORE"));
		click(rate, R.id.yhmppftj, "评论失败！");
		assertEquals("查看谜面并评分", text(main, R.id.yhmpmainrank));
		main.findViewById(R.id.yhmpmainrank).performClick();
		l = list(Robolectric.buildActivity(YhmplistActivity.class, nextStarted(main)).setup().get());
		assertEquals(View.VISIBLE, row(l, 2).findViewById(R.id.yhmplistscore).getVisibility());
		assertEquals(View.GONE, row(l, 2).findViewById(R.id.yhmplistjiantou).getVisibility());
		assertEquals("9分", text(row(l, 2), R.id.yhmplistscore));

		submit(main, "春风得意", "您最多只能提交3条谜面");
		server.table("tasks").getJSONObject(1).put("ENDDATE", LocalDate.now().minusDays(1).toString());
		submit(main, "春风得意", "提交答案时间已过");
		assertEquals(entries + 1, server.table("entries").length());

		main.findViewById(R.id.yhmpmainbottom).performClick();
		l = list(Robolectric.buildActivity(YhmptopActivity.class, nextStarted(main)).setup().get());
		assertEquals(7, l.getCount());
		assertEquals("谜面：不度玉门关 10分", text(row(l, 0), R.id.yhmptopmm) + " " + text(row(l, 0), R.id.yhmptopscore));
		assertEquals("谜面：二月似剪刀", text(row(l, 1), R.id.yhmptopmm));

		server.table("tasks").getJSONObject(1).put("STATUS", "0");
		Robolectric.buildActivity(YhmpmainActivity.class).setup().get();
		waitFor(() -> "目前没有可以参加的与虎谋皮活动".equals(dialogTitle()));
	}
}
