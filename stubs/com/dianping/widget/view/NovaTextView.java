/** Stand-in for the framework's text view that carries a statistics name (stubs/, not the real framework). */
package com.dianping.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NovaTextView extends TextView {

    /** Statistics element name, kept for the statistics of taps. */
    protected String gaString;

    public NovaTextView(Context context) {
        super(context);
    }

    public NovaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NovaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGAString(String elementId) {
        gaString = elementId;
    }
}
