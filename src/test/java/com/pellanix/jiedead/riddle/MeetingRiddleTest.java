/*
 * Checks adding riddles to a meeting from the profile's meeting list. lisi opens the first
 * meeting, adds a riddle through Create2Activity, and its list grows from four to five. A second
 * test fills meeting 1 up to its cap.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MeetingRiddleTest extends StandInTest {

	@Test
	public void aRiddleAddedToAMeetingAppearsInItsList() throws Exception {
		MysterylistActivity meetings = open("lisi", R.id.btncbmh, MysterylistActivity.class);
		ListView l = list(meetings, R.id.sterylist);
		assertEquals(3, l.getCount());
		assertEquals("元宵灯谜专场", cell(l, 0, R.id.steryname));
		l.performItemClick(null, 0, 0);
		Intent it = nextStarted(meetings);
		// The intent is kept so the same meeting can be reopened after the addition.
		MysteryridderActivity ridder = go(it, MysteryridderActivity.class);
		assertEquals("元宵灯谜专场", text(ridder, R.id.worksname));
		ListView w = list(ridder, R.id.workslist);
		assertEquals(4, w.getCount());
		ridder.findViewById(R.id.workscreate).performClick();
		Create2Activity create = go(nextStarted(ridder), Create2Activity.class);
		type(create, R.id.edtmm, "人在草木中", R.id.edtbzda, "茶");
		click(create, R.id.btnclick, "提交成功");
		JSONObject r = last("riddles");
		// Meeting 1, user 2 and the answer, joined with bars.
		assertEquals("1|2|茶", r.getString("TID") + "|" + r.getString("UID") + "|" + r.getString("ANSWER"));
		ListView again = list(go(it, MysteryridderActivity.class), R.id.workslist);
		assertEquals(5, again.getCount());
		assertEquals("谜面：人在草木中", cell(again, 4, R.id.worksmm));
	}

	@Test
	public void aMeetingTakesAtMost60Riddles() throws Exception {
		// With the 4 riddles meeting 1 already lists, 55 more make 59. One submission reaches 60,
		// and the next is refused.
		for (int i = 0; i < 55; i++) server.table("riddles").put(new JSONObject().put("TID", "1"));
		login("lisi");
		Create2Activity create = start(Create2Activity.class, "tid", "1");
		type(create, R.id.edtmm, "人在草木中", R.id.edtbzda, "茶");
		click(create, R.id.btnclick, "提交成功");
		// The success dialog is cleared so the next title read is the refusal.
		ShadowAlertDialog.reset();
		click(create, R.id.btnclick, "专场谜会最多只能添加60条谜语!");
	}
}
