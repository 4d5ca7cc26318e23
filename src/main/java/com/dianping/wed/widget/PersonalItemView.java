/*
 * List row with a title and either a subtitle or a network head image. setSubTitle and
 * setHeadImage each show their own view and hide the other. Child views are looked up in
 * onFinishInflate, so setters called earlier do nothing because of the null checks. Setters return
 * this so calls can be chained.
 */
package com.dianping.wed.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dianping.imagemanager.DPNetworkImageView;
import com.dianping.util.ViewUtils;
import com.dianping.wed.R;
import com.dianping.widget.view.NovaRelativeLayout;

public class PersonalItemView extends NovaRelativeLayout {

    TextView titleView;
    TextView subtitleView;
    DPNetworkImageView headImageView;

    public PersonalItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PersonalItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonalItemView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.dpwed_textview_personal_item_title);
        subtitleView = (TextView) findViewById(R.id.dpwed_textview_personal_item_subtitle);
        headImageView = (DPNetworkImageView) findViewById(R.id.dpwed_imageview_personal_head);
    }

    public PersonalItemView setTitle(CharSequence text) {
        if (titleView != null) {
            titleView.setText(text);
        }
        return this;
    }

    public PersonalItemView setSubTitle(CharSequence text) {
        if (subtitleView != null) {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(text);
        }
        // Showing a subtitle hides the head image.
        if (headImageView != null) {
            headImageView.setVisibility(GONE);
        }
        return this;
    }

    public TextView getSubTextView() {
        return this.subtitleView;
    }

    /**
     * Loads url into the head image, hides the subtitle and sets a minimum row height of 80dp.
     * setSubTitle does not undo that height.
     */
    public PersonalItemView setHeadImage(String url) {
        if (headImageView != null) {
            headImageView.setVisibility(VISIBLE);
            headImageView.setImage(url);
            setMinimumHeight(ViewUtils.dip2px(getContext(), 80));
        }
        if (subtitleView != null) {
            subtitleView.setVisibility(GONE);
        }
        return this;
    }

    public DPNetworkImageView getHeadImageView() {
        return headImageView;
    }
}
