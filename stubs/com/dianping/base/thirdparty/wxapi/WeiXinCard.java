/** Stand-in for the framework's WeChat card helper: holds no state (stubs/, not the real framework). */
package com.dianping.base.thirdparty.wxapi;

public class WeiXinCard {

    private static final WeiXinCard INSTANCE = new WeiXinCard();

    public static WeiXinCard instance() {
        return INSTANCE;
    }

    /** Releases the helper's state; there is none here. */
    public void uninit() {
    }
}
