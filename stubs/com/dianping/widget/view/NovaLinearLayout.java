/** Stand-in for the framework's linear layout that carries a statistics name (stubs/, not the real framework). */
package com.dianping.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class NovaLinearLayout extends LinearLayout {

    /** Statistics element name, kept for the statistics of taps. */
    protected String gaString;

    public NovaLinearLayout(Context context) {
        super(context);
    }

    public NovaLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NovaLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGAString(String elementId) {
        gaString = elementId;
    }
}
