package com.solrevan.driverapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical layout around a list: dragging down from the list's top by more than 60dp shows the
 * header ("正在刷新...") and calls the header listener until onHeaderRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	private final TextView header;
	private final float threshold;
	private OnHeaderRefreshListener headerListener;
	private CharSequence lastUpdated = "";
	private boolean refreshing;
	private float downY;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The threshold is 60dp in pixels: 120 px at density 2.
		threshold = 60 * context.getResources().getDisplayMetrics().density;
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, 20, 0, 20);
		header.setVisibility(GONE);
		// The header goes in at index 0, so content inflated from XML becomes child 1, which
		// contentAtTop checks.
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	/** True when the content (first child after the header) can scroll no further up. */
	private boolean contentAtTop() {
		View content = getChildCount() > 1 ? getChildAt(1) : null;
		return content == null || !content.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// Each drag is measured from the finger's press point.
			downY = e.getY();
		} else if (e.getAction() == MotionEvent.ACTION_MOVE && !refreshing
				&& e.getY() - downY > threshold && contentAtTop()) {
			startHeaderRefresh();
			// Returning true takes the rest of the gesture away from the list.
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// While refreshing, every touch is swallowed, so the list cannot be scrolled until the
		// refresh ends.
		return refreshing || super.onTouchEvent(e);
	}

	private void startHeaderRefresh() {
		refreshing = true;
		header.setText(lastUpdated.length() > 0 ? "正在刷新...\n" + lastUpdated : "正在刷新...");
		header.setVisibility(VISIBLE);
		if (headerListener != null) {
			// The listener is called on the touch thread. Another pull is ignored until
			// onHeaderRefreshComplete is called.
			headerListener.onHeaderRefresh(this);
		}
	}

	/** Ends the refresh and keeps the text shown under "正在刷新..." next time. */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		// The text persists across refreshes. Passing "" drops the extra line.
		this.lastUpdated = lastUpdated;
		onHeaderRefreshComplete();
	}

	public void onHeaderRefreshComplete() {
		refreshing = false;
		header.setVisibility(GONE);
	}
}
