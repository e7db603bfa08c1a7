/*
 * Wraps a ListView whose header row shows the pull-to-refresh hint and whose optional footer row
 * asks for more items. The touch listener records where a drag starts and updates the hint while
 * it moves. On release past the header's height at the top, it marks a refresh in progress and
 * calls onRefresh, and the caller must call onRefreshComplete before another refresh can start.
 * Clicking the footer calls onLoadMore, and onLoadMoreComplete restores the footer's text.
 */
package com.dralavia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.R;

/**
 * 下拉刷新、点击加载更多的列表。列表首行为下拉头，点击位置需减一
 */
public class PullDownListView extends LinearLayout implements View.OnTouchListener, View.OnClickListener {
	public ListView mListView;
	private TextView mHead;
	private TextView mMore;
	private OnRefreshListioner mRefreshListioner;
	/**
	 * -1 means no down event has been seen, so moves and releases are ignored.
	 */
	private float mDownY = -1;
	private boolean isRefreshing;
	private boolean isMore;

	public interface OnRefreshListioner {
		void onRefresh();

		void onLoadMore();
	}

	public PullDownListView(Context context) {
		this(context, null);
	}

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		mHead = new TextView(context);
		mHead.setGravity(Gravity.CENTER);
		mHead.setPadding(0, pad, 0, pad);
		mHead.setText(R.string.drop_dowm);
		mMore = new TextView(context);
		mMore.setGravity(Gravity.CENTER);
		mMore.setPadding(0, pad, 0, pad);
		mMore.setText(R.string.seen_more);
		mMore.setOnClickListener(this);
		mListView = new ListView(context);
		// The header is not selectable but takes list position 0.
		mListView.addHeaderView(mHead, null, false);
		mListView.setOnTouchListener(this);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setRefreshListioner(OnRefreshListioner listener) {
		mRefreshListioner = listener;
	}

	// 是否显示"查看更多"
	public void setMore(boolean more) {
		// isMore tracks the footer, so repeated calls neither add it twice nor remove it when it
		// is absent.
		if (more && !isMore) {
			mListView.addFooterView(mMore);
		} else if (!more && isMore) {
			mListView.removeFooterView(mMore);
		}
		isMore = more;
	}

	public void onRefreshComplete() {
		isRefreshing = false;
		mHead.setText(R.string.drop_dowm);
	}

	public void onLoadMoreComplete() {
		mMore.setText(R.string.seen_more);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY >= 0 && !isRefreshing) {
				mHead.setText(isPulled(event) ? R.string.release_update : R.string.drop_dowm);
			}
			break;
		case MotionEvent.ACTION_UP:
			// 在顶部下拉超过下拉头高度后松开则刷新
			if (mDownY >= 0 && isPulled(event) && !isRefreshing && mRefreshListioner != null) {
				isRefreshing = true;
				mHead.setText(R.string.loading);
				mRefreshListioner.onRefresh();
			}
			mDownY = -1;
			break;
		}
		// Returning false leaves scrolling and item clicks to the ListView.
		return false;
	}

	private boolean isPulled(MotionEvent event) {
		// max(..., 1) needs at least a 1 px pull before the header is measured; e.g. with a 60 px
		// header, a down at 100 and an up at 170 refreshes.
		return mListView.getFirstVisiblePosition() == 0 && event.getY() - mDownY > Math.max(mHead.getHeight(), 1);
	}

	@Override
	public void onClick(View v) {
		if (mRefreshListioner != null) {
			mMore.setText(R.string.loading);
			mRefreshListioner.onLoadMore();
		}
	}
}
