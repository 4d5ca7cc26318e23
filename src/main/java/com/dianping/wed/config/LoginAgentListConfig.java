/*
 * Agent configuration for a login page that is always shown and registers one login cell.
 */
package com.dianping.wed.config;

import com.dianping.base.app.loader.AgentInfo;
import com.dianping.base.app.loader.AgentListConfig;
import com.dianping.base.app.loader.CellAgent;
import com.dianping.wed.agent.MineLoginAgent;

import java.util.HashMap;
import java.util.Map;

public class LoginAgentListConfig implements AgentListConfig {
    @Override
    public boolean shouldShow() {
        return true;
    }

    @Override
    public Map<String, AgentInfo> getAgentInfoList() {

        HashMap<String, AgentInfo> map = new HashMap<>();
        // The key "mine/login" is the cell's name; the AgentInfo pairs MineLoginAgent with its
        // second string.
        map.put("mine/login", new AgentInfo(MineLoginAgent.class, "000Mine.00Login"));
        return map;
    }

    @Override
    public Map<String, Class<? extends CellAgent>> getAgentList() {
        // Supplies no plain class map; this config's agents come only from getAgentInfoList.
        return null;
    }
}
