/** Stand-in for the pull-to-refresh library's base: holds the Mode enum (stubs/, not the real library). */
package com.dianping.widget.pulltorefresh;

public final class PullToRefreshBase {

    public enum Mode {
        BOTH, PULL_FROM_START, DISABLED;

        boolean pullsFromStart() {
            return this == BOTH || this == PULL_FROM_START;
        }
    }

    private PullToRefreshBase() {
    }
}
