package com.pellanix.jiedead.riddle;

import static com.pellanix.jiedead.riddle.InfoPagesTest.launch;
import static com.pellanix.jiedead.riddle.InfoPagesTest.loaded;
import static com.pellanix.jiedead.riddle.InfoPagesTest.open;
import static com.pellanix.jiedead.riddle.InfoPagesTest.row;
import static com.pellanix.jiedead.riddle.InfoPagesTest.text;
import static com.pellanix.jiedead.riddle.InfoPagesTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Joining, running and registering a union. */
public class UnionTest extends StandInTest {

	static void tap(ListView l, int i, int id) {
		l.getAdapter().getView(i, null, l).findViewById(id).performClick();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static JSONObject application(String id) throws Exception {
		return server.table("applications").getJSONObject(Integer.parseInt(id) - 1);
	}

	/** The activity of the union screen's current tab, started as its TabHost would. */
	static Activity tab(Activity tabs, String tag) throws Exception {
		TabHost host = ((TabActivity) tabs).getTabHost();
		assertEquals(tag, host.getCurrentTabTag());
		return launch(shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent()).get();
	}

	@Test
	public void applyThenMoveTheApplication() throws Exception {
		Activity in = open("zhoujiu", R.id.btnsqrt).get();
		ListView l = loaded(in, R.id.unioninlist);
		assertEquals("谜苑雅集（群主：西窗剪烛）", row(l, 1, R.id.unlistin_name));
		assertEquals("春城中学谜社（学校）", row(l, 2, R.id.unlistin_name));
		tap(l, 1, R.id.unlistin_score);
		waitFor(() -> "申请成功".equals(dialogTitle()));
		JSONObject ap = application("6");
		assertEquals("8 2 0", ap.getString("UID") + " " + ap.getString("UNID") + " " + ap.getString("STATUS"));
		ShadowAlertDialog.reset();
		tap(l, 3, R.id.unlistin_score);
		waitFor(() -> "您已申请加入谜苑雅集，是否更改申请！".equals(dialogTitle()));
		confirm();
		waitFor(() -> "申请成功".equals(dialogTitle()));
		assertEquals("4", ap.getString("UNID"));
		assertEquals(6, server.table("applications").length());
	}

	@Test
	public void applyingToOwnUnionFails() throws Exception {
		Activity in = open("zhangsan", R.id.btnsqrt).get();
		tap(loaded(in, R.id.unioninlist), 0, R.id.unlistin_score);
		waitFor(() -> "申请失败".equals(dialogTitle()));
		assertEquals(5, server.table("applications").length());
	}

	@Test
	public void adminAcceptsRejectsAndSetsAReviewAdmin() throws Exception {
		Activity tabs = open("zhangsan", R.id.ruhuishenqing).get();
		assertEquals("灯谜研究会", text(tabs, R.id.unname));
		ListView l = loaded(tab(tabs, "regtab1"), R.id.unlist);
		assertEquals(2, l.getCount());
		assertEquals("一叶知秋", row(l, 0, R.id.unlistname));
		tap(l, 0, R.id.btnOK);
		waitFor(() -> l.getCount() == 1);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", application("2").getString("STATUS"));
		assertEquals("1", user("11").getString("UNIONID"));
		tap(l, 0, R.id.btnNO);
		waitFor(() -> l.getCount() == 0);
		assertEquals("2", application("3").getString("STATUS"));
		assertEquals("0", user("12").getString("UNIONID"));

		Activity info = start(InfoActivity.class);
		info.findViewById(R.id.xiehuichengyuan).performClick();
		Activity members = launch(nextStarted(info)).get();
		ListView m = loaded(tab(members, "regtab2"), R.id.unlist);
		assertEquals(4, m.getCount());
		assertEquals("猜猜看", row(m, 2, R.id.unlist_name));
		assertEquals("1500", row(m, 2, R.id.unlist_score));
		tap(m, 2, R.id.setadmin);
		assertEquals("确定要设置'猜猜看'为审核管理员吗？", dialogTitle());
		confirm();
		waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("chenqi", server.table("unions").getJSONObject(0).getString("Secretary"));
	}

	@Test
	public void nonAdminTapsDoNothing() throws Exception {
		Activity tabs = open("chenqi", R.id.xiehuichengyuan).get();
		ListView m = loaded(tab(tabs, "regtab2"), R.id.unlist);
		assertEquals(View.GONE, m.getAdapter().getView(0, null, m).findViewById(R.id.setadmin).getVisibility());
		((TabActivity) tabs).getTabHost().setCurrentTabByTag("regtab1");
		UnionlistActivity apps = (UnionlistActivity) tab(tabs, "regtab1");
		ListView l = loaded(apps, R.id.unlist);
		tap(l, 0, R.id.btnOK);
		tap(l, 1, R.id.btnNO);
		assertFalse(apps.mydialog.isShowing());
		assertEquals("0", application("2").getString("STATUS"));
		assertEquals("0", application("3").getString("STATUS"));
	}

	@Test
	public void registeredTeamAppearsAmongUnions() throws Exception {
		Activity reg = open("zhoujiu", R.id.btntdzc).get();
		int[] ids = { R.id.edtname2, R.id.edthz, R.id.edtmsz, R.id.edtcjr, R.id.edtphone, R.id.edtcity2 };
		String[] vals = { "灯谜研究会", "新来的", "小周", "周先生", "13800000000", "杭州" };
		for (int i = 0; i < ids.length; i++) {
			((TextView) reg.findViewById(ids[i])).setText(vals[i]);
		}
		reg.findViewById(R.id.btnreg2).performClick();
		waitFor(() -> "注册失败".equals(dialogTitle()));
		((TextView) reg.findViewById(R.id.edtname2)).setText("西湖谜社");
		reg.findViewById(R.id.btnreg2).performClick();
		waitFor(() -> "注册成功".equals(dialogTitle()));
		confirm();
		waitFor(reg::isFinishing);
		Activity in = start(UnioninlistActivity.class);
		ListView l = loaded(in, R.id.unioninlist);
		assertEquals(5, l.getCount());
		assertEquals("西湖谜社（群主：新来的）", row(l, 4, R.id.unlistin_name));
		assertEquals("8", server.table("unions").getJSONObject(4).getString("UID"));
	}
}
