package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HostChallengeTest extends StandInTest {

	@Test
	public void withNoChallengeAChairmanCreatesOne() throws Exception {
		JSONArray challenges = server.table("challenges");
		while (challenges.length() > 0) challenges.remove(0);
		MycreatchallActivity create = go(host("zhangsan"), MycreatchallActivity.class);
		assertEquals("灯谜研究会", text(create, R.id.edtcreatechalluname));
		type(create, R.id.edtcreatechallsdate, LocalDate.now().toString(), R.id.edtcreatechalledate, LocalDate.now().plusDays(7).toString());
		create.findViewById(R.id.btncreatechall).performClick();
		waitFor(() -> "创办失败，请检查填写的信息".equals(dialogTitle()));
		assertEquals(0, challenges.length());
		type(create, R.id.edtchallname, "第三届网络灯谜擂台赛");
		create.findViewById(R.id.btncreatechall).performClick();
		waitFor(() -> "创办成功".equals(dialogTitle()));
		JSONObject c = challenges.getJSONObject(0);
		assertEquals("第三届网络灯谜擂台赛|1|1", c.getString("CHALLENGENAME") + "|" + c.getString("UNID") + "|" + c.getString("UID"));
		MychallridderActivity own = go(host("zhangsan"), MychallridderActivity.class);
		assertEquals("第三届网络灯谜擂台赛", text(own, R.id.worksname));
	}

	@Test
	public void whileItRunsOnlyTheHostUnionEntersItsChallenge() throws Exception {
		host("wangwu");
		waitFor(() -> "本期擂台赛尚未结束，无法创办擂台赛".equals(dialogTitle()));
		MychallridderActivity own = go(host("zhangsan"), MychallridderActivity.class);
		assertEquals("第二届网络灯谜擂台赛", text(own, R.id.worksname));
		ListView l = own.findViewById(R.id.workslist);
		waitFor(() -> l.getAdapter() != null);
		assertEquals(4, l.getCount());
		assertEquals("谜面：一百减一", ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.worksmm)).getText().toString());
		ShadowAlertDialog.reset();
		own.findViewById(R.id.workscreate).performClick();
		CreateActivity create = go(own, CreateActivity.class);
		assertEquals(View.VISIBLE, create.findViewById(R.id.createback).getVisibility());
		assertNull(dialogTitle());
		type(create, R.id.edtmm, "人在草木中", R.id.edtbzda, "茶");
		create.findViewById(R.id.btnclick).performClick();
		waitFor(() -> "提交成功".equals(dialogTitle()));
		JSONArray riddles = server.table("riddles");
		JSONObject r = riddles.getJSONObject(riddles.length() - 1);
		assertEquals("茶|2|1", r.getString("ANSWER") + "|" + r.getString("CHALLID") + "|" + r.getString("UNID"));
	}

	@Test
	public void afterItEndedOnlyTheLastHoldersUnionCreates() throws Exception {
		server.table("challenges").getJSONObject(1).put("ENDTIME", LocalDate.now().minusDays(1).toString());
		go(host("wangwu"), MycreatchallActivity.class);
		host("zhangsan");
		waitFor(() -> "您不是上期擂主，无法创办擂台赛".equals(dialogTitle()));
	}

	private static InfoActivity host(String user) {
		MainActivity main = startLoggedIn(user, "123456");
		while (nextStarted(main) != null) ;
		InfoActivity info = start(InfoActivity.class);
		assertEquals(View.VISIBLE, info.findViewById(R.id.btnsheleitaisai).getVisibility());
		info.findViewById(R.id.btnsheleitaisai).performClick();
		return info;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, Object... idText) {
		for (int i = 0; i < idText.length; i += 2) ((EditText) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
	}

	private static <T extends Activity> T go(Activity from, Class<T> c) {
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = nextStarted(from)) != null);
		assertEquals(c.getName(), i[0].getComponent().getClassName());
		return Robolectric.buildActivity(c, i[0]).setup().get();
	}
}
