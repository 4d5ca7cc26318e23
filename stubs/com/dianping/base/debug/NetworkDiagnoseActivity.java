/** Stand-in for the framework's network diagnosis screen behind dpwed://networkdiagnose (stubs/, not the real framework). */
package com.dianping.base.debug;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.dianping.base.app.NovaActivity;

/** Shows whether the device has a connected network. */
public class NetworkDiagnoseActivity extends NovaActivity {

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("网络诊断");
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setPadding(0, 40, 0, 0);
        String type = info == null ? null : info.getTypeName();
        text.setText(info == null || !info.isConnected() ? "网络未连接"
                : type == null || type.isEmpty() ? "网络已连接" : "网络已连接：" + type);
        setContentView(text);
    }
}
