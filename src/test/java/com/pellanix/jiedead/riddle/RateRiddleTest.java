/*
 * Checks the riddle rating screen: a rating and a text posted for an existing riddle land in the
 * evals table, while a rating for an unknown riddle is refused and adds no row.
 */
package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.Test;

public class RateRiddleTest extends StandInTest {

	@Test
	public void scoreAndTextAreStored() throws Exception {
		startLoggedIn("chenqi", "123456");
		DiscussActivity rate = start(DiscussActivity.class, "rid", "22");
		((RatingBar) rate.findViewById(R.id.pingjiaBar)).setRating(3.5f);
		type(rate, R.id.edtpingjia, "扣合工整");
		click(rate, R.id.pinglunup, "评论成功！");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(rate.isFinishing());
		JSONObject e = last("evals");
		// 3.5 stars is stored as SCORE 7, twice the rating; UID 6 is the logged-in user.
		assertEquals("6|22|7|扣合工整", e.getString("UID") + "|" + e.getString("RID") + "|" + e.getString("SCORE") + "|" + e.getString("DESC"));
	}

	@Test
	public void anUnknownRiddleFails() {
		startLoggedIn("chenqi", "123456");
		DiscussActivity rate = start(DiscussActivity.class, "rid", "999");
		click(rate, R.id.pinglunup, "评论失败！");
		// evals starts with one row, so a length of 1 shows the refused rating added nothing.
		assertEquals(1, server.table("evals").length());
	}
}
