/**
 * Stand-in for the app framework's wheel picker (stubs/, not the real framework): a vertical column of
 * the adapter's item views; the center drawable is drawn behind the current item as the selection
 * band, and tapping an item makes it current.
 */
package com.dianping.base.widget.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dianping.base.widget.wheel.adapter.WheelViewAdapter;

public class WheelView extends LinearLayout {

    private WheelViewAdapter adapter;
    private Drawable centerDrawable;
    private int currentItem;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    public void setCenterDrawable(int resId) {
        centerDrawable = getContext().getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = viewAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        currentItem = 0;
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (currentItem >= count) {
            currentItem = 0;
        }
        for (int i = 0; i < count; i++) {
            View item = adapter.getItem(i, null, this);
            final int index = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentItem = index;
                    invalidate();
                }
            });
            addView(item);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (centerDrawable != null && currentItem < getChildCount()) {
            View current = getChildAt(currentItem);
            centerDrawable.setBounds(0, current.getTop(), getWidth(), current.getBottom());
            centerDrawable.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }
}
