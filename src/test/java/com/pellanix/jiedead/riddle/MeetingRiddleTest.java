package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MeetingRiddleTest extends StandInTest {

	@Test
	public void aRiddleAddedToAMeetingAppearsInItsList() throws Exception {
		login("lisi");
		InfoActivity info = start(InfoActivity.class);
		info.findViewById(R.id.btncbmh).performClick();
		MysterylistActivity meetings = go(info, MysterylistActivity.class);
		ListView l = meetings.findViewById(R.id.sterylist);
		waitFor(() -> l.getAdapter() != null);
		assertEquals(3, l.getCount());
		assertEquals("元宵灯谜专场", cell(l, 0, R.id.steryname));
		l.performItemClick(null, 0, 0);
		Intent it = nextStarted(meetings);
		MysteryridderActivity ridder = go(it, MysteryridderActivity.class);
		assertEquals("元宵灯谜专场", ((TextView) ridder.findViewById(R.id.worksname)).getText().toString());
		ListView w = ridder.findViewById(R.id.workslist);
		waitFor(() -> w.getAdapter() != null);
		assertEquals(4, w.getCount());
		ridder.findViewById(R.id.workscreate).performClick();
		Create2Activity create = go(nextStarted(ridder), Create2Activity.class);
		type(create, "人在草木中", "茶");
		create.findViewById(R.id.btnclick).performClick();
		waitFor(() -> "提交成功".equals(dialogTitle()));
		JSONArray riddles = server.table("riddles");
		JSONObject r = riddles.getJSONObject(riddles.length() - 1);
		assertEquals("1|2|茶", r.getString("TID") + "|" + r.getString("UID") + "|" + r.getString("ANSWER"));
		ListView again = go(it, MysteryridderActivity.class).findViewById(R.id.workslist);
		waitFor(() -> again.getAdapter() != null);
		assertEquals(5, again.getCount());
		assertEquals("谜面：人在草木中", cell(again, 4, R.id.worksmm));
	}

	@Test
	public void aMeetingTakesAtMost60Riddles() throws Exception {
		for (int i = 0; i < 55; i++) server.table("riddles").put(new JSONObject().put("TID", "1"));
		login("lisi");
		Create2Activity create = start(Create2Activity.class, "tid", "1");
		type(create, "人在草木中", "茶");
		create.findViewById(R.id.btnclick).performClick();
		waitFor(() -> "提交成功".equals(dialogTitle()));
		ShadowAlertDialog.reset();
		create.findViewById(R.id.btnclick).performClick();
		waitFor(() -> "专场谜会最多只能添加60条谜语!".equals(dialogTitle()));
	}

	private static void login(String user) {
		MainActivity main = startLoggedIn(user, "123456");
		while (nextStarted(main) != null) ;
	}

	private static void type(Activity a, String riddle, String answer) {
		((EditText) a.findViewById(R.id.edtmm)).setText(riddle);
		((EditText) a.findViewById(R.id.edtbzda)).setText(answer);
	}

	private static String cell(ListView l, int row, int id) {
		return ((TextView) l.getAdapter().getView(row, null, l).findViewById(id)).getText().toString();
	}

	private static <T extends Activity> T go(Intent i, Class<T> c) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static <T extends Activity> T go(Activity from, Class<T> c) {
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = nextStarted(from)) != null);
		return go(i[0], c);
	}
}
