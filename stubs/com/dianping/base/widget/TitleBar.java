/** Stand-in for the framework's screen title bar: left, centre and right slots built in code (stubs/, not the real framework). */
package com.dianping.base.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.wed.R;

/**
 * A bar of fixed height: a left container holding the back button, a centred title and a right
 * container for items. The left button starts as a back arrow that calls the activity's
 * onBackPressed.
 */
public class TitleBar extends FrameLayout {

    private final Activity activity;
    private final LinearLayout leftContainer;
    private final LinearLayout rightContainer;
    private final TextView titleView;
    private final ImageButton leftButton;

    private TitleBar(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.WHITE);

        titleView = new TextView(activity);
        titleView.setId(R.id.title_bar_center_view);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(Color.BLACK);
        int side = dp(96);
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        titleParams.setMargins(side, 0, side, 0);
        addView(titleView, titleParams);

        leftContainer = new LinearLayout(activity);
        leftContainer.setId(R.id.title_bar_left_container);
        leftContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(leftContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.CENTER_VERTICAL));

        rightContainer = new LinearLayout(activity);
        rightContainer.setId(R.id.title_bar_right_container);
        rightContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        rightContainer.setPadding(0, 0, dp(8), 0);
        addView(rightContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL));

        leftButton = new ImageButton(activity);
        leftButton.setBackgroundColor(Color.TRANSPARENT);
        leftButton.setScaleType(ImageView.ScaleType.CENTER);
        leftContainer.addView(leftButton, new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT));
        setLeftView(R.drawable.title_btn_back, null);
    }

    /** style is the caller's title-bar style code; this stand-in draws one style for all. */
    public static TitleBar build(Activity activity, int style) {
        TitleBar bar = new TitleBar(activity);
        bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bar.dp(48)));
        return bar;
    }

    /** iconRes -1 hides the left button; a null listener makes it go back. */
    public void setLeftView(int iconRes, View.OnClickListener listener) {
        if (iconRes == -1) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setImageResource(iconRes);
            leftButton.setVisibility(View.VISIBLE);
        }
        if (listener == null) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            };
        }
        leftButton.setOnClickListener(listener);
    }

    /** The back button in the left container. */
    public View getLeftView() {
        return leftButton;
    }

    /** Adds view to the right container under tag, replacing an item with the same tag. */
    public void addRightViewItem(View view, String tag, View.OnClickListener listener) {
        View old = rightContainer.findViewWithTag(tag);
        if (old != null) {
            rightContainer.removeView(old);
        }
        view.setTag(tag);
        view.setOnClickListener(listener);
        rightContainer.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /** Sets the bar's background (the name is spelled as the app calls it). */
    public void setBackgournd(Drawable drawable) {
        setBackground(drawable);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
