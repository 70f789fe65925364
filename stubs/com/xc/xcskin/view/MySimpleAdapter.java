/*
 * Stand-in for the xcskin library's MySimpleAdapter (not served by any registry):
 * a SimpleAdapter with SimpleAdapter's five-argument constructor, the only member the app calls.
 */
package com.xc.xcskin.view;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class MySimpleAdapter extends SimpleAdapter {
	public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
