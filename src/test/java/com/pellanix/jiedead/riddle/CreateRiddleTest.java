/*
 * Each test logs in, opens the create tab through createTab or the creations screen through open,
 * and drives the form with inherited helpers that type text, click, and wait for a dialog title.
 * It then reads the server's riddles table to check exactly what was stored, or that nothing was.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Creating a riddle (CreateActivity) and my creations (MycreatetabActivity). */
public class CreateRiddleTest extends StandInTest {

	@Test
	public void textRiddleWithPickedMethodIsStoredAndListed() throws Exception {
		CreateActivity create = createTab("wangwu");
		// An ordinary user gets no choice dialog when the tab opens, unlike the host-union member
		// in hostUnionMemberChoosesAChallengeRiddle.
		assertNull(dialogTitle());
		create.findViewById(R.id.edtfl).performClick();
		Intent pick = nextStarted(create);
		CjmyflfoActivity methods = go(pick, CjmyflfoActivity.class);
		ListView right = methods.findViewById(R.id.myfllistR), left = list(methods, R.id.myfllistL);
		assertEquals("会意法/离合法", cell(right, 0, R.id.fenlei1) + "/" + cell(right, 1, R.id.fenlei1));
		left.performItemClick(null, 0, 0);
		waitFor(methods::isFinishing);
		// The method picker finishes with result code 101. Feeding its result Intent back into
		// CreateActivity is what sets the method that ends up stored.
		assertEquals(101, shadowOf(methods).getResultCode());
		shadowOf(create).receiveResult(pick, 101, shadowOf(methods).getResultIntent());
		type(create, R.id.edtmm, "一口咬掉牛尾巴", R.id.edtmu, "打一字", R.id.edtbzda, "告");
		click(create, R.id.btnclick, "提交成功");
		JSONObject r = last("riddles");
		// All stored fields are compared in one string. CHALLID is 0 here, while the challenge
		// riddle in hostUnionMemberChoosesAChallengeRiddle stores 2.
		assertEquals("一口咬掉牛尾巴|增损法|告|3|谜友原创|0", r.getString("RIDDLE") + "|" + r.getString("METHOD") + "|" + r.getString("ANSWER")
				+ "|" + r.getString("UID") + "|" + r.getString("CLANAME") + "|" + r.getString("CHALLID"));

		ListView mine = list(start(MycreatlistActivity.class), R.id.mycreatlist);
		assertEquals("一口咬掉牛尾巴", cell(mine, mine.getCount() - 1, R.id.listRIDDLE));
	}

	@Test
	public void pictureRiddleGoesUpAsMultipart() throws Exception {
		CreateActivity create = createTab("wangwu");
		create.findViewById(R.id.rbtimg).performClick();
		create.findViewById(R.id.btnimgup).performClick();
		Intent pick = nextStarted(create);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picture bytes are fetched from the server's img path, so the test needs no image
		// file of its own.
		byte[] png = new URL("http://" + MainActivity.mainurl + "/api/img/u1.png").openStream().readAllBytes();
		pick(create, pick, png, true);
		type(create, R.id.edtbzda, "告");
		click(create, R.id.btnclick, "提交成功");
		JSONObject r = last("riddles");
		assertEquals("1", r.getString("TYPE"));
		byte[] stored = new URL("http://" + MainActivity.mainurl + "/api/img/" + r.getString("PICTURE")).openStream().readAllBytes();
		// Equal lengths show that, with the last pick argument true, the picked bytes went up
		// unchanged.
		assertEquals(png.length, stored.length);
		// the documents picker gives no file path: the compressed picture goes up
		ShadowAlertDialog.reset();
		create.findViewById(R.id.btnimgup).performClick();
		pick(create, nextStarted(create), png, false);
		type(create, R.id.edtbzda, "告");
		click(create, R.id.btnclick, "提交成功");
		// The server names the compressed upload after the next riddle id: if the previous ID was
		// 30, the picture is riddle31.jpg.
		assertEquals("riddle" + (Integer.parseInt(r.getString("ID")) + 1) + ".jpg", last("riddles").getString("PICTURE"));
	}

	@Test
	public void aSubmitThatCannotReachTheServerIsToldAndKept() throws Exception {
		CreateActivity create = createTab("wangwu");
		type(create, R.id.edtmm, "一口咬掉牛尾巴", R.id.edtbzda, "告");
		// The network goes away only after typing, so only the submit fails and the fields keep
		// their text for a retry.
		offline();
		click(create, R.id.btnclick, "网络异常，请联系管理员");
		assertEquals("一口咬掉牛尾巴 告", text(create, R.id.edtmm, R.id.edtbzda));
	}

	@Test
	public void hostUnionMemberChoosesAChallengeRiddle() throws Exception {
		CreateActivity create = createTab("zhangsan");
		assertEquals("选择创作普通谜语还是擂台赛谜语！", dialogTitle());
		// The negative button picks a challenge riddle, as the stored CHALLID 2 and ISSHOW 0 below
		// confirm.
		press(AlertDialog.BUTTON_NEGATIVE);
		int before = server.table("riddles").length();
		type(create, R.id.edtmm, "人在草木中");
		// Without an answer the submit is refused on the device. The table count stays the same
		// even though the dialog reads like a network error.
		click(create, R.id.btnclick, "网络异常，请联系管理员");
		assertEquals(before, server.table("riddles").length());
		type(create, R.id.edtbzda, "茶");
		click(create, R.id.btnclick, "提交成功");
		JSONObject r = last("riddles");
		assertEquals("茶|2|1|0", r.getString("ANSWER") + "|" + r.getString("CHALLID") + "|" + r.getString("UNID") + "|" + r.getString("ISSHOW"));
	}

	@Test
	public void adminReviewsTheChallengesRiddles() throws Exception {
		MycreatetabActivity tabs = open("zhangsan", R.id.btnchuangzuo, MycreatetabActivity.class);
		ListView mine = list(tab(tabs, "mytab1", MycreatlistActivity.class), R.id.mycreatlist);
		assertEquals(4, mine.getCount());
		assertEquals("日月同辉/谜底：明", cell(mine, 0, R.id.listRIDDLE) + "/" + cell(mine, 0, R.id.listANSWER));

		ListView chall = list(tab(tabs, "mytab2", MycreatlistchallActivity.class), R.id.mycreatlist);
		assertEquals(4, chall.getCount());
		assertEquals("上下一体", cell(chall, 3, R.id.listRIDDLE1));
		// Rows 0 to 2 show no review button; only row 3 is waiting for review.
		for (int i = 0; i < 3; i++) assertEquals(View.GONE, review(chall, i).getVisibility());
		String[] shown = { "2", "1" };
		for (int k = 0; k < 2; k++) {
			Button b = review(chall, 3);
			assertEquals("审核", b.getText().toString());
			b.performClick();
			assertEquals("是否同意该谜语参入本次擂台赛？", dialogTitle());
			ListAdapter old = chall.getAdapter();
			// The first pass refuses and the second approves. Each press reloads the list, seen as
			// a new adapter, and sets ISSHOW of the riddles row at index 29 to 2 and then 1.
			press(k == 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
			waitFor(() -> chall.getAdapter() != old);
			assertEquals(shown[k], row("riddles", 29).getString("ISSHOW"));
		}
		// Once approved, the row no longer offers a review.
		assertEquals(View.GONE, review(chall, 3).getVisibility());
	}

	@Test
	public void onlyTheHostUnionSeesThemAndOnlyItsAdminsReview() {
		login("chenqi");
		ListView l = list(start(MycreatlistchallActivity.class), R.id.mycreatlist);
		// A host-union member without admin rights sees the list but no review button.
		assertEquals(View.GONE, review(l, 3).getVisibility());
		login("wangwu");
		ShadowDialog.reset();
		start(MycreatlistchallActivity.class);
		// For a user outside the host union, opening the screen raises no dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}

	private static CreateActivity createTab(String user) {
		return tab(login(user), "mmck", CreateActivity.class);
	}

	private static Button review(ListView l, int row) {
		return row(l, row).findViewById(R.id.listISSHOW);
	}
}
