/*
 * Drives TtxyActivity through its public fields and buttons. guess opens a category and waits for
 * its first riddle. confirm types an answer and returns the title of the dialog that follows.
 * lastAnswer sums up the newest answers row as {UID,RID,KIND,RES}, and top reads a ranking screen
 * into one line. Time limits are tested by advancing the main looper's clock with idle, so two
 * minutes pass instantly.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** 在线猜谜: the categories (MyflinfoActivity) and guessing in each of them (TtxyActivity, Kc/Lc/XstopActivity). */
public class GuessingTest extends StandInTest {

	@Test
	public void listsCategoriesInTwoColumnsWithCountBadges() throws Exception {
		// A category with no riddles appears with no badge, as the last left-column entry below.
		server.table("categories").put(new JSONObject("{ID:'7',CLANAME:'灯谜新编',PNAME:'在线猜谜'}"));
		startLoggedIn("zhangsan", "123456");
		MyflinfoActivity fl = openCategories();
		// Each entry is the category name plus its visible badge count. The right and left lists
		// together show every category.
		assertEquals("[入门练猜 7, 每日快猜 4, 限时连猜 3, 学生专猜 3]", rows(fl.listR));
		assertEquals("[成语谜苑 3, 谜友原创 3, 灯谜新编]", rows(fl.listL));
		Intent go = click(fl.listL, 0);
		assertEquals(TtxyActivity.class.getName(), go.getComponent().getClassName());
		assertEquals("成语谜苑", go.getStringExtra("fenlei"));
		// The intent carries both the category name and its id as strings.
		assertEquals("5", go.getStringExtra("cid"));
	}

	@Test
	public void studentGuessingOpensOnlyForAStudent() throws Exception {
		startLoggedIn("xiaoming", "123456");
		assertEquals("学生专猜", click(openCategories().listL, 0).getStringExtra("fenlei"));
		startLoggedIn("zhangsan", "123456");
		// For a non-student nothing opens, so click returns null once the refusal dialog shows.
		assertNull(click(openCategories().listL, 0));
		assertEquals("本栏目当学校进行团队注册，学生加入团队后才能参与本活动！", dialogTitle());
	}

	@Test
	public void practiceShowsTheAnswerAndTheMethodArticle() {
		startLoggedIn("zhangsan", "123456");
		TtxyActivity t = guess("1", "入门练猜", "一口咬掉牛尾巴");
		assertEquals("此谜猜法：增损法", t.txtmycf.getText().toString());
		assertEquals("当前成绩排名超过本坛11谜友", t.ttxybot.getText().toString());
		// This user has already answered this riddle on the server, so the answer is refused.
		assertEquals("这题您已经答过了！", confirm(t, "告"));
		t.txtmycf.performClick();
		DmgsconActivity article = go(t, DmgsconActivity.class);
		waitFor(() -> article.itemcon.getText().toString().startsWith("增损法：在某个字上增加或去掉一部分"));
		next(t, "千里相逢");
		// btnts asks before revealing. Confirming shows the right answer, and confirming again
		// moves to the next riddle.
		assertEquals("您确定要直接查看答案吗？", after(t.findViewById(R.id.btnts)::performClick));
		assertEquals("正确答案：重", after(() -> press(AlertDialog.BUTTON_POSITIVE)));
		press(AlertDialog.BUTTON_POSITIVE);
		shows(t, "半青半紫");
		// Revealing stores the riddle with RES 2. Elsewhere in these tests a wrong answer stores
		// 0, a right one 1, and a timed-out run 99.
		assertEquals("{1,2,pt,2}", lastAnswer());
	}

	@Test
	public void answersAreCheckedRecordedAndScored() throws Exception {
		startLoggedIn("wangwu", "123456");
		TtxyActivity t = guess("5", "成语谜苑", "双胞胎");
		assertEquals("当前成绩排名超过本坛7谜友", t.ttxybot.getText().toString());
		int stored = server.table("answers").length();
		assertEquals("请输入答案", confirm(t, ""));
		// An empty answer is refused on the device, so the table size is unchanged.
		assertEquals(stored, server.table("answers").length());
		assertEquals("可惜差一点，加油！", confirm(t, "一模两样"));
		assertEquals("{3,18,pt,0}", lastAnswer());
		// Closing the wrong-answer dialog stays on the same riddle, so the next answer is again
		// stored for RID 18.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("恭喜你，答对了！+2", confirm(t, "一模一样"));
		assertEquals("{3,18,pt,1}", lastAnswer());
		// A right answer adds 2 both in the cache and in the stored users row: 5320 → 5322.
		assertEquals("5322", MainActivity.loginINTEGRALNUMBER);
		assertEquals("5322", row("users", 3).getString("INTEGRALNUMBER"));
		// A fresh screen for the same category starts on the same riddle and refuses it as already
		// answered.
		assertEquals("这题您已经答过了！", confirm(guess("5", "成语谜苑", "双胞胎"), "一模一样"));
	}

	@Test
	public void studentGuessingRunsToTheEndAndRanks() {
		startLoggedIn("xiaoming", "123456");
		TtxyActivity t = guess("4", "学生专猜", "王先生，白小姐，坐在石头上");
		assertEquals("这题您已经答过了！", confirm(t, "碧"));
		next(t, "一点一横长，口字在中央，大口不封口，小口里面藏");
		assertEquals("这题您已经答过了！", confirm(t, "高"));
		next(t, "一字十三点，难倒许多人");
		assertEquals("恭喜你，答对了！+2", confirm(t, "汁"));
		assertEquals("{5,17,xs,1}", lastAnswer());
		assertEquals("462", MainActivity.loginINTEGRALNUMBER);
		// The negative button asks for another riddle, and the student category has none left.
		assertEquals("没有谜语了！", after(() -> press(AlertDialog.BUTTON_NEGATIVE)));
		// The line starts with the user's name, count and place, followed by each row and its
		// badge resource, bt1 for first place.
		assertEquals("小明同学 3 条 第 1 位, 小明同学 3 条 bt1, 园丁老赵 1 条 bt2", top(t, XstopActivity.class));
	}

	@Test
	public void dailyQuickGivesTwoMinutesAndASwipeSkips() throws Exception {
		// Ten users, uid 3 to 12, each get one right quick answer, so the quick ranking has enough
		// rows to reach the bt10 badge checked below.
		for (int uid = 3; uid <= 12; uid++)
			server.table("answers").put(new JSONObject("{ID:'9" + uid + "',UID:'" + uid + "',RID:'8',KIND:'kc',RES:'1',GT:'0',UNID:'0',CHALLID:'0',ANS:'',DATE:'2020-01-01'}"));
		startLoggedIn("zhangsan", "123456");
		TtxyActivity t = guess("2", "每日快猜", "一边绿，一边红，一边喜雨，一边喜风");
		// Nothing shows at 119 s of looper time and the time-up dialog comes at the 120th second,
		// so the limit is 120 s.
		idle(119);
		assertNull(dialogTitle());
		assertEquals("对不起，猜谜时间已到！", after(() -> idle(1)));
		assertEquals("时间到", t.txttime.getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		shows(t, "两个月亮并排走");
		// Timing out stores the riddle as wrong (RES 0), and confirming moves on.
		assertEquals("{1,9,kc,0}", lastAnswer());
		// The leftward swipe skips the riddle and also stores it as wrong.
		swipe(t);
		shows(t, "上不在上，下不在下，不可在上，且宜在下");
		assertEquals("{1,10,kc,0}", lastAnswer());
		assertEquals("恭喜你，答对了！+2", confirm(t, "一"));
		assertEquals("{1,11,kc,1}", lastAnswer());
		assertEquals("没有谜语了，请明天再来", after(() -> press(AlertDialog.BUTTON_NEGATIVE)));
		String top = top(t, KctopActivity.class);
		assertTrue(top, top.startsWith("谜海行舟 2 条 第 1 位, 谜海行舟 2 条 bt1, 灯下听雨 2 条 bt2, 西窗剪烛 1 条 bt3,"));
		assertTrue(top, top.contains(" bt9, 江南谜客 1 条 bt10, "));
	}

	@Test
	public void leavingBeforeTheFirstRiddleHasLoadedSavesNothing() throws Exception {
		startLoggedIn("zhangsan", "123456");
		int stored = server.table("answers").length();
		// Nothing ever accepts on this socket, so requests connect but never get a reply, and the
		// first riddle is still loading when the screen is left.
		try (ServerSocket silent = new ServerSocket(0)) {
			MainActivity.mainurl = "127.0.0.1:" + silent.getLocalPort();
			Intent i = new Intent(RuntimeEnvironment.getApplication(), TtxyActivity.class).putExtra("fenlei", "每日快猜");
			Robolectric.buildActivity(TtxyActivity.class, i).setup().pause().stop();
		}
		// Leaving before any riddle is shown stores no answer row.
		assertEquals(stored, server.table("answers").length());
	}

	@Test
	public void anAnswerThatCannotBeSentIsToldAndScoresNothing() throws Exception {
		startLoggedIn("wangwu", "123456");
		TtxyActivity t = guess("5", "成语谜苑", "双胞胎");
		offline();
		assertEquals("网络异常，请联系管理员", confirm(t, "一模一样"));
		// The cached score stays at 5320 when the answer never reached the server.
		assertEquals("5320", MainActivity.loginINTEGRALNUMBER);
	}

	@Test
	public void aSwipeMovesOnAfterTheScreenWasLeft() {
		startLoggedIn("zhangsan", "123456");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TtxyActivity.class).putExtra("fenlei", "每日快猜");
		ActivityController<TtxyActivity> c = Robolectric.buildActivity(TtxyActivity.class, i).setup();
		TtxyActivity t = c.get();
		shows(t, "一边绿，一边红，一边喜雨，一边喜风");
		c.pause().stop();
		// Waits for the load started before the pause to end, so the swipe after resuming acts on
		// a riddle that is shown.
		waitFor(() -> !t.mydialog.isShowing());
		c.restart().start().resume();
		swipe(t);
		shows(t, "两个月亮并排走");
	}

	@Test
	public void timedRunEndsWhenThePromptTimeIsUp() {
		startLoggedIn("zhangsan", "123456");
		TtxyActivity t = guess("3", "限时连猜", "一月七日");
		assertEquals("恭喜你，答对了！+2", confirm(t, "脂"));
		assertEquals("{1,0,lc,1}", lastAnswer());
		assertEquals("谜海行舟 3 条 第 1 位, 谜海行舟 3 条 bt1, 西窗剪烛 1 条 bt2", top(t, LctopActivity.class));
		// The negative button continues the same timed run with the next riddle.
		press(AlertDialog.BUTTON_NEGATIVE);
		shows(t, "田字露脚不露头");
		assertEquals("请输入答案", confirm(t, ""));
		// Clears the refused-answer dialog, so the null check after 59 s sees only dialogs raised
		// by the timer.
		ShadowAlertDialog.reset();
		// 59 s pass quietly and the 60th second brings the time-up dialog, so this run's limit is
		// 60 s.
		idle(59);
		assertNull(dialogTitle());
		assertEquals("对不起，猜谜时间已到！", after(() -> idle(1)));
		// Time-up stores the current riddle with RES 99, and confirming it closes the screen.
		assertEquals("{1,13,lc,99}", lastAnswer());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(t.isFinishing());
	}

	/**
	 * Three events at y 300, moving x from 300 to 200 to 100 over 20 ms, are fed straight to
	 * onTouchEvent without any view dispatch.
	 */
	private static void swipe(TtxyActivity t) {
		long now = SystemClock.uptimeMillis();
		int[] swipe = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++)
			t.onTouchEvent(MotionEvent.obtain(now, now + 10 * i, swipe[i], 300 - 100 * i, 300, 0));
	}

	private static TtxyActivity guess(String cid, String fenlei, String riddle) {
		TtxyActivity t = start(TtxyActivity.class, "cid", cid, "fenlei", fenlei);
		shows(t, riddle);
		return t;
	}

	private static void shows(TtxyActivity t, String riddle) {
		waitFor(() -> riddle.equals(t.ttyxmm.getText().toString()));
	}

	/**
	 * The same button submits or moves on. The label check makes sure it is in the move-on state
	 * before clicking.
	 */
	private static void next(TtxyActivity t, String riddle) {
		Button b = t.findViewById(R.id.btntj);
		assertEquals("下一题", b.getText().toString());
		b.performClick();
		shows(t, riddle);
	}

	private static String confirm(TtxyActivity t, String answer) {
		t.ttxyda.setText(answer);
		return after(t.findViewById(R.id.btntj)::performClick);
	}

	/** Does it and waits for the dialog it brings; returns that dialog's title. */
	private static String after(Runnable action) {
		// The comparison is by identity with the dialog seen before the action, so a new dialog
		// with the same title as the last one still ends the wait.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return dialogTitle();
	}

	private static void idle(int seconds) {
		// Advances the main looper's clock and runs whatever falls due, so timers of many seconds
		// finish at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String lastAnswer() {
		JSONObject r = last("answers");
		// optString yields "" for a missing field instead of throwing.
		return "{" + r.optString("UID") + "," + r.optString("RID") + "," + r.optString("KIND") + "," + r.optString("RES") + "}";
	}

	/** Opens the top list c from a guessing screen: the user's line, then each row with its badge. */
	private static String top(TtxyActivity t, Class<? extends Activity> c) {
		t.findViewById(R.id.btntop10).performClick();
		Activity a = go(t, c);
		ListView l = list(a, R.id.dhlttoplist);
		StringBuilder s = new StringBuilder(text(a, R.id.selfname, R.id.selfrankw, R.id.selfmc));
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View row = row(l, i);
			ImageView xh = row.findViewById(R.id.dhlttopxh);
			// The badge name comes from the resource id Robolectric recorded for the drawable,
			// such as bt2.
			s.append(", ").append(text(row, R.id.dhlttopmc, R.id.dhlttopjf)).append(' ')
					.append(a.getResources().getResourceEntryName(shadowOf(xh.getDrawable()).getCreatedFromResId()));
		}
		return s.toString();
	}

	private static MyflinfoActivity openCategories() {
		HomeActivity home = start(HomeActivity.class);
		home.findViewById(R.id.ttxy).performClick();
		MyflinfoActivity fl = go(home, MyflinfoActivity.class);
		// rows() reads laid-out child views, so the list must have drawn its rows before they are
		// read.
		waitFor(() -> fl.listL.getChildCount() > 0);
		return fl;
	}

	private static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		// Only child views are read, so only rows that were laid out on screen are included.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			s.append(i == 0 ? "" : ", ").append(text(row, R.id.fenlei1));
			badges(row, s);
		}
		return "[" + s + "]";
	}

	private static void badges(View v, StringBuilder s) {
		// Only visible badges count, so a category with a hidden badge shows its name alone.
		if (v instanceof BadgeView && v.getVisibility() == View.VISIBLE)
			s.append(" ").append(((TextView) v).getText());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			badges(((ViewGroup) v).getChildAt(i), s);
	}

	/** Clicks a row and returns the screen it opened, or null once a dialog shows instead. */
	private static Intent click(ListView list, int pos) {
		Activity a = (Activity) list.getContext();
		// Drains earlier starts so the wait below reacts only to what this click opens.
		last(a);
		list.performItemClick(list.getChildAt(pos), pos, pos);
		// The wait ends on either outcome: a dialog title appears or an activity start is queued.
		waitFor(() -> dialogTitle() != null || shadowOf(a).peekNextStartedActivity() != null);
		return last(a);
	}

	/** The screen started last; forgets those started before. */
	private static Intent last(Activity a) {
		// nextStarted consumes one Intent per call. The loop below calls it until it returns null,
		// emptying the queue so later checks start clean.
		Intent l = nextStarted(a);
		while (nextStarted(a) != null);
		return l;
	}
}
