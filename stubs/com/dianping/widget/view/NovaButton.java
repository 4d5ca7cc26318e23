/** Stand-in for the framework's button that takes a statistics name, unused here (stubs/, not the real framework). */
package com.dianping.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class NovaButton extends Button {

    public NovaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGAString(String elementId) {
    }
}
