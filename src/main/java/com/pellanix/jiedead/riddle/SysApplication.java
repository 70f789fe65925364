/*
 * Process-wide registry of open Activities. Each screen adds itself in onCreate, and exit()
 * finishes every registered one and empties the list. Entries are removed only by exit(), so
 * screens that closed on their own stay listed until then. getInstance creates the single instance
 * on first use.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 登记每个打开的界面，exit() 时一并关闭，用于“再按一次退出程序”。
 */
public class SysApplication {
	private List<Activity> mList = new LinkedList<Activity>();
	private static SysApplication instance;

	private SysApplication() {
	}

	public synchronized static SysApplication getInstance() {
		if (null == instance) {
			instance = new SysApplication();
		}
		return instance;
	}

	// 每个Activity在onCreate中登记
	public synchronized void addActivity(Activity activity) {
		// A LinkedList allows duplicates, so an Activity added twice is finished twice in exit().
		mList.add(activity);
	}

	// 关闭所有登记过的Activity
	public synchronized void exit() {
		for (Activity activity : mList) {
			if (activity != null) {
				activity.finish();
			}
		}
		mList.clear();
	}
}
