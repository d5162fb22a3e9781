/*
 * Stand-in for the pull-to-refresh list library's PullAndLoadListView, with the members the app
 * calls: a load-more footer under the list that hides when loading completes and goes when the
 * loader is removed.
 */
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class PullAndLoadListView extends PullToRefreshListView {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private final TextView footer;

	public PullAndLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footer = new TextView(context);
		footer.setText("Loading\u2026");
		addFooterView(footer, null, false);
	}

	public void onLoadMoreComplete() {
		footer.setVisibility(View.GONE);
	}

	public void removeLoader() {
		removeFooterView(footer);
	}
}
