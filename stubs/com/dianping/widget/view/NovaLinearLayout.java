/** Stand-in for the framework's linear layout that takes a statistics name, unused here (stubs/, not the real framework). */
package com.dianping.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class NovaLinearLayout extends LinearLayout {

    public NovaLinearLayout(Context context) {
        super(context);
    }

    public NovaLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGAString(String elementId) {
    }
}
