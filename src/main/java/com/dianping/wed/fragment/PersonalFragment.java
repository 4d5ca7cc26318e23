package com.dianping.wed.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.dianping.accountservice.AccountService;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.base.app.loader.AgentInfo;
import com.dianping.base.app.loader.AgentListConfig;
import com.dianping.base.app.loader.CellAgent;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.wed.agent.PersonalAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Personal information page, laid out as the settings page, built from one fixed agent config
 * holding the personal agent. While it is alive, a new nickname broadcast by the nickname editor
 * is handed to that agent, and the account's profile is read again after each confirmed change.
 */
public class PersonalFragment extends SettingsFragment {

    static final String AGENT_PERSONAL = "personal/info";

    /**
     * The nickname editor sends com.dianping.action.PROFILE_EDIT with extra "newUserName"; the
     * agent reads that key from its onAgentChanged bundle. Broadcasts of the same action without
     * the extra (the gender change) are not passed on. Each of these broadcasts and the agent's
     * UPDATE_AVATAR follow a change the server has confirmed, so the account's profile is then
     * read again from user.bin and put into the account service (the mine header reads it).
     */
    private final BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("newUserName")) {
                Bundle bundle = new Bundle();
                bundle.putString("newUserName", intent.getStringExtra("newUserName"));
                dispatchAgentChanged(AGENT_PERSONAL, bundle);
            }
            final AccountService account = DPApplication.instance().accountService();
            if (account.token() != null) {
                mapiService().exec(BasicMApiRequest.mapiGet("https://m.api.dianping.com/user.bin?token=" + Uri.encode(account.token())
                        + "&newtoken=" + Uri.encode(account.newToken()) + "&userid=0&refresh=true", CacheType.DISABLED), profileHandler);
            }
        }
    };

    private final RequestHandler<MApiRequest, MApiResponse> profileHandler = new RequestHandler<MApiRequest, MApiResponse>() {
        @Override
        public void onRequestFinish(MApiRequest request, MApiResponse response) {
            AccountService account = DPApplication.instance().accountService();
            DPObject profile = (DPObject) response.result();
            if (account.id() == profile.getInt("UserID")) {
                account.update(profile);
            }
        }

        @Override
        public void onRequestFailed(MApiRequest request, MApiResponse response) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("com.dianping.action.PROFILE_EDIT");
        filter.addAction(PersonalAgent.ACTION_UPDATE_AVATAR);
        Context context = getActivity().getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(profileReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(profileReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        getActivity().getApplicationContext().unregisterReceiver(profileReceiver);
        super.onDestroy();
    }

    @Override
    protected ArrayList<AgentListConfig> generaterDefaultConfigAgentList() {
        ArrayList<AgentListConfig> configs = new ArrayList<>();
        configs.add(new AgentListConfig() {
            @Override
            public boolean shouldShow() {
                return true;
            }

            @Override
            public Map<String, AgentInfo> getAgentInfoList() {
                HashMap<String, AgentInfo> hashMap = new HashMap<>();
                hashMap.put(AGENT_PERSONAL, new AgentInfo(PersonalAgent.class, "0000Personal.00Info"));
                return hashMap;
            }

            @Override
            public Map<String, Class<? extends CellAgent>> getAgentList() {
                return null;
            }
        });
        return configs;
    }
}
