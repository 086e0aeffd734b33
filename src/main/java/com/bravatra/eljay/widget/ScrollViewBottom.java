/*
 * Hands every scroll offset change, after ScrollView's own handling, to one optional listener
 * together with the new and old positions. Setting a listener replaces the previous one, and null
 * stops the calls. Working out whether the bottom has been reached is left to the listener.
 */
package com.bravatra.eljay.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener each time it scrolls, so the owner can load more when the
 * bottom is reached.
 */
public class ScrollViewBottom extends ScrollView {
	
	public interface OnScrollViewListener {
		void onScrollChanged(ScrollViewBottom scrollView, int x, int y, int oldX, int oldY);
	}
	
	private OnScrollViewListener listener = null;
	
	public ScrollViewBottom(Context context) {
		super(context);
	}
	
	public ScrollViewBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollViewBottom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnScrollViewListener(OnScrollViewListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		if (listener != null) {
			listener.onScrollChanged(this, x, y, oldX, oldY);
		}
	}
}
