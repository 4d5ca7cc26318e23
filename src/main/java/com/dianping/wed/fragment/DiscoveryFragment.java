/*
 * Builds the discovery screen as a fragment whose content is two cell agents, a category agent and
 * an excellent agent, registered under the fixed keys "discovery/category" and
 * "discovery/excellent". It inflates a layout holding a pull-to-refresh list and an error view,
 * and makes the list the container for the agents. From onActivityCreated to onDestroy it listens
 * for city switches and forwards a "cityswitch" flag to both agents. requestFailed swaps the list
 * for the error view once both agents have failed. Tapping the error view swaps them back and asks
 * each agent to refresh.
 */
package com.dianping.wed.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.app.CityConfig;
import com.dianping.base.app.loader.AdapterAgentFragment;
import com.dianping.base.app.loader.AgentInfo;
import com.dianping.base.app.loader.AgentListConfig;
import com.dianping.base.app.loader.CellAgent;
import com.dianping.model.City;
import com.dianping.wed.R;
import com.dianping.wed.agent.CategoryAgent;
import com.dianping.wed.agent.DiscoveryBaseAgent;
import com.dianping.wed.agent.ExcellentAgent;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DiscoveryFragment extends AdapterAgentFragment implements CityConfig.SwitchListener, View.OnClickListener{
    PullToRefreshListView pullToRefreshListView;
    View errorView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewContent = LayoutInflater.from(getContext()).inflate(R.layout.dpwed_fragment_discovery, container, false);
        pullToRefreshListView = (PullToRefreshListView) viewContent.findViewById(R.id.agentlist);
        // The pull gesture is turned off, so the list cannot trigger a reload itself; reloading
        // after a failure goes through the error view's click handler instead.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        errorView = viewContent.findViewById(R.id.error);
        errorView.setOnClickListener(this);
        // Registers the list as the agent container; this happens in onCreateView, so the list
        // exists before any agent is attached.
        setAgentContainerListView(pullToRefreshListView);
        return viewContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration is paired with removeListener in onDestroy, so city-switch callbacks stop
        // reaching this fragment after it is destroyed.
        cityConfig().addListener(this);
    }

    @Override
    public void onDestroy() {
        cityConfig().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected ArrayList<AgentListConfig> generaterDefaultConfigAgentList() {
        ArrayList<AgentListConfig> configs = new ArrayList<AgentListConfig>();
        configs.add(new AgentListConfig() {
            @Override
            public boolean shouldShow() {
                return true;
            }

            @Override
            public Map<String, AgentInfo> getAgentInfoList() {
                Map<String, AgentInfo> map = new HashMap<String, AgentInfo>();
                // The "000" pattern zero-pads to three digits, so 0L formats as "000" and 1L as
                // "001", giving the two agents distinct fixed-width strings.
                DecimalFormat df = new DecimalFormat("000");
                map.put("discovery/category", new AgentInfo(CategoryAgent.class, df.format(0L)));
                map.put("discovery/excellent", new AgentInfo(ExcellentAgent.class, df.format(1L)));
                return map;
            }

            @Override
            public Map<String, Class<? extends CellAgent>> getAgentList() {
                return null;
            }
        });
        return configs;
    }

    @Override
    public void onCitySwitched(City from, City to) {
        Bundle b = new Bundle();
        b.putBoolean("cityswitch", true);
        // One Bundle instance carrying cityswitch=true is sent to both keys; an agent that changes
        // it changes what the other receives.
        dispatchAgentChanged("discovery/category", b);
        dispatchAgentChanged("discovery/excellent", b);
    }

    public void requestFailed() {
        CellAgent cateAgent = findAgent("discovery/category");
        int cateStatus = DiscoveryBaseAgent.STATE_NONE;
        if (cateAgent != null && cateAgent instanceof CategoryAgent) {
            cateStatus = ((CategoryAgent)cateAgent).getLoadingState();
        }
        CellAgent exceAgent = findAgent("discovery/excellent");
        int exceStatus = DiscoveryBaseAgent.STATE_NONE;
        if (exceAgent != null && exceAgent instanceof ExcellentAgent) {
            exceStatus = ((ExcellentAgent)exceAgent).getLoadingState();
        }
        // The error view replaces the list only when both agents report STATE_ERROR; a missing
        // agent or one of another type counts as STATE_NONE, so the list stays.
        if(cateStatus == DiscoveryBaseAgent.STATE_ERROR && exceStatus == DiscoveryBaseAgent.STATE_ERROR) {
            errorView.setVisibility(View.VISIBLE);
            pullToRefreshListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.error) {
            // Reverses the swap made in requestFailed, showing the list again before the reloads
            // start.
            pullToRefreshListView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            CellAgent cateAgent = findAgent("discovery/category");
            CellAgent exceAgent = findAgent("discovery/excellent");
            // The excellent agent is refreshed before the category agent; a key with no agent, or
            // an agent of an unexpected type, is skipped without error.
            if (exceAgent != null && exceAgent instanceof ExcellentAgent) {
                ((ExcellentAgent)exceAgent).refresh();
            }
            if (cateAgent != null && cateAgent instanceof CategoryAgent) {
                ((CategoryAgent)cateAgent).refresh();
            }
        }
    }
}
