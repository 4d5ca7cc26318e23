/*
 * Supplies the agent-based host activity with its content, returning a new SettingsFragment on
 * each getAgentFragment call.
 */
package com.dianping.wed.activity;

import com.dianping.base.app.loader.AgentActivity;
import com.dianping.base.app.loader.AgentFragment;
import com.dianping.wed.fragment.SettingsFragment;

public class SettingsActivity extends AgentActivity {
    @Override
    protected AgentFragment getAgentFragment() {
        return new SettingsFragment();
    }

}
