/** Stand-in for the framework's button that carries a statistics name (stubs/, not the real framework). */
package com.dianping.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class NovaButton extends Button {

    /** Statistics element name, kept for the statistics of taps. */
    protected String gaString;

    public NovaButton(Context context) {
        super(context);
    }

    public NovaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NovaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGAString(String elementId) {
        gaString = elementId;
    }
}
