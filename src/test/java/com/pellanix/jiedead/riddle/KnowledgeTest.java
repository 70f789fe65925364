/*
 * Checks the knowledge pages opened from RiddleinfoActivity. Each is a list whose items open
 * DmgsconActivity, which loads the article body asynchronously, so each check waits for the body's
 * opening text. The grid page splits its entries over a right and a left list.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

public class KnowledgeTest extends StandInTest {

	@Test
	public void listsOpenArticlesById() {
		RiddleinfoActivity info = start(RiddleinfoActivity.class);
		info.findViewById(R.id.btndmgs).performClick();
		DmgsinfoActivity stories = go(info, DmgsinfoActivity.class);
		ListView l = list(stories, R.id.dmgslist);
		assertEquals(3, l.getCount());
		assertEquals("书生巧解“一口”谜", cell(l, 1, R.id.listtitle));
		assertEquals("一个字谜，难住了满座宾客。", cell(l, 1, R.id.listcon));
		// A null view still fires the item listener; position 1 is the second story.
		l.performItemClick(null, 1, 0);
		DmgsconActivity story = go(stories, DmgsconActivity.class);
		assertEquals("书生巧解“一口”谜", text(story, R.id.txttitle));
		waitFor(() -> text(story, R.id.itemcon).startsWith("相传一位老先生"));

		info.findViewById(R.id.btncmff).performClick();
		CmffinfoActivity methods = go(info, CmffinfoActivity.class);
		assertEquals("猜谜方法", text(methods, R.id.txtdmgs));
		list(methods, R.id.dmgslist).performItemClick(null, 3, 0);
		DmgsconActivity method = go(methods, DmgsconActivity.class);
		waitFor(() -> text(method, R.id.itemcon).startsWith("象形法：谜面描绘字的样子"));

		info.findViewById(R.id.btncymg).performClick();
		CymgnfoActivity grids = go(info, CymgnfoActivity.class);
		// The grid entries are split between two lists, checked separately: two on the right, and
		// the left one opened at its first item.
		ListView r = grids.findViewById(R.id.myfllistR), left = list(grids, R.id.myfllistL);
		assertEquals(2, r.getCount());
		assertEquals("卷帘格", cell(r, 0, R.id.fenlei1));
		assertEquals("白头格", cell(left, 0, R.id.fenlei1));
		left.performItemClick(null, 0, 0);
		DmgsconActivity grid = go(grids, DmgsconActivity.class);
		waitFor(() -> text(grid, R.id.itemcon).startsWith("白头格："));
	}

	@Test
	public void minus99FetchesTheArticleByName() {
		// A cid of -99 makes the screen fetch the article by name, taken from the title after the
		// full-width colon: 此谜猜法：增损法 gives 增损法.
		DmgsconActivity con = start(DmgsconActivity.class, "cid", "-99", "title", "此谜猜法：增损法");
		assertEquals("增损法", text(con, R.id.txttitle));
		waitFor(() -> text(con, R.id.itemcon).startsWith("增损法：在某个字上增加"));
	}
}
