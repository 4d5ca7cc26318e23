/** Stand-in for the app framework's list adapter base: loading and error markers and their rows (stubs/, not the real framework). */
package com.dianping.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dianping.widget.LoadingErrorView;

public abstract class BasicAdapter extends BaseAdapter {

    /** Item marker for the row that loads the next page. */
    public static final Object LOADING = new Object();
    /** Item marker for the row that shows a load error. */
    public static final Object ERROR = new Object();

    /** A row with a spinner and 正在加载... (tagged LOADING, reused when convertView is one). */
    public View getLoadingView(ViewGroup parent, View convertView) {
        if (convertView != null && convertView.getTag() == LOADING) {
            return convertView;
        }
        Context context = parent.getContext();
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        row.setPadding(pad, pad, pad, pad);
        row.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        TextView text = new TextView(context);
        text.setText("正在加载...");
        text.setPadding(pad / 2, 0, 0, 0);
        row.addView(text);
        row.setTag(LOADING);
        return row;
    }

    /** A LoadingErrorView with the message and 点击重试; a tap calls retry.loadRetry(view) (tagged ERROR). */
    public View getFailedView(String message, LoadingErrorView.LoadRetry retry, ViewGroup parent, View convertView) {
        LoadingErrorView view = convertView instanceof LoadingErrorView && convertView.getTag() == ERROR
                ? (LoadingErrorView) convertView : new LoadingErrorView(parent.getContext());
        view.setTag(ERROR);
        view.setErrorMessage(message);
        view.setCallBack(retry);
        return view;
    }
}
