/*
 * Shows the personal page as an agent-hosting fragment whose agents depend on the host activity's
 * login state. onCreateView inflates the root and registers it as the agent container. The config
 * method picks the logged-in or login config and tints the root to match, and onResume rebuilds
 * the agents when the login state has changed since then. The config method reads rootView, so
 * onCreateView must have run first.
 */
package com.dianping.wed.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.base.app.NovaActivity;
import com.dianping.base.app.loader.AgentFragment;
import com.dianping.base.app.loader.AgentListConfig;
import com.dianping.wed.R;
import com.dianping.wed.config.LoginAgentListConfig;
import com.dianping.wed.config.MineAgentListConfig;

import java.util.ArrayList;

public class MineFragment extends AgentFragment {

    View rootView;
    /**
     * Cached login state, written by the config method and by onResume; it starts false until the
     * host activity is read.
     */
    boolean isLogined = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.dpwed_fragment_mine, container, false);
        setAgentContainerView((ViewGroup) rootView);
        return rootView;
    }

    @Override
    protected ArrayList<AgentListConfig> generaterDefaultConfigAgentList() {
        ArrayList<AgentListConfig> configs = new ArrayList<>();
        // A host that is not a NovaActivity leaves the flag at its previous value.
        if (getActivity() != null && getActivity() instanceof NovaActivity) {
            isLogined = ((NovaActivity) getActivity()).isLogined();
        }
        if (isLogined) {
            configs.add(new MineAgentListConfig());
            rootView.setBackgroundColor(getResources().getColor(R.color.dpwed_common_bg_color));
        } else {
            configs.add(new LoginAgentListConfig());
            rootView.setBackgroundColor(getResources().getColor(
                    R.color.light_simple_color));
        }
        return configs;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast is unconditional here, so the host must be a NovaActivity.
        boolean logined = ((NovaActivity) getActivity()).isLogined();
        // Only a change in login state triggers resetAgents, so ordinary resumes keep the current
        // agents.
        if (logined != isLogined) {
            isLogined = logined;
            resetAgents(null);
        }
    }
}
