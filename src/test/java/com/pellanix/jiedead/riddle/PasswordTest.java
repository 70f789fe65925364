package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PasswordTest extends StandInTest {

	/** Fills old, new, new again and e-mail in, sends, and gives the answer's title. */
	private static String change(PwdupActivity p, String... fields) {
		int[] ids = { R.id.pwdold, R.id.pwdnew, R.id.pwdnewagain, R.id.pwdemail };
		for (int i = 0; i < ids.length; i++) {
			((EditText) p.findViewById(ids[i])).setText(fields[i]);
		}
		ShadowAlertDialog.reset();
		p.findViewById(R.id.pwdbtn).performClick();
		waitFor(() -> dialogTitle() != null);
		return dialogTitle();
	}

	private static String password() throws Exception {
		return server.table("users").getJSONObject(0).getString("PASSWORD");
	}

	@Test
	public void theRightOldPasswordChangesIt() throws Exception {
		startLoggedIn("zhangsan", "123456");
		PwdupActivity p = start(PwdupActivity.class);
		assertEquals("zhangsan@example.com", ((EditText) p.findViewById(R.id.pwdemail)).getText().toString());
		assertEquals("密码修改成功", change(p, "123456", "abc123", "abc123", "zhangsan@example.com"));
		assertTrue(p.isFinishing());
		assertEquals("abc123", password());
	}

	@Test
	public void aWrongOldPasswordOrBadInputChangesNothing() throws Exception {
		startLoggedIn("zhangsan", "123456");
		PwdupActivity p = start(PwdupActivity.class);
		assertEquals("密码修改失败，请与管理员联系", change(p, "654321", "abc123", "abc123", "zhangsan@example.com"));
		assertEquals("邮箱格式不合法", change(p, "123456", "abc123", "abc123", "zhangsan@"));
		assertEquals("请输入完整信息", change(p, "123456", "", "", "zhangsan@example.com"));
		assertEquals("2次密码输入不一致", change(p, "123456", "abc123", "abc124", "zhangsan@example.com"));
		assertEquals("123456", password());
	}
}
