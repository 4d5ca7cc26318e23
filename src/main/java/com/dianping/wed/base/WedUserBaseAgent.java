/*
 * Base cell agent that gives subclasses a way to reach the application's shared WedAccountService.
 */
package com.dianping.wed.base;

import com.dianping.base.app.NovaActivity;
import com.dianping.base.app.loader.CellAgent;
import com.dianping.wed.app.NovaWedApplication;
import com.dianping.wed.utils.WedAccountService;

public class WedUserBaseAgent extends CellAgent {


    public WedUserBaseAgent(Object obj) {
        super(obj);
    }

    /**
     * Returns null unless the context is a NovaActivity whose application is a NovaWedApplication,
     * so callers must check for null.
     */
    protected WedAccountService wedAccountService() {
        if (getContext() instanceof NovaActivity && ((NovaActivity) getContext()).getApplication() instanceof NovaWedApplication) {
            return ((NovaWedApplication) ((NovaActivity) getContext()).getApplication()).getWedAccountService();
        }
        return null;
    }

}
