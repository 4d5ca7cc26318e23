/** Stand-in for the framework's third-party sign-in links: a page on the MApi host (stubs/, not the real framework). */
package com.dianping.base.share.business;

import android.text.TextUtils;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.mapi.MApiDebugAgent;

public class ThirdLoginUrl {

    /** type 32 = QQ, 64 = WeChat. The page lives on the MApi switch domain when one is set. */
    public static String getThirdLoginUrl(int type) {
        MApiDebugAgent agent = (MApiDebugAgent) DPApplication.instance().getService("mapi_debug");
        String domain = agent.switchDomain();
        if (TextUtils.isEmpty(domain)) {
            domain = "http://m.dianping.com";
        }
        return domain + "/sns/thirdlogin.html?type=" + type;
    }
}
