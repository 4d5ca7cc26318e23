/**
 * Stand-in for the app framework's cell agent: one part of an agent page, created by its AgentFragment
 * through the (Object host) constructor, adding its views as named cells (stubs/, not the real framework).
 */
package com.dianping.base.app.loader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dianping.accountservice.AccountService;
import com.dianping.app.DPApplication;
import com.dianping.base.app.NovaActivity;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;

public class CellAgent {

    private final AgentFragment fragment;
    /** Index of the AgentInfo this agent was made from; orders its cells. */
    final String index;

    public CellAgent(Object host) {
        fragment = (AgentFragment) host;
        index = fragment.creatingIndex;
    }

    public Context getContext() {
        return fragment.getActivity();
    }

    public AgentFragment getFragment() {
        return fragment;
    }

    /** The fragment's agent container (use as inflate parent). */
    public ViewGroup getParentView() {
        return fragment.agentContainer;
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public void addCell(String name, View view) {
        fragment.addCell(this, name, view, null);
    }

    public void removeAllCells() {
        fragment.removeCells(this);
    }

    /** Redraws this agent's cells by calling its own onAgentChanged(null). */
    public void dispatchAgentChanged(boolean all) {
        onAgentChanged(null);
    }

    public void onAgentChanged(Bundle bundle) {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public MApiRequest mapiGet(RequestHandler<MApiRequest, MApiResponse> handler, String url, CacheType type) {
        return fragment.mapiGet(handler, url, type);
    }

    public MApiService mapiService() {
        return fragment.mapiService();
    }

    public AccountService accountService() {
        return DPApplication.instance().accountService();
    }

    public boolean isLogined() {
        if (getContext() instanceof NovaActivity) {
            return ((NovaActivity) getContext()).isLogined();
        }
        return accountService().id() != 0;
    }

    public String token() {
        return accountService().token();
    }

    public int cityId() {
        return fragment.cityId();
    }

    public void startActivity(Intent intent) {
        fragment.startActivity(intent);
    }

    /** Goes through the fragment, so the result comes back to onActivityResult of every agent. */
    public void startActivityForResult(Intent intent, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }

    public void showProgressDialog(String message) {
        if (getContext() instanceof NovaActivity) {
            ((NovaActivity) getContext()).showProgressDialog(message);
        }
    }

    public void dismissDialog() {
        if (getContext() instanceof NovaActivity) {
            ((NovaActivity) getContext()).dismissDialog();
        }
    }

    public void showToast(String message) {
        if (getContext() instanceof NovaActivity) {
            ((NovaActivity) getContext()).showToast(message);
        } else {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
