/*
 * Base activity for React pages whose page name can be set at runtime, falling back to the
 * parent's name while pageName is null or empty.
 */
package com.dianping.wed.react.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.dianping.app.DPActivity;

public class WeddingReactBaseActivity extends DPActivity {

    protected String pageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getPageName() {
        return TextUtils.isEmpty(pageName) ? super.getPageName() : pageName;
    }

    /**
     * GAHelperModule calls this on page-view reports; the body is empty, so the name is ignored
     * unless a subclass overrides it.
     */
    public void componentDidMount(String pageName){

    }
}
