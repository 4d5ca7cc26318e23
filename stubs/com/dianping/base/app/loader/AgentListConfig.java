/** Stand-in for the app framework's agent list config (stubs/, not the real framework). */
package com.dianping.base.app.loader;

import java.util.Map;

public interface AgentListConfig {
    /** The fragment uses the first config that returns true. */
    boolean shouldShow();

    /** Agent name → class and index. */
    Map<String, AgentInfo> getAgentInfoList();

    /** Agent name → class; the app's configs return null and it is not read here. */
    Map<String, Class<? extends CellAgent>> getAgentList();
}
