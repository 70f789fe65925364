/*
 * Stand-in for android-viewbadger's BadgeView (not served by any registry): a small count
 * badge over a target view. The target is wrapped in a FrameLayout at its place in the parent,
 * and the badge sits on top of it at the chosen corner, hidden until show().
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.RED);
		setPadding(6, 0, 6, 0);
		setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, lp);
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setBadgePosition(2);
	}

	// 1 top left, 2 top right, 3 bottom left, 4 bottom right
	public void setBadgePosition(int position) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		// Values beyond 4 still pass these tests, so 5, the library's centre position, lands
		// bottom left; nor is the library's default 5dp margin applied.
		lp.gravity = (position <= 2 ? Gravity.TOP : Gravity.BOTTOM)
				| (position % 2 == 1 ? Gravity.LEFT : Gravity.RIGHT);
		setLayoutParams(lp);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}
}
