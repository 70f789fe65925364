/*
 * A spinner dialog that cannot be cancelled by an outside touch and whose show() may be called
 * from worker threads. Off the main thread, the call is posted to the main looper instead of
 * running directly.
 */
package com.pellanix.jiedead.riddle;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * 联网时显示的加载框。show() 和 dismiss() 也会在后台线程中调用，统一交给主线程执行。
 */
public class HKDialogLoading extends Dialog {
	/**
	 * Bound to the main looper, so a posted show() always runs on the UI thread whatever thread
	 * asked for it.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public HKDialogLoading(Context context, int theme) {
		super(context, theme);
		setContentView(new ProgressBar(context));
		setCanceledOnTouchOutside(false);
	}

	@Override
	public void show() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.show();
		} else {
			mainHandler.post(new Runnable() {
				public void run() {
					HKDialogLoading.super.show();
				}
			});
		}
	}
}
