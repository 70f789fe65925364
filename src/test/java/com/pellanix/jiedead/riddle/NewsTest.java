/*
 * Covers the two news lists reached from MctxinfoActivity. Opening an item records a reads row, a
 * logged-in user can post to either list, and a logged-out user or empty text posts nothing. Posts
 * land in consultations with the poster's pen name as title, tagged 2 for the list btnmskd opens
 * and 1 for the other.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.ListView;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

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
		ListView l = list(express, R.id.dmgslist);
		assertEquals(2, l.getCount());
		assertEquals("第二届网络灯谜擂台赛开赛", cell(l, 0, R.id.listtitle));
		assertEquals("第二届网络灯谜擂台赛由灯谜研究会主办，各团队谜友踊跃参赛。", cell(l, 0, R.id.listcon));
		l.performItemClick(null, 1, 0);
		GssminconActivity post = go(express, GssminconActivity.class);
		JSONObject read = row("reads", 1);
		// User 2 read consultation 3.
		assertEquals("2/3", read.getString("UID") + "/" + read.getString("CID"));
		waitFor(() -> text(post, R.id.itemcon).startsWith("谜苑雅集主办的元宵灯谜专场"));

		menu.findViewById(R.id.btnmrsm).performClick();
		ListView t = list(go(menu, GssminfoActivity.class), R.id.dmgslist);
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
			type(form, R.id.feededt, "稿件" + k);
			// Earlier dialogs are cleared so click reads this post's result.
			ShadowAlertDialog.reset();
			click(form, R.id.feedbtn, "提交成功");
			JSONObject p = last("consultations");
			// Tag, pen name and text are joined, so list 0 gets tag 2 and list 1 gets tag 1.
			assertEquals(tags[k] + "灯下听雨稿件" + k, p.getString("TAG") + p.getString("TITLE") + p.getString("DESCRIPTION"));
		}
		for (int k = 0; k < 2; k++) {
			// A freshly built activity reloads its list, so the new post shows first of three.
			ListView l = list(Robolectric.buildActivity(lists[k].getClass()).setup().get(), R.id.dmgslist);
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
		// A bound socket that is never accepted stands at the server address on a free port. A
		// non-blocking accept returns null only when nothing connected, which proves the empty
		// form sent no request.
		try (ServerSocketChannel dead = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
			dead.configureBlocking(false);
			MainActivity.mainurl = "127.0.0.1:" + ((InetSocketAddress) dead.getLocalAddress()).getPort();
			click(form, R.id.feedbtn, "请输入内容");
			assertNull(dead.accept());
		}
	}
}
