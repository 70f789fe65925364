package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class NewsTest extends StandInTest {

	@Test
	public void listsShowTheirKindAndReadsAreRecorded() throws Exception {
		login("lisi");
		MctxinfoActivity menu = start(MctxinfoActivity.class);
		menu.findViewById(R.id.btnmskd).performClick();
		MtkxinfoActivity express = go(menu, MtkxinfoActivity.class);
		ListView l = express.findViewById(R.id.dmgslist);
		waitFor(() -> l.getAdapter() != null);
		assertEquals(2, l.getCount());
		assertEquals("第二届网络灯谜擂台赛开赛", cell(l, 0, R.id.listtitle));
		assertEquals("第二届网络灯谜擂台赛由灯谜研究会主办，各团队谜友踊跃参赛。", cell(l, 0, R.id.listcon));
		l.performItemClick(null, 1, 0);
		GssminconActivity post = go(express, GssminconActivity.class);
		JSONObject read = server.table("reads").getJSONObject(0);
		assertEquals("2/3", read.getString("UID") + "/" + read.getString("CID"));
		waitFor(() -> text(post, R.id.itemcon).startsWith("谜苑雅集主办的元宵灯谜专场"));

		menu.findViewById(R.id.btnmrsm).performClick();
		GssminfoActivity talk = go(menu, GssminfoActivity.class);
		ListView t = talk.findViewById(R.id.dmgslist);
		waitFor(() -> t.getAdapter() != null);
		assertEquals("我与灯谜三十年/浅谈字谜创作", cell(t, 0, R.id.listtitle) + "/" + cell(t, 1, R.id.listtitle));
	}

	@Test
	public void loggedInUserPostsToEachList() throws Exception {
		login("lisi");
		Activity[] lists = { start(MtkxinfoActivity.class), start(GssminfoActivity.class) };
		String[] tags = { "2", "1" };
		for (int k = 0; k < 2; k++) {
			lists[k].findViewById(R.id.btnfb).performClick();
			WyfbActivity form = go(lists[k], WyfbActivity.class);
			((EditText) form.findViewById(R.id.feededt)).setText("稿件" + k);
			ShadowAlertDialog.reset();
			form.findViewById(R.id.feedbtn).performClick();
			waitFor(() -> "提交成功".equals(dialogTitle()));
			JSONArray posts = server.table("consultations");
			JSONObject p = posts.getJSONObject(posts.length() - 1);
			assertEquals(tags[k] + "灯下听雨稿件" + k, p.getString("TAG") + p.getString("TITLE") + p.getString("DESCRIPTION"));
		}
		for (int k = 0; k < 2; k++) {
			ListView l = Robolectric.buildActivity(lists[k].getClass()).setup().get().findViewById(R.id.dmgslist);
			waitFor(() -> l.getAdapter() != null);
			assertEquals(3, l.getCount());
			assertEquals("稿件" + k, cell(l, 0, R.id.listcon));
		}
	}

	@Test
	public void loggedOutOrEmptyTextPostsNothing() throws Exception {
		MtkxinfoActivity express = start(MtkxinfoActivity.class);
		express.findViewById(R.id.btnfb).performClick();
		assertEquals("请先登录帐号", dialogTitle());
		assertNull(nextStarted(express));

		WyfbActivity form = start(WyfbActivity.class, "mttx", "1");
		try (ServerSocketChannel dead = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
			dead.configureBlocking(false);
			MainActivity.mainurl = "127.0.0.1:" + ((InetSocketAddress) dead.getLocalAddress()).getPort();
			form.findViewById(R.id.feedbtn).performClick();
			waitFor(() -> "请输入内容".equals(dialogTitle()));
			assertNull(dead.accept());
		}
	}

	private static void login(String user) {
		MainActivity main = startLoggedIn(user, "123456");
		while (nextStarted(main) != null) ;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String cell(ListView l, int row, int id) {
		return ((TextView) l.getAdapter().getView(row, null, l).findViewById(id)).getText().toString();
	}

	private static <T extends Activity> T go(Activity from, Class<T> c) {
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = nextStarted(from)) != null);
		assertEquals(c.getName(), i[0].getComponent().getClassName());
		return Robolectric.buildActivity(c, i[0]).setup().get();
	}
}
