/*
 * Drives the launcher's profile tab against the in-process RiddleServer. Each test logs a seed
 * user in, builds InfoActivity from the intent held by the launcher's "info" tab spec, and waits
 * for the loading dialog to close. It then checks the texts, the avatar size, which union buttons
 * show, and which screens the buttons start. The main and infoTab fields are set by profile and
 * read later by tests that need the launcher to finish, or that pause and resume the tab so it
 * reloads, so profile must run first in each test. The upload and feedback tests check the
 * server's tables directly.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends StandInTest {
	/**
	 * Launcher from the latest profile call; the logout and back-press tests read its tab host and
	 * finishing state.
	 */
	private MainActivity main;
	/**
	 * Kept as a controller rather than the bare activity so a test can pause and resume the tab to
	 * make it fetch the profile again.
	 */
	private ActivityController<InfoActivity> infoTab;

	/** The info tab of the launcher logged in as user, once its avatar has come. */
	private InfoActivity profile(String user) {
		// startLoggedIn has already dismissed and reset the update offer, so later dialogTitle
		// checks see only this screen's dialogs.
		main = startLoggedIn(user, "123456");
		// Uses the intent of the launcher's own tab spec, so whatever the launcher puts on the
		// info tab reaches the activity.
		infoTab = Robolectric.buildActivity(InfoActivity.class,
				shadowOf(shadowOf(main.getTabHost()).getSpecByTag("info")).getContentAsIntent()).setup();
		// mydialog shows while the profile loads; its closing marks that the answer came and the
		// views were filled.
		waitFor(() -> !infoTab.get().mydialog.isShowing());
		return infoTab.get();
	}

	private static Bitmap avatar(Activity a, int id) {
		// The casts require the view to hold a BitmapDrawable; any other drawable throws and fails
		// the test.
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	private static int shown(InfoActivity info, int id) {
		return info.findViewById(id).getVisibility();
	}

	@Test
	public void profileShowsTheLoginItsAvatarAndTheAdminButtons() {
		InfoActivity info = profile("zhangsan");
		assertEquals("谜海行舟", text(info, R.id.btnuse));
		assertEquals("积分：12680", text(info, R.id.perjifen));
		assertEquals("老虎：12", text(info, R.id.pertiger));
		// 64 is the width of the avatar this user already has on the server, which the upload
		// tests tell apart from their 20-wide picture.
		assertEquals(64, avatar(info, R.id.imgtxper).getWidth());
		assertEquals(View.VISIBLE, shown(info, R.id.xiehuichengyuan));
		assertEquals(View.VISIBLE, shown(info, R.id.ruhuishenqing));
		assertEquals(View.VISIBLE, shown(info, R.id.btnsheleitaisai));
	}

	@Test
	public void unionButtonsShowOnlyForMembersAndAdmins() {
		// Calling profile twice replaces main and infoTab; this user sees none of the union
		// buttons, the second user only the member list.
		InfoActivity info = profile("zhoujiu");
		assertEquals(View.GONE, shown(info, R.id.xiehuichengyuan));
		assertEquals(View.GONE, shown(info, R.id.ruhuishenqing));
		assertEquals(View.GONE, shown(info, R.id.btnsheleitaisai));
		info = profile("chenqi");
		assertEquals(View.VISIBLE, shown(info, R.id.xiehuichengyuan));
		assertEquals(View.GONE, shown(info, R.id.ruhuishenqing));
		assertEquals(View.GONE, shown(info, R.id.btnsheleitaisai));
	}

	@Test
	public void eachButtonOpensItsScreen() {
		InfoActivity info = profile("zhangsan");
		// ids and screens are parallel arrays: clicking the i-th button must start the i-th
		// screen, so a new button needs an entry at the same index in both.
		int[] ids = { R.id.btnsqrt, R.id.btntdzc, R.id.btncbmh, R.id.btncmjl, R.id.xiehuichengyuan, R.id.ruhuishenqing,
				R.id.imgtxper, R.id.pwdchange, R.id.btnyijianfanhui, R.id.btnabout, R.id.btnhelp, R.id.btnpaim,
				R.id.btnchuangzuo, R.id.btnduihuanlaohu };
		Class<?>[] screens = { UnioninlistActivity.class, RegisterassActivity.class, MysterylistActivity.class,
				CmjllistActivity.class, UniontabActivity.class, UniontabActivity.class, HeadActivity.class,
				PwdupActivity.class, FeedbackActivity.class, AboutActivity.class, HelpinfoActivity.class,
				JfphActivity.class, MycreatetabActivity.class, DhjlgridActivity.class };
		for (int i = 0; i < ids.length; i++) {
			info.findViewById(ids[i]).performClick();
			// nextStarted removes the intent from the queue, so each round sees only what its own
			// click started; no screen is actually launched.
			Intent started = nextStarted(info);
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (screens[i] == UniontabActivity.class) {
				// Both union buttons open UniontabActivity and differ only in the tab extra: "2"
				// for the member list, "1" for the applications.
				assertEquals(ids[i] == R.id.xiehuichengyuan ? "2" : "1", started.getStringExtra("tab"));
			}
		}
	}

	@Test
	public void logoutResetsTheLoginAndShowsTheLoginTab() {
		InfoActivity info = profile("zhangsan");
		info.findViewById(R.id.btnexit).performClick();
		// Exit asks first; nothing is reset until the positive button is pressed.
		assertEquals("确定要退出帐号吗？", dialogTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		// Logout puts the static login fields back to the values pointAtStandIn sets before each
		// test, and switches the launcher to its gdbz tab.
		assertEquals("0", MainActivity.loginstatus);
		assertEquals("", MainActivity.loginuid);
		assertEquals("0", MainActivity.loginuuid);
		assertEquals("0", MainActivity.loginmain);
		assertEquals("gdbz", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void twoBackPressesEndTheApp() {
		InfoActivity info = profile("zhangsan");
		// The first press only shows a toast and keeps the tab open; the second finishes both the
		// tab and the launcher.
		info.onBackPressed();
		assertEquals("再按一次退出程序 ", ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());
		info.onBackPressed();
		assertTrue(info.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aPickedPictureIsUploadedAndTheProfileShowsIt() throws Exception {
		InfoActivity info = profile("zhangsan");
		info.findViewById(R.id.imgtxper).performClick();
		HeadActivity head = go(info, HeadActivity.class);
		head.findViewById(R.id.headpic).performClick();
		Intent pick = nextStarted(head);
		// The picker is asked for any image type.
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// 20 pixels wide so the width checks can tell the new picture from the 64-wide one the
		// user had.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		// true answers as the gallery does, with a file path in the DATA column.
		pick(head, pick, png.toByteArray(), true);
		assertEquals(20, avatar(head, R.id.imghead2).getWidth());
		head.findViewById(R.id.headup).performClick();
		waitFor(() -> dialogTitle() != null);
		assertEquals("上传成功", dialogTitle());
		// The new file name is stored in user 1's row; this path case keeps .png, while the
		// documents-picker case below gets .jpg.
		assertEquals("head1_1.png", row("users", 1).getString("USERICONURL"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(head.isFinishing());
		// Pause and resume make the tab fetch the profile again, so the 20-wide avatar must now
		// come from the server.
		infoTab.pause().resume();
		waitFor(() -> !info.mydialog.isShowing());
		assertEquals(20, avatar(info, R.id.imgtxper).getWidth());
	}

	@Test
	public void aPictureFromTheDocumentsPickerIsUploadedToo() throws Exception {
		profile("zhangsan").findViewById(R.id.imgtxper).performClick();
		HeadActivity head = go(infoTab.get(), HeadActivity.class);
		head.findViewById(R.id.headpic).performClick();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		// false answers with DATA null, so the picture can only be read through the content URI's
		// input stream.
		pick(head, nextStarted(head), png.toByteArray(), false);
		click(head, R.id.headup, "上传成功");
		assertEquals("head1_1.jpg", row("users", 1).getString("USERICONURL"));
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() {
		// Needs no log-in and no server call.
		AboutActivity about = start(AboutActivity.class);
		assertEquals("关于", text(about, R.id.txttitle));
		assertEquals("猜灯谜\n版本：1.0", text(about, R.id.itemcon));
	}

	@Test
	public void feedbackIsStoredAndEmptyTextIsRefused() throws Exception {
		startLoggedIn("zhangsan", "123456");
		FeedbackActivity feedback = start(FeedbackActivity.class);
		// Row count before submitting: the new row is read at this index, and the count later
		// shows the empty text added nothing.
		int rows = server.table("consultations").length();
		type(feedback, R.id.feededt, "字太小了");
		feedback.findViewById(R.id.feedbtn).performClick();
		waitFor(() -> dialogTitle() != null);
		assertEquals("提交成功", dialogTitle());
		JSONObject row = server.table("consultations").getJSONObject(rows);
		// The row keeps the text, TAG 0 and the UID of user 1.
		assertEquals("字太小了 0 1", row.getString("DESCRIPTION") + " " + row.getString("TAG") + " " + row.getString("UID"));
		// Forgets the success dialog so the next waitFor cannot stop on it.
		ShadowAlertDialog.reset();
		type(feedback, R.id.feededt, "");
		feedback.findViewById(R.id.feedbtn).performClick();
		waitFor(() -> dialogTitle() != null);
		assertEquals("请输入意见内容", dialogTitle());
		assertEquals(rows + 1, server.table("consultations").length());
	}
}
