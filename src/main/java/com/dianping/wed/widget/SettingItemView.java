/*
 * Settings row whose trailing widget is either an image or a toggle. setToggleStyle switches
 * between the two and stores the switch listener. onCheckedChanged forwards each toggle change to
 * that listener, but only while toggle mode holds one.
 */
package com.dianping.wed.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dianping.wed.R;
import com.dianping.widget.view.NovaRelativeLayout;

public class SettingItemView extends NovaRelativeLayout implements CompoundButton.OnCheckedChangeListener {

    OnSettingSwitchListener onSettingSwitchListener;
    ToggleButton toggleButton;
    TextView textView;
    ImageView imageView;

    /**
     * Starts false, meaning image mode. setToggleStyle acts only when the mode changes, so a
     * repeat call with the same isToggle ignores its new listener and isCheck.
     */
    boolean toggleStype = false;

    public SettingItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingItemView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textView = (TextView) findViewById(R.id.dpwed_textview_setting_item);
        imageView = (ImageView) findViewById(R.id.dpwed_imageview_setting_item);
        toggleButton = (ToggleButton) findViewById(R.id.dpwed_togglebutton_setting_item);
        // Checked changes reach onCheckedChanged, which forwards them to onSettingSwitchListener.
        toggleButton.setOnCheckedChangeListener(this);
    }

    public static interface OnSettingSwitchListener {

        public void onSwitch(boolean isCheck);
    }

    public void setTitle(CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void setToggleStyle(boolean isToggle, OnSettingSwitchListener listener, boolean isCheck) {
        if (isToggle != this.toggleStype) {
            if (isToggle) {
                toggleButton.setVisibility(VISIBLE);
                imageView.setVisibility(GONE);
                onSettingSwitchListener = listener;
                // The listener is assigned before setChecked, so if isCheck differs from the
                // current state, onSwitch fires at once.
                toggleButton.setChecked(isCheck);
            } else {
                toggleButton.setVisibility(GONE);
                imageView.setVisibility(VISIBLE);
                // In image mode toggle changes are no longer forwarded.
                onSettingSwitchListener = null;
            }
            this.toggleStype = isToggle;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (onSettingSwitchListener != null) {
            onSettingSwitchListener.onSwitch(isChecked);
        }
    }
}
