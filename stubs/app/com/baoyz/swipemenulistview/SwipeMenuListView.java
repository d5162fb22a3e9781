/*
 * Stand-in for the swipe-menu list library's SwipeMenuListView, written here with the members the
 * app calls, load-more included. A left swipe on a row shows that row's menu beside it; a tap on
 * a menu item reports it and closes the menu unless the listener returns true. Reaching the last
 * row asks for more once, until onLoadMoreComplete.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private SwipeMenuCreator creator;
	private OnMenuItemClickListener menuItemClickListener;
	private OnLoadMoreListener loadMoreListener;
	private boolean loading;
	private int loadedCount = -1;
	private int openPosition = INVALID_POSITION;
	private float downX, downY;
	private MenuAdapter menuAdapter;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Once per length of the list, so a load that adds nothing does not ask again.
				if (loadMoreListener != null && !loading && total > 0 && first + visible >= total
						&& total != loadedCount) {
					loading = true;
					loadedCount = total;
					loadMoreListener.onLoadMore();
				}
			}
		});
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		this.creator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.menuItemClickListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		this.loadMoreListener = listener;
	}

	public void onLoadMoreComplete() {
		loading = false;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		openPosition = INVALID_POSITION;
		menuAdapter = adapter == null ? null : new MenuAdapter(adapter);
		super.setAdapter(menuAdapter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = downX - ev.getX();
			int position = pointToPosition((int) downX, (int) downY);
			if (dx > getWidth() / 4f && dx > Math.abs(ev.getY() - downY)
					&& position != INVALID_POSITION && creator != null) {
				// A left swipe: the row's menu opens and the touch is no tap.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				openPosition = position;
				menuAdapter.notifyDataSetChanged();
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}

	/** Wraps the app's adapter: each row is the app's view, with its menu beside it when open. */
	private class MenuAdapter extends BaseAdapter {

		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout row = convertView == null ? new LinearLayout(getContext())
					: (LinearLayout) convertView;
			View content = adapter.getView(position, row.getChildAt(0), row);
			row.removeAllViews();
			row.addView(content, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			if (position == openPosition) {
				final SwipeMenu menu = new SwipeMenu();
				creator.create(menu);
				for (int i = 0; i < menu.items.size(); i++) {
					SwipeMenuItem item = menu.items.get(i);
					ImageView button = new ImageView(getContext());
					button.setBackground(item.background);
					button.setImageResource(item.icon);
					button.setScaleType(ImageView.ScaleType.CENTER);
					final int index = i;
					button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (menuItemClickListener == null
									|| !menuItemClickListener.onMenuItemClick(position, menu, index)) {
								openPosition = INVALID_POSITION;
								notifyDataSetChanged();
							}
						}
					});
					row.addView(button, new LinearLayout.LayoutParams(item.width,
							ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}
			return row;
		}
	}
}
