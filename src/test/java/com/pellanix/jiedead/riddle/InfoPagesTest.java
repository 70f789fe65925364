/*
 * Covers the pages the profile opens. Most tests log a user in, click a profile button through
 * open, follow the started screen, and wait for text that loads asynchronously before asserting.
 * Exchange results are checked in three places at once: the screen, MainActivity's static login
 * fields and the server's users row.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Help, points and rank, tigers and riddle records: the pages the profile opens. */
public class InfoPagesTest extends StandInTest {

	@Test
	public void helpListsArticlesAndOpensOne() throws Exception {
		Activity help = open("zhangsan", R.id.btnhelp, HelpinfoActivity.class);
		ListView l = list(help, R.id.dmgslist);
		assertEquals("使用帮助", text(help, R.id.txtdmgs));
		assertEquals(3, l.getCount());
		assertEquals("积分与称号", cell(l, 2, R.id.listtitle));
		// Clicking through the shadow runs the item listener, which queues an activity. The wait
		// lets that activity arrive before go follows it.
		shadowOf(l).performItemClick(2);
		waitFor(() -> shadowOf(help).peekNextStartedActivity() != null);
		Activity con = go(help, DmgsconActivity.class);
		waitFor(() -> text(con, R.id.itemcon).startsWith("积分不足1000为谜友"));
		assertEquals("积分与称号", text(con, R.id.txttitle));
	}

	@Test
	public void pointsShowRankAndTitle() throws Exception {
		Activity p = open("lisi", R.id.btnpaim, JfphActivity.class);
		waitFor(() -> text(p, R.id.btnpaiming).equals("本坛排名：2位"));
		assertEquals("灯下听雨", text(p, R.id.btnusejifeng));
		assertEquals("您当前积分：8450分", text(p, R.id.btnjifeng));
		assertEquals("荣誉称号：高级谜师", text(p, R.id.btnchenghao));
	}

	@Test
	public void titleFollowsPointsBands() {
		// loginuid is fixed to user 8, so every pass waits for rank 12 before reading the title.
		MainActivity.loginuid = "8";
		// Pairs of points and expected title are read two at a time, with both edges of each band.
		// For example, 999 gives 谜友 and 1000 gives 初级谜手, while 4999 and 9999 keep their band's top
		// title.
		String[] bands = { "999", "谜友", "1000", "初级谜手", "2999", "中级谜手", "3000", "高级谜手", "4999", "高级谜手",
				"5000", "特级谜手", "6000", "初级谜师", "7999", "中级谜师", "8000", "高级谜师", "9999", "高级谜师", "10000", "特级谜师" };
		for (int b = 0; b < bands.length; b += 2) {
			MainActivity.loginINTEGRALNUMBER = bands[b];
			Activity p = start(JfphActivity.class);
			waitFor(() -> text(p, R.id.btnpaiming).equals("本坛排名：12位"));
			// The points string is the assertion message, so a failure names the band that broke.
			assertEquals(bands[b], "荣誉称号：" + bands[b + 1], text(p, R.id.btnchenghao));
		}
	}

	@Test
	public void exchangePointsForTigers() throws Exception {
		login("zhangsan");
		Activity info = start(InfoActivity.class);
		info.findViewById(R.id.btnduihuanlaohu).performClick();
		Intent it = nextStarted(info);
		assertEquals(DhjlgridActivity.class.getName(), it.getComponent().getClassName());
		// The activity is built from the captured intent so the controller can later run it
		// through pause and back to resume.
		ActivityController<DhjlgridActivity> c = Robolectric.buildActivity(DhjlgridActivity.class, it).setup();
		ListView l = list(c.get(), R.id.dhjlgrid);
		assertEquals(2, l.getCount());
		c.get().findViewById(R.id.dhjlbtn).performClick();
		Activity ex = go(c.get(), ScoretotiggerActivity.class);
		assertEquals("12680", text(ex, R.id.scorenum));
		assertEquals("12", text(ex, R.id.tiggernum));
		type(ex, R.id.numberinput, "3");
		click(ex, R.id.duihuanbtn, "兑换成功");
		// Exchanging 3 tigers costs 300 points: 12680 becomes 12380 and 12 tigers become 15.
		assertEquals("12380", text(ex, R.id.scorenum));
		assertEquals("15", text(ex, R.id.tiggernum));
		assertEquals("12380", MainActivity.loginINTEGRALNUMBER);
		assertEquals("15", MainActivity.loginTIGERNUMBER);
		assertEquals("12380", row("users", 1).getString("INTEGRALNUMBER"));
		Object old = l.getAdapter();
		// A new adapter appearing after the cycle back to resume proves the list reloaded and now
		// includes the new exchange row.
		c.pause().stop().restart().start().resume();
		waitFor(() -> l.getAdapter() != old);
		assertEquals(3, l.getCount());
		assertEquals("300", cell(l, 2, R.id.INTEGRALNUMBER));
		assertEquals("3", cell(l, 2, R.id.TIGERNUMBER));
	}

	@Test
	public void exchangeRefusedWithTooFewPointsOrNoNumber() throws Exception {
		startLoggedIn("xiaoming", "123456");
		Activity ex = start(ScoretotiggerActivity.class);
		type(ex, R.id.numberinput, "5");
		// At 100 points a tiger, 5 tigers need 500, which is more than the 460 held.
		click(ex, R.id.duihuanbtn, "积分不足，无法兑换");
		type(ex, R.id.numberinput, "");
		// An empty count brings up the network-error dialog rather than a validation message.
		click(ex, R.id.duihuanbtn, "网络异常，请联系管理员");
		assertEquals("460", text(ex, R.id.scorenum));
		assertEquals("460", MainActivity.loginINTEGRALNUMBER);
		assertEquals("460", row("users", 5).getString("INTEGRALNUMBER"));
		// converts still holds 3 rows, so neither refused attempt wrote an exchange record.
		assertEquals(3, server.table("converts").length());
	}

	@Test
	public void riddleRecordsListTheUsersRightAnswers() throws Exception {
		Activity rec = open("zhangsan", R.id.btncmjl, CmjllistActivity.class);
		ListView l = list(rec, R.id.yhmplistlist);
		assertEquals("猜中谜语", text(rec, R.id.yhmplisttitle));
		assertEquals(5, l.getCount());
		assertEquals("谜面：一口咬掉牛尾巴", cell(l, 0, R.id.jmpxlistmm));
		assertEquals("谜底：告", cell(l, 0, R.id.jmpxlistmd));
		assertEquals("谜格：--", cell(l, 0, R.id.jmpxlistmg));
	}
}
