package com.dianping.wed.activity;

import android.os.Bundle;

import com.dianping.base.app.loader.AgentActivity;
import com.dianping.base.app.loader.AgentFragment;
import com.dianping.wed.fragment.PersonalFragment;

/**
 * Personal information screen behind dpwed://personal: avatar, nickname, phone, password, gender
 * and wedding date.
 */
public class PersonalActivity extends AgentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("个人信息");
    }

    @Override
    protected AgentFragment getAgentFragment() {
        return new PersonalFragment();
    }
}
