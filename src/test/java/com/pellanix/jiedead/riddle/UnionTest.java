/*
 * Drives the union screens against the RiddleServer through the profile tab's buttons. It covers
 * applying to a union and moving the application elsewhere, refusal for one's own union or when
 * offline, and an admin accepting and rejecting applications and appointing a review admin. It
 * also checks that a plain member's taps change nothing and that a new union can be registered.
 * Screens are reached with open, go and tab; rows are read through new adapter views; results are
 * checked in the server's applications, users and unions tables.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Joining, running and registering a union. */
public class UnionTest extends StandInTest {

	private static void tap(ListView l, int i, int id) {
		// The row view comes from the adapter, so the row need not be on screen for its button to
		// be clicked.
		row(l, i).findViewById(id).performClick();
	}

	@Test
	public void applyThenMoveTheApplication() throws Exception {
		Activity in = open("zhoujiu", R.id.btnsqrt, UnioninlistActivity.class);
		ListView l = list(in, R.id.unioninlist);
		assertEquals("谜苑雅集（群主：西窗剪烛）", cell(l, 1, R.id.unlistin_name));
		assertEquals("春城中学谜社（学校）", cell(l, 2, R.id.unlistin_name));
		// Applying adds application 6 for UID 8 and union 2 with STATUS 0.
		tap(l, 1, R.id.unlistin_score);
		waitFor(() -> "申请成功".equals(dialogTitle()));
		JSONObject ap = row("applications", 6);
		assertEquals("8 2 0", ap.getString("UID") + " " + ap.getString("UNID") + " " + ap.getString("STATUS"));
		// Forgets the first success dialog so the next wait cannot stop on it.
		ShadowAlertDialog.reset();
		tap(l, 3, R.id.unlistin_score);
		// A second application is not added; the app first asks whether to change the existing
		// one.
		waitFor(() -> "您已申请加入谜苑雅集，是否更改申请！".equals(dialogTitle()));
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "申请成功".equals(dialogTitle()));
		// ap is not looked up again, so the server must have changed that row in place; UNID is
		// now 4 and the table still has 6 rows.
		assertEquals("4", ap.getString("UNID"));
		assertEquals(6, server.table("applications").length());
	}

	@Test
	public void applyingToOwnUnionFails() throws Exception {
		Activity in = open("zhangsan", R.id.btnsqrt, UnioninlistActivity.class);
		// Row 0 is the user's own union; the server refuses and the 5 seeded applications stay.
		tap(list(in, R.id.unioninlist), 0, R.id.unlistin_score);
		waitFor(() -> "申请失败".equals(dialogTitle()));
		assertEquals(5, server.table("applications").length());
		offline();
		tap(list(in, R.id.unioninlist), 1, R.id.unlistin_score);
		// The same tap with no server reachable shows the network error dialog.
		waitFor(() -> "网络异常，请联系管理员".equals(dialogTitle()));
	}

	@Test
	public void adminAcceptsRejectsAndSetsAReviewAdmin() throws Exception {
		UniontabActivity tabs = open("zhangsan", R.id.ruhuishenqing, UniontabActivity.class);
		assertEquals("灯谜研究会", text(tabs, R.id.unname));
		// Opened from the applications button, the host starts on regtab1.
		assertEquals("regtab1", tabs.getTabHost().getCurrentTabTag());
		ListView l = list(tab(tabs, "regtab1", UnionlistActivity.class), R.id.unlist);
		assertEquals(2, l.getCount());
		assertEquals("一叶知秋", cell(l, 0, R.id.unlistname));
		// Accepting drops the row from the list, sets application 2's STATUS to 1 and puts user 11
		// in union 1.
		tap(l, 0, R.id.btnOK);
		waitFor(() -> l.getCount() == 1);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", row("applications", 2).getString("STATUS"));
		assertEquals("1", row("users", 11).getString("UNIONID"));
		// Rejecting sets STATUS 2 and leaves user 12 outside any union, UNIONID 0.
		tap(l, 0, R.id.btnNO);
		waitFor(() -> l.getCount() == 0);
		assertEquals("2", row("applications", 3).getString("STATUS"));
		assertEquals("0", row("users", 12).getString("UNIONID"));

		Activity info = start(InfoActivity.class);
		info.findViewById(R.id.xiehuichengyuan).performClick();
		UniontabActivity members = go(info, UniontabActivity.class);
		assertEquals("regtab2", members.getTabHost().getCurrentTabTag());
		ListView m = list(tab(members, "regtab2", Unionlist2Activity.class), R.id.unlist);
		assertEquals(4, m.getCount());
		assertEquals("猜猜看", cell(m, 2, R.id.unlist_name));
		assertEquals("1500", cell(m, 2, R.id.unlist_score));
		// setadmin only asks; the positive button sends the request, after which that member's
		// login is stored as union 1's Secretary.
		tap(m, 2, R.id.setadmin);
		assertEquals("确定要设置'猜猜看'为审核管理员吗？", dialogTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("chenqi", row("unions", 1).getString("Secretary"));
	}

	@Test
	public void nonAdminTapsDoNothing() throws Exception {
		UniontabActivity tabs = open("chenqi", R.id.xiehuichengyuan, UniontabActivity.class);
		assertEquals("regtab2", tabs.getTabHost().getCurrentTabTag());
		ListView m = list(tab(tabs, "regtab2", Unionlist2Activity.class), R.id.unlist);
		// A plain member has no setadmin button.
		assertEquals(View.GONE, row(m, 0).findViewById(R.id.setadmin).getVisibility());
		tabs.getTabHost().setCurrentTabByTag("regtab1");
		assertEquals("regtab1", tabs.getTabHost().getCurrentTabTag());
		UnionlistActivity apps = tab(tabs, "regtab1", UnionlistActivity.class);
		ListView l = list(apps, R.id.unlist);
		// Accept and reject are tapped anyway; no loading dialog opens and both applications keep
		// STATUS 0.
		tap(l, 0, R.id.btnOK);
		tap(l, 1, R.id.btnNO);
		assertFalse(apps.mydialog.isShowing());
		assertEquals("0", row("applications", 2).getString("STATUS"));
		assertEquals("0", row("applications", 3).getString("STATUS"));
	}

	@Test
	public void registeredTeamAppearsAmongUnions() throws Exception {
		Activity reg = open("zhoujiu", R.id.btntdzc, RegisterassActivity.class);
		type(reg, R.id.edtname2, "灯谜研究会", R.id.edthz, "新来的", R.id.edtmsz, "小周", R.id.edtcjr, "周先生", R.id.edtphone, "13800000000", R.id.edtcity2, "杭州");
		// A name an existing union already has is refused; only a new name lets the same form
		// succeed.
		click(reg, R.id.btnreg2, "注册失败");
		type(reg, R.id.edtname2, "西湖谜社");
		click(reg, R.id.btnreg2, "注册成功");
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(reg::isFinishing);
		ListView l = list(start(UnioninlistActivity.class), R.id.unioninlist);
		// The new union is the fifth and last row, owned by UID 8, the registering user.
		assertEquals(5, l.getCount());
		assertEquals("西湖谜社（群主：新来的）", cell(l, 4, R.id.unlistin_name));
		assertEquals("8", row("unions", 5).getString("UID"));
	}
}
