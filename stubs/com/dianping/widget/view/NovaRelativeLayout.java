/** Stand-in for the framework's relative layout that carries a statistics name (stubs/, not the real framework). */
package com.dianping.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NovaRelativeLayout extends RelativeLayout {

    /** Statistics element name, title and index, kept for the statistics of taps. */
    protected String gaString;
    protected String gaTitle;
    protected int gaIndex;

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
        gaString = elementId;
    }

    public void setGAString(String elementId, String title, int index) {
        gaString = elementId;
        gaTitle = title;
        gaIndex = index;
    }
}
