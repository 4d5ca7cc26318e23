/**
 * Stand-in for the app framework's account service (stubs/, not the real framework): keeps the
 * profile JSON in SharedPreferences "account" so a login survives a restart, and tells listeners.
 */
package com.dianping.accountservice.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.accountservice.AccountListener;
import com.dianping.accountservice.AccountService;
import com.dianping.archive.DPObject;

import java.util.ArrayList;

public class DefaultAccountService implements AccountService {

    private final SharedPreferences prefs;
    private final ArrayList<AccountListener> listeners = new ArrayList<AccountListener>();
    private DPObject profile;

    public DefaultAccountService(Context context) {
        prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        String json = prefs.getString("profile", null);
        if (json != null) {
            try {
                profile = new DPObject(json);
            } catch (Exception e) {
                profile = null;
            }
        }
    }

    @Override
    public int id() {
        return profile == null ? 0 : profile.getInt("UserID");
    }

    @Override
    public DPObject profile() {
        return profile;
    }

    @Override
    public String token() {
        return profile == null ? null : profile.getString("Token");
    }

    @Override
    public String newToken() {
        return profile == null ? null : profile.getString("NewToken");
    }

    /** A different user, or any user after logged-out, is an account change; the same user a profile change. */
    @Override
    public void update(DPObject newProfile) {
        if (newProfile == null) {
            logout();
            return;
        }
        boolean accountChanged = profile == null || profile.getInt("UserID") != newProfile.getInt("UserID");
        profile = newProfile;
        prefs.edit().putString("profile", newProfile.toString()).remove("loginCanceled").commit();
        for (AccountListener l : new ArrayList<AccountListener>(listeners)) {
            if (accountChanged) {
                l.onAccountChanged(this);
            } else {
                l.onProfileChanged(this);
            }
        }
    }

    /** Drops the profile; listeners hear onAccountChanged only if someone was logged in. */
    @Override
    public void logout() {
        if (profile == null) {
            return;
        }
        profile = null;
        prefs.edit().remove("profile").commit();
        for (AccountListener l : new ArrayList<AccountListener>(listeners)) {
            l.onAccountChanged(this);
        }
    }

    /** The login screen was left without logging in: records it (pref "loginCanceled"); the next update() drops it. */
    public void cancelLogin() {
        prefs.edit().putBoolean("loginCanceled", true).commit();
    }

    @Override
    public void addListener(AccountListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }
}
