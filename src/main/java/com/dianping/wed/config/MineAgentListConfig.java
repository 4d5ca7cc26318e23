/*
 * Agent configuration for the "mine" page that is always shown and registers a top cell and a sale
 * cell.
 */
package com.dianping.wed.config;

import com.dianping.base.app.loader.AgentInfo;
import com.dianping.base.app.loader.AgentListConfig;
import com.dianping.base.app.loader.CellAgent;
import com.dianping.wed.agent.MineSaleAgent;
import com.dianping.wed.agent.MineTopAgent;

import java.util.HashMap;
import java.util.Map;

public class MineAgentListConfig implements AgentListConfig {

    @Override
    public boolean shouldShow() {
        return true;
    }

    @Override
    public Map<String, AgentInfo> getAgentInfoList() {
        // Each call builds a new map with two entries, keyed by cell name.
        HashMap<String, AgentInfo> maps = new HashMap<>();
        maps.put("mine/head_top", new AgentInfo(MineTopAgent.class, "0010Mine.00Top"));
        maps.put("mine/head_sale", new AgentInfo(MineSaleAgent.class, "0050Mine.00Sale"));
        return maps;
    }

    @Override
    public Map<String, Class<? extends CellAgent>> getAgentList() {
        // Supplies no plain class map; the agents come only from getAgentInfoList.
        return null;
    }
}
