/*
 * Exercises logging in from the launcher's gdbz tab and recovering a password. loginTab starts
 * MainActivity with nobody saved, waits until challenge 2 is loaded and the start-up dialog is up,
 * clears that dialog, and returns the tab. logIn types the name and password and presses the
 * button. Results are read back from MainActivity's static login fields, the userInfo preferences
 * and the server's loginlogs table.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends StandInTest {

	/** The gdbz tab of a launcher that started with nobody saved. */
	private static RegisterActivity loginTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both conditions must hold before the reset; otherwise a late start-up dialog would be
		// mistaken for a login result.
		waitFor(() -> "2".equals(MainActivity.loginchallid) && dialogTitle() != null);
		ShadowAlertDialog.reset();
		return tab(main, "gdbz", RegisterActivity.class);
	}

	private static void logIn(RegisterActivity r, String user, String pwd) {
		type(r, R.id.username, user, R.id.password, pwd);
		r.findViewById(R.id.button).performClick();
	}

	@Test
	public void rightNameAndPasswordLogInAreSavedAndShowTheInfoTab() throws Exception {
		RegisterActivity r = loginTab();
		logIn(r, "zhangsan", "123456");
		// The main tab host switching to info marks the end of the asynchronous login.
		waitFor(() -> "info".equals(MainActivity.tabHostmain.getCurrentTabTag()));
		assertEquals("1", MainActivity.loginstatus);
		assertEquals("1", MainActivity.loginuid);
		assertEquals("zhangsan", MainActivity.loginname);
		assertEquals("谜海行舟", MainActivity.loginpubname);
		assertEquals("12680", MainActivity.loginINTEGRALNUMBER);
		assertEquals("12", MainActivity.loginTIGERNUMBER);
		assertEquals("u1.png", MainActivity.loginUSERICONURL);
		assertEquals("zhangsan@example.com", MainActivity.loginemail);
		assertEquals("1", MainActivity.loginuuid);
		assertEquals("灯谜研究会", MainActivity.loginUNIONNAME);
		// zhangsan runs the union, so loginmain is 1.
		assertEquals("1", MainActivity.loginmain);
		SharedPreferences saved = r.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		assertEquals("zhangsan", saved.getString("USER_NAME", ""));
		assertEquals("123456", saved.getString("PASSWORD", ""));
		assertEquals("1", row("loginlogs", 1).getString("UID"));
	}

	@Test
	public void theSecretaryRunsTheUnionAndAPlainMemberDoesNot() {
		RegisterActivity r = loginTab();
		logIn(r, "lisi", "123456");
		waitFor(() -> "lisi".equals(MainActivity.loginname));
		// lisi, the secretary, also gets loginmain 1.
		assertEquals("1", MainActivity.loginmain);
		// The same tab is reused and the static fields are overwritten, so each wait keys on the
		// new name.
		logIn(r, "chenqi", "123456");
		waitFor(() -> "chenqi".equals(MainActivity.loginname));
		assertEquals("1", MainActivity.loginuuid);
		// chenqi is in the same union 1 but gets 0 as a plain member.
		assertEquals("0", MainActivity.loginmain);
	}

	@Test
	public void wrongPasswordShowsTheDialogAndStaysLoggedOut() {
		RegisterActivity r = loginTab();
		logIn(r, "zhangsan", "654321");
		waitFor(() -> dialogTitle() != null);
		assertEquals("用户名或密码错误", dialogTitle());
		assertEquals("0", MainActivity.loginstatus);
		assertEquals("sy", MainActivity.tabHostmain.getCurrentTabTag());
		// Nothing was saved, so the null default comes back.
		assertNull(r.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("USER_NAME", null));
	}

	@Test
	public void forgottenPasswordMailsOnlyTheUsersOwnAddress() {
		RegisterActivity r = start(RegisterActivity.class);
		r.findViewById(R.id.forget).performClick();
		PwdgetActivity p = go(r, PwdgetActivity.class);
		type(p, R.id.forgetname, "zhangsan", R.id.forgetfmail, "zhangsan@example.com");
		p.findViewById(R.id.forgetbtn).performClick();
		waitFor(() -> dialogTitle() != null);
		assertEquals("邮件发送成功", dialogTitle());
		assertEquals(1, server.table("mails").length());
		ShadowAlertDialog.reset();
		// Only the address changes: zhangsan paired with lisi's address fails, and the mails table
		// stays at one row.
		type(p, R.id.forgetfmail, "lisi@example.com");
		p.findViewById(R.id.forgetbtn).performClick();
		waitFor(() -> dialogTitle() != null);
		assertEquals("邮件已发送失败", dialogTitle());
		assertEquals(1, server.table("mails").length());
	}
}
