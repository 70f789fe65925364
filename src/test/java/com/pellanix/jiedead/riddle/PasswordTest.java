/*
 * Checks changing zhangsan's password on PwdupActivity. change returns the reply's title after
 * clearing earlier dialogs, and password reads user 1's stored password so each test can confirm
 * whether the server changed it.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PasswordTest extends StandInTest {

	/** Fills old, new, new again and e-mail in, sends, and gives the answer's title. */
	private static String change(PwdupActivity p, String... fields) {
		type(p, R.id.pwdold, fields[0], R.id.pwdnew, fields[1], R.id.pwdnewagain, fields[2], R.id.pwdemail, fields[3]);
		ShadowAlertDialog.reset();
		p.findViewById(R.id.pwdbtn).performClick();
		waitFor(() -> dialogTitle() != null);
		return dialogTitle();
	}

	private static String password() throws Exception {
		return row("users", 1).getString("PASSWORD");
	}

	@Test
	public void theRightOldPasswordChangesIt() throws Exception {
		startLoggedIn("zhangsan", "123456");
		PwdupActivity p = start(PwdupActivity.class);
		assertEquals("zhangsan@example.com", text(p, R.id.pwdemail));
		assertEquals("密码修改成功", change(p, "123456", "abc123", "abc123", "zhangsan@example.com"));
		// Confirming the success dialog closes the screen.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
		assertEquals("abc123", password());
	}

	@Test
	public void aWrongOldPasswordOrBadInputChangesNothing() throws Exception {
		startLoggedIn("zhangsan", "123456");
		PwdupActivity p = start(PwdupActivity.class);
		// In order: a wrong old password, a malformed e-mail, an empty new password and mismatched
		// repeats. None of them alter the stored 123456.
		assertEquals("密码修改失败，请与管理员联系", change(p, "654321", "abc123", "abc123", "zhangsan@example.com"));
		assertEquals("邮箱格式不合法", change(p, "123456", "abc123", "abc123", "zhangsan@"));
		assertEquals("请输入完整信息", change(p, "123456", "", "", "zhangsan@example.com"));
		assertEquals("2次密码输入不一致", change(p, "123456", "abc123", "abc124", "zhangsan@example.com"));
		assertEquals("123456", password());
	}
}
