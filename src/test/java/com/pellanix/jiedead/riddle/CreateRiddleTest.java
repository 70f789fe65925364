package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs: create a riddle (CreateActivity), my creations (MycreatetabActivity). */
public class CreateRiddleTest extends StandInTest {

	@Test
	public void textRiddleWithPickedMethodIsStoredAndListed() throws Exception {
		CreateActivity create = createTab("wangwu");
		assertNull(dialogTitle());
		create.findViewById(R.id.edtfl).performClick();
		Intent pick = nextStarted(create);
		CjmyflfoActivity methods = Robolectric.buildActivity(CjmyflfoActivity.class, pick).setup().get();
		ListView right = methods.findViewById(R.id.myfllistR), left = methods.findViewById(R.id.myfllistL);
		waitFor(() -> left.getAdapter() != null);
		assertEquals("会意法/离合法", cell(right, 0, R.id.fenlei1) + "/" + cell(right, 1, R.id.fenlei1));
		left.performItemClick(null, 0, 0);
		waitFor(methods::isFinishing);
		assertEquals(101, shadowOf(methods).getResultCode());
		shadowOf(create).receiveResult(pick, 101, shadowOf(methods).getResultIntent());
		type(create, R.id.edtmm, "一口咬掉牛尾巴", R.id.edtmu, "打一字", R.id.edtbzda, "告");
		create.findViewById(R.id.btnclick).performClick();
		waitFor(() -> "提交成功".equals(dialogTitle()));
		JSONObject r = last("riddles");
		assertEquals("一口咬掉牛尾巴|增损法|告|3|谜友原创|0", r.getString("RIDDLE") + "|" + r.getString("METHOD") + "|" + r.getString("ANSWER")
				+ "|" + r.getString("UID") + "|" + r.getString("CLANAME") + "|" + r.getString("CHALLID"));

		ListView mine = start(MycreatlistActivity.class).findViewById(R.id.mycreatlist);
		waitFor(() -> mine.getAdapter() != null);
		assertEquals("一口咬掉牛尾巴", cell(mine, mine.getCount() - 1, R.id.listRIDDLE));
	}

	@Test
	public void pictureRiddleGoesUpAsMultipart() throws Exception {
		CreateActivity create = createTab("wangwu");
		create.findViewById(R.id.rbtimg).performClick();
		create.findViewById(R.id.btnimgup).performClick();
		Intent pick = nextStarted(create);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		byte[] png = new URL("http://" + MainActivity.mainurl + "/api/img/u1.png").openStream().readAllBytes();
		File file = File.createTempFile("pick", ".png");
		file.deleteOnExit();
		Files.write(file.toPath(), png);
		Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		shadowOf(create.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public int getColumnIndexOrThrow(String column) {
				assertEquals(MediaStore.Images.Media.DATA, column);
				return 0;
			}

			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public String getString(int column) {
				return file.getPath();
			}
		});
		shadowOf(create.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		type(create, R.id.edtbzda, "告");
		create.findViewById(R.id.btnclick).performClick();
		waitFor(() -> "提交成功".equals(dialogTitle()));
		JSONObject r = last("riddles");
		assertEquals("1", r.getString("TYPE"));
		byte[] stored = new URL("http://" + MainActivity.mainurl + "/api/img/" + r.getString("PICTURE")).openStream().readAllBytes();
		assertEquals(png.length, stored.length);
	}

	@Test
	public void hostUnionMemberChoosesAChallengeRiddle() throws Exception {
		CreateActivity create = createTab("zhangsan");
		assertEquals("选择创作普通谜语还是擂台赛谜语！", dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		int before = server.table("riddles").length();
		type(create, R.id.edtmm, "人在草木中");
		create.findViewById(R.id.btnclick).performClick();
		waitFor(() -> "网络异常，请联系管理员".equals(dialogTitle()));
		assertEquals(before, server.table("riddles").length());
		type(create, R.id.edtbzda, "茶");
		create.findViewById(R.id.btnclick).performClick();
		waitFor(() -> "提交成功".equals(dialogTitle()));
		JSONObject r = last("riddles");
		assertEquals("茶|2|1|0", r.getString("ANSWER") + "|" + r.getString("CHALLID") + "|" + r.getString("UNID") + "|" + r.getString("ISSHOW"));
	}

	@Test
	public void adminReviewsTheChallengesRiddles() throws Exception {
		login("zhangsan");
		InfoActivity info = start(InfoActivity.class);
		info.findViewById(R.id.btnchuangzuo).performClick();
		Intent it = nextStarted(info);
		assertEquals(MycreatetabActivity.class.getName(), it.getComponent().getClassName());
		MycreatetabActivity tabs = Robolectric.buildActivity(MycreatetabActivity.class, it).setup().get();
		ListView mine = tab(tabs, "mytab1", MycreatlistActivity.class).findViewById(R.id.mycreatlist);
		waitFor(() -> mine.getAdapter() != null);
		assertEquals(4, mine.getCount());
		assertEquals("日月同辉/谜底：明", cell(mine, 0, R.id.listRIDDLE) + "/" + cell(mine, 0, R.id.listANSWER));

		ListView chall = tab(tabs, "mytab2", MycreatlistchallActivity.class).findViewById(R.id.mycreatlist);
		waitFor(() -> chall.getAdapter() != null);
		assertEquals(4, chall.getCount());
		assertEquals("上下一体", cell(chall, 3, R.id.listRIDDLE1));
		for (int i = 0; i < 3; i++) assertEquals(View.GONE, review(chall, i).getVisibility());
		String[] shown = { "2", "1" };
		for (int k = 0; k < 2; k++) {
			Button b = review(chall, 3);
			assertEquals("审核", b.getText().toString());
			b.performClick();
			assertEquals("是否同意该谜语参入本次擂台赛？", dialogTitle());
			ListAdapter old = chall.getAdapter();
			ShadowAlertDialog.getLatestAlertDialog().getButton(k == 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> chall.getAdapter() != old);
			assertEquals(shown[k], server.table("riddles").getJSONObject(28).getString("ISSHOW"));
		}
		assertEquals(View.GONE, review(chall, 3).getVisibility());
	}

	@Test
	public void onlyTheHostUnionSeesThemAndOnlyItsAdminsReview() {
		login("chenqi");
		ListView l = start(MycreatlistchallActivity.class).findViewById(R.id.mycreatlist);
		waitFor(() -> l.getAdapter() != null);
		assertEquals(View.GONE, review(l, 3).getVisibility());
		login("wangwu");
		ShadowDialog.reset();
		start(MycreatlistchallActivity.class);
		assertNull(ShadowDialog.getLatestDialog());
	}

	private static CreateActivity createTab(String user) {
		return tab(login(user), "mmck", CreateActivity.class);
	}

	private static MainActivity login(String user) {
		MainActivity main = startLoggedIn(user, "123456");
		while (nextStarted(main) != null) ;
		return main;
	}

	private static <T extends Activity> T tab(TabActivity host, String tag, Class<T> screen) {
		Intent it = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(screen.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(screen, it).setup().get();
	}

	private static Button review(ListView l, int row) {
		return l.getAdapter().getView(row, null, l).findViewById(R.id.listISSHOW);
	}

	private static void type(Activity a, Object... idText) {
		for (int i = 0; i < idText.length; i += 2) ((EditText) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
	}

	private static JSONObject last(String table) throws Exception {
		JSONArray t = server.table(table);
		return t.getJSONObject(t.length() - 1);
	}

	private static String cell(ListView l, int row, int id) {
		return ((TextView) l.getAdapter().getView(row, null, l).findViewById(id)).getText().toString();
	}
}
