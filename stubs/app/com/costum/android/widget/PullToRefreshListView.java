/*
 * Stand-in for the pull-to-refresh list library's PullToRefreshListView, with the members the app
 * calls. Pulling down while the list is at its top asks for a refresh once, until
 * onRefreshComplete.
 */
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener refreshListener;
	private boolean refreshing;
	private boolean atTop;
	private float downY;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			atTop = getFirstVisiblePosition() == 0
					&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && atTop && !refreshing
				&& refreshListener != null && ev.getY() - downY > getHeight() / 4f) {
			refreshing = true;
			refreshListener.onRefresh();
		}
		return super.onTouchEvent(ev);
	}
}
