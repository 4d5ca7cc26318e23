/**
 * Stand-in for the pull-to-refresh library's list: a ListView whose top header shows a pull; a drag
 * down at the top beyond a threshold (or setRefreshing()) calls the OnRefreshListener (stubs/, not the real library).
 */
package com.dianping.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshListView refreshView);
    }

    private PullToRefreshBase.Mode mode = PullToRefreshBase.Mode.PULL_FROM_START;
    private OnRefreshListener listener;
    private final TextView header;
    /** Finger travel that triggers a refresh; the header grows by half the travel. */
    private final int threshold;
    private final int touchSlop;
    private float downY;
    private boolean pulling;
    private boolean refreshing;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (80 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        FrameLayout wrap = new FrameLayout(context);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        wrap.addView(header, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(wrap, null, false);
        setHeaderDividersEnabled(false);
        resetHeader(0);
    }

    public void setMode(PullToRefreshBase.Mode mode) {
        this.mode = mode;
    }

    /** Puts the header back to idle (hidden); the header has one look here, whatever the style. */
    public void resetHeader(int style) {
        showHeader(null, 0);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Shows the refreshing header and calls the listener, when the mode allows a pull from start. */
    public void setRefreshing() {
        if (!mode.pullsFromStart()) {
            return;
        }
        refreshing = true;
        showHeader("正在刷新...", threshold / 2);
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
        showHeader(null, 0);
    }

    private void showHeader(String text, int height) {
        header.setText(text);
        header.setVisibility(height > 0 ? VISIBLE : GONE);
        header.getLayoutParams().height = height;
        header.requestLayout();
    }

    /** The idle header has no height, so a list scrolled back to the top may start at row 1. */
    private boolean atTop() {
        return getFirstVisiblePosition() <= 1 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mode.pullsFromStart() || refreshing) {
            return super.dispatchTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
        } else if (action == MotionEvent.ACTION_MOVE && !pulling && ev.getY() - downY > touchSlop && atTop()) {
            // The pull takes the gesture over: the list and its rows get a cancel.
            pulling = true;
            downY = ev.getY();
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        if (!pulling) {
            return super.dispatchTouchEvent(ev);
        }
        float dy = ev.getY() - downY;
        if (action == MotionEvent.ACTION_MOVE) {
            showHeader(dy >= threshold ? "松开刷新" : "下拉刷新", (int) Math.max(0, dy / 2));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pulling = false;
            if (action == MotionEvent.ACTION_UP && dy >= threshold) {
                setRefreshing();
            } else {
                showHeader(null, 0);
            }
        }
        return true;
    }
}
