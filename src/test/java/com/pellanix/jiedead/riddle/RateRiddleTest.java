package com.pellanix.jiedead.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RatingBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RateRiddleTest extends StandInTest {

	@Test
	public void scoreAndTextAreStored() throws Exception {
		startLoggedIn("chenqi", "123456");
		DiscussActivity rate = start(DiscussActivity.class, "rid", "22");
		((RatingBar) rate.findViewById(R.id.pingjiaBar)).setRating(3.5f);
		((EditText) rate.findViewById(R.id.edtpingjia)).setText("扣合工整");
		rate.findViewById(R.id.pinglunup).performClick();
		waitFor(() -> "评论成功！".equals(dialogTitle()));
		assertTrue(rate.isFinishing());
		JSONArray evals = server.table("evals");
		JSONObject e = evals.getJSONObject(evals.length() - 1);
		assertEquals("6|22|7|扣合工整", e.getString("UID") + "|" + e.getString("RID") + "|" + e.getString("SCORE") + "|" + e.getString("DESC"));
	}

	@Test
	public void anUnknownRiddleFails() {
		startLoggedIn("chenqi", "123456");
		DiscussActivity rate = start(DiscussActivity.class, "rid", "999");
		rate.findViewById(R.id.pinglunup).performClick();
		waitFor(() -> "评论失败！".equals(dialogTitle()));
		assertEquals(1, server.table("evals").length());
	}
}
