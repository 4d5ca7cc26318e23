/*
 * Hosts a fixed settings page as an agent fragment. onCreateView inflates the container, paints it
 * with the common background and registers it for agents. The config list always holds one config
 * that always shows and maps a single key to SettingAgent.
 */
package com.dianping.wed.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dianping.base.app.loader.AgentFragment;
import com.dianping.base.app.loader.AgentInfo;
import com.dianping.base.app.loader.AgentListConfig;
import com.dianping.base.app.loader.CellAgent;
import com.dianping.wed.R;
import com.dianping.wed.agent.SettingAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends AgentFragment {


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the root of this layout to be a LinearLayout, or it throws
        // ClassCastException.
        LinearLayout containerLayout = (LinearLayout) inflater
                .inflate(R.layout.dpwed_common_fragment, container, false);
        containerLayout.setBackgroundColor(getResources().getColor(R.color.dpwed_common_bg_color));
        setAgentContainerView(containerLayout);
        return containerLayout;
    }

    @Override
    protected ArrayList<AgentListConfig> generaterDefaultConfigAgentList() {
        ArrayList<AgentListConfig> configs = new ArrayList<>();
        // Anonymous config: shouldShow returns true whatever the state, so the settings agent is
        // always shown.
        configs.add(new AgentListConfig() {
            @Override
            public boolean shouldShow() {
                return true;
            }

            @Override
            public Map<String, AgentInfo> getAgentInfoList() {
                HashMap<String,AgentInfo> hashMap = new HashMap<>();
                // One entry, keyed "setting/top", pairs SettingAgent with its ordering string.
                hashMap.put("setting/top",new AgentInfo(SettingAgent.class,"0000Setting.00Top"));
                return hashMap;
            }

            @Override
            public Map<String, Class<? extends CellAgent>> getAgentList() {
                // This config supplies its agent only through the info map above; this map is left
                // null.
                return null;
            }
        });
        return configs;
    }
}
