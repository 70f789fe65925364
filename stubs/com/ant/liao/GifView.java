/*
 * Stand-in for the GifView library (com.ant.liao, not served by any registry): a view,
 * declared in layouts, that shows a GIF resource at a given size and plays it.
 * ImageDecoder decodes the GIF into an AnimatedImageDrawable.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class GifView extends ImageView {
	/**
	 * Only COVER exists here; the library's GifImageType also has WAIT_FINISH and SYNC_DECODER.
	 */
	public enum GifImageType {
		COVER
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		try {
			Drawable gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
			setImageDrawable(gif);
			if (gif instanceof AnimatedImageDrawable) {
				((AnimatedImageDrawable) gif).start();
			}
		} catch (Exception e) {
			setImageResource(resId);
		}
	}

	public void setShowDimension(int width, int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
	}

	// 解码是同步完成的，封面就是图片本身
	public void setGifImageType(GifImageType type) {
	}
}
