/** Stand-in for the app framework's agent entry of an agent list config (stubs/, not the real framework). */
package com.dianping.base.app.loader;

public class AgentInfo {
    public final Class<? extends CellAgent> agentClass;
    /** Orders the agent and its cells among the fragment's agents (string order). */
    public final String index;

    public AgentInfo(Class<? extends CellAgent> agentClass, String index) {
        this.agentClass = agentClass;
        this.index = index;
    }
}
