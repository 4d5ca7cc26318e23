/** Stand-in for the framework's debug panel behind dpwed://debug (stubs/, not the real framework). */
package com.dianping.base.debug;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.dianping.base.app.NovaActivity;
import com.dianping.dataservice.mapi.MApiDebugAgent;

/** Shows where MApi requests go: the debug agent's switch domain, or the default hosts. */
public class DebugPanelActivity extends NovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("调试面板");
        String domain = ((MApiDebugAgent) getService("mapi_debug")).switchDomain();
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setPadding(0, 40, 0, 0);
        text.setText("MApi 服务器：" + (TextUtils.isEmpty(domain) ? "默认" : domain));
        setContentView(text);
    }
}
