/*
 * Holds a cell agent's load state, one of the four STATE_ constants, which subclasses set as
 * requests start, fail or finish. getLoadingState reads that state, and refresh does nothing
 * unless overridden.
 */
package com.dianping.wed.agent;

import com.dianping.base.app.loader.AdapterCellAgent;

public abstract class DiscoveryBaseAgent extends AdapterCellAgent {

    public static final int STATE_NONE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_ERROR = 2;
    public static final int STATE_FINISH = 3;

    int runningState = STATE_NONE;

    public int getLoadingState() {
        return runningState;
    }

    public DiscoveryBaseAgent(Object fragment) {
        super(fragment);
    }

    public void refresh() {
    }
}
