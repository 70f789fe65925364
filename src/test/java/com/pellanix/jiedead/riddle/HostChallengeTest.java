/*
 * Checks who may host the union challenge through the profile's host button. With no challenge, a
 * chairman's union creates one. While one runs, only the host union's members enter it to add
 * riddles. After it ends, only the last holder's union may create. host logs a user in, opens the
 * info page, asserts the button is visible and clicks it; the caller then follows the started
 * screen or waits for a refusal dialog.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HostChallengeTest extends StandInTest {

	@Test
	public void withNoChallengeAChairmanCreatesOne() throws Exception {
		JSONArray challenges = server.table("challenges");
		while (challenges.length() > 0) challenges.remove(0);
		MycreatchallActivity create = go(host("zhangsan"), MycreatchallActivity.class);
		assertEquals("灯谜研究会", text(create, R.id.edtcreatechalluname));
		type(create, R.id.edtcreatechallsdate, LocalDate.now().toString(), R.id.edtcreatechalledate, LocalDate.now().plusDays(7).toString());
		// Dates alone, without a name, must fail and leave the challenges table empty.
		click(create, R.id.btncreatechall, "创办失败，请检查填写的信息");
		assertEquals(0, challenges.length());
		type(create, R.id.edtchallname, "第三届网络灯谜擂台赛");
		click(create, R.id.btncreatechall, "创办成功");
		JSONObject c = challenges.getJSONObject(0);
		// Name, union id and user id are joined with bars so one assertion checks all three;
		// zhangsan's union and user are both 1.
		assertEquals("第三届网络灯谜擂台赛|1|1", c.getString("CHALLENGENAME") + "|" + c.getString("UNID") + "|" + c.getString("UID"));
		MychallridderActivity own = go(host("zhangsan"), MychallridderActivity.class);
		assertEquals("第三届网络灯谜擂台赛", text(own, R.id.worksname));
	}

	@Test
	public void whileItRunsOnlyTheHostUnionEntersItsChallenge() throws Exception {
		// wangwu is refused because challenge 2 has not ended yet.
		host("wangwu");
		waitFor(() -> "本期擂台赛尚未结束，无法创办擂台赛".equals(dialogTitle()));
		MychallridderActivity own = go(host("zhangsan"), MychallridderActivity.class);
		assertEquals("第二届网络灯谜擂台赛", text(own, R.id.worksname));
		ListView l = list(own, R.id.workslist);
		assertEquals(4, l.getCount());
		assertEquals("谜面：一百减一", cell(l, 0, R.id.worksmm));
		// Recorded dialogs are cleared so the later assertNull proves CreateActivity opened
		// without showing one.
		ShadowAlertDialog.reset();
		own.findViewById(R.id.workscreate).performClick();
		CreateActivity create = go(own, CreateActivity.class);
		assertEquals(View.VISIBLE, create.findViewById(R.id.createback).getVisibility());
		assertNull(dialogTitle());
		type(create, R.id.edtmm, "人在草木中", R.id.edtbzda, "茶");
		click(create, R.id.btnclick, "提交成功");
		JSONObject r = last("riddles");
		// The new riddle is filed under challenge 2, the running one, and union 1.
		assertEquals("茶|2|1", r.getString("ANSWER") + "|" + r.getString("CHALLID") + "|" + r.getString("UNID"));
	}

	@Test
	public void afterItEndedOnlyTheLastHoldersUnionCreates() throws Exception {
		// Setting the second challenge row's end date to yesterday ends it. wangwu then reaches
		// the create screen, and zhangsan is refused as not the last holder.
		server.table("challenges").getJSONObject(1).put("ENDTIME", LocalDate.now().minusDays(1).toString());
		go(host("wangwu"), MycreatchallActivity.class);
		host("zhangsan");
		waitFor(() -> "您不是上期擂主，无法创办擂台赛".equals(dialogTitle()));
	}

	private static InfoActivity host(String user) {
		login(user);
		InfoActivity info = start(InfoActivity.class);
		assertEquals(View.VISIBLE, info.findViewById(R.id.btnsheleitaisai).getVisibility());
		info.findViewById(R.id.btnsheleitaisai).performClick();
		return info;
	}
}
