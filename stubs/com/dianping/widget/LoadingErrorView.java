/** Stand-in for the app framework's load error row: a message and 点击重试, a tap retries (stubs/, not the real framework). */
package com.dianping.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoadingErrorView extends LinearLayout {

    public interface LoadRetry {
        void loadRetry(View v);
    }

    private final TextView messageView;
    private LoadRetry retry;

    public LoadingErrorView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        addView(messageView);
        TextView retryView = new TextView(context);
        retryView.setGravity(Gravity.CENTER);
        retryView.setText("点击重试");
        addView(retryView);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retry != null) {
                    retry.loadRetry(v);
                }
            }
        });
    }

    public void setErrorMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(message == null || message.isEmpty() ? GONE : VISIBLE);
    }

    public void setCallBack(LoadRetry retry) {
        this.retry = retry;
    }
}
