/** Stand-in for the framework's image button that takes a statistics name, unused here (stubs/, not the real framework). */
package com.dianping.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CustomImageButton extends ImageButton {

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGAString(String elementId) {
    }
}
