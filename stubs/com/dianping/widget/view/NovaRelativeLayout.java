/** Stand-in for the framework's relative layout that takes a statistics name, unused here (stubs/, not the real framework). */
package com.dianping.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NovaRelativeLayout extends RelativeLayout {

    public NovaRelativeLayout(Context context) {
        super(context);
    }

    public NovaRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NovaRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGAString(String elementId) {
    }

    public void setGAString(String elementId, String title, int index) {
    }
}
