package com.dianping.wed.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.dianping.widget.view.NovaButton;

/**
 * The app's login and sign-up button: white text on the app's pink when enabled, on grey when
 * disabled.
 */
public class NovaWedButton extends NovaButton {

    private static final int ENABLED_COLOR = 0xFFFF6F8F;
    private static final int DISABLED_COLOR = 0xFFCCCCCC;

    public NovaWedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        setEnabled(isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setBackgroundColor(enabled ? ENABLED_COLOR : DISABLED_COLOR);
    }
}
