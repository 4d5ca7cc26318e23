/** Stand-in for the framework's text view that takes a statistics name, unused here (stubs/, not the real framework). */
package com.dianping.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NovaTextView extends TextView {

    public NovaTextView(Context context) {
        super(context);
    }

    public NovaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGAString(String elementId) {
    }
}
