/**
 * Stand-in for the app framework's agent activity: shows the AgentFragment that getAgentFragment()
 * returns and hands activity results to it (stubs/, not the real framework).
 */
package com.dianping.base.app.loader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.dianping.base.app.NovaActivity;

public abstract class AgentActivity extends NovaActivity {

    /** Fixed id (outside the 0x7f resource range) so a restored fragment finds its container. */
    static final int CONTENT_ID = 0x00a9e001;

    private AgentFragment agentFragment;

    protected abstract AgentFragment getAgentFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(CONTENT_ID);
        setContentView(content);
        Fragment restored = getSupportFragmentManager().findFragmentById(CONTENT_ID);
        if (restored instanceof AgentFragment) {
            agentFragment = (AgentFragment) restored;
        } else {
            agentFragment = getAgentFragment();
            getSupportFragmentManager().beginTransaction().add(CONTENT_ID, agentFragment).commit();
        }
    }

    /**
     * Results of activities started by the fragment reach it through FragmentActivity (request code
     * with a fragment index in its upper bits); results of activities this activity started itself
     * (e.g. the photo chooser and crop that agents start on their context) are passed on here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode >> 16) == 0 && agentFragment != null && agentFragment.isAdded()) {
            agentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
