/** Stand-in for the framework's image button that carries a statistics name (stubs/, not the real framework). */
package com.dianping.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CustomImageButton extends ImageButton {

    /** Statistics element name, kept for the statistics of taps. */
    protected String gaString;

    public CustomImageButton(Context context) {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGAString(String elementId) {
        gaString = elementId;
    }
}
