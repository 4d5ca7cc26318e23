/**
 * Stand-in for the app framework's wheel picker (stubs/, not the real framework): a vertical column of
 * the adapter's item views; the center drawable is drawn behind the first item as the selection band.
 */
package com.dianping.base.widget.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dianping.base.widget.wheel.adapter.WheelViewAdapter;

public class WheelView extends LinearLayout {

    private Drawable centerDrawable;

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

    public void setViewAdapter(WheelViewAdapter adapter) {
        removeAllViews();
        for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
            addView(adapter.getItem(i, null, this));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (centerDrawable != null && getChildCount() > 0) {
            View first = getChildAt(0);
            centerDrawable.setBounds(0, first.getTop(), getWidth(), first.getBottom());
            centerDrawable.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }
}
