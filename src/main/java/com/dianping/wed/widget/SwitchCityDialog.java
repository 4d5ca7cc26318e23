/*
 * Builds a small confirmation dialog entirely in code. The constructor assembles a white vertical
 * panel holding the message and both buttons, and the chained setters fill them in afterwards.
 * bindButton is the path both button setters share: it gives a button its text, makes it visible
 * and wires its click to the caller's listener followed by dismiss().
 */
package com.dianping.wed.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.util.ViewUtils;

/**
 * Asks whether to switch to the located city: a message and two buttons, one above the other.
 * The setters may be called before or after show(); they change the dialog as it is. A button
 * stays hidden until it is given a text, calls its listener with this dialog and then dismisses
 * it.
 */
public class SwitchCityDialog extends Dialog {

    private final TextView contentView;
    private final TextView positiveButton;
    private final TextView negativeButton;

    public SwitchCityDialog(Context context) {
        super(context);
        // requestWindowFeature must run before setContentView at the end of the constructor;
        // Android rejects window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = ViewUtils.dip2px(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(padding, padding, padding, padding);

        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentView.setTextColor(0xFF333333);
        contentView.setPadding(0, 0, 0, padding);
        layout.addView(contentView);

        // The positive button is pink with white text and the negative one is light grey with dark
        // text. The order of the addView calls puts the positive button above the negative one.
        positiveButton = newButton(context, 0xFFFF6F8F, Color.WHITE);
        layout.addView(positiveButton, buttonParams(context));
        negativeButton = newButton(context, 0xFFF4F4F4, 0xFF333333);
        layout.addView(negativeButton, buttonParams(context));

        setContentView(layout);
    }

    /**
     * Buttons start GONE, so a button that is never bound takes no space in the panel.
     */
    private static TextView newButton(Context context, int background, int textColor) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(textColor);
        button.setBackgroundColor(background);
        button.setVisibility(View.GONE);
        return button;
    }

    /**
     * Each button gets its own params: full width, 44 dp tall, with 8 dp above it.
     */
    private static LinearLayout.LayoutParams buttonParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ViewUtils.dip2px(context, 44));
        params.topMargin = ViewUtils.dip2px(context, 8);
        return params;
    }

    public SwitchCityDialog setContent(String content) {
        contentView.setText(content);
        return this;
    }

    public SwitchCityDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        bindButton(positiveButton, text, listener, DialogInterface.BUTTON_POSITIVE);
        return this;
    }

    public SwitchCityDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        bindButton(negativeButton, text, listener, DialogInterface.BUTTON_NEGATIVE);
        return this;
    }

    /**
     * which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so a single listener can tell the two buttons
     * apart. Calling a setter again replaces both the text and the click handler.
     */
    private void bindButton(TextView button, String text, final DialogInterface.OnClickListener listener, final int which) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(SwitchCityDialog.this, which);
                }
                // dismiss() runs after the listener, so the listener still sees the dialog
                // showing. A null listener only closes the dialog.
                dismiss();
            }
        });
    }
}
