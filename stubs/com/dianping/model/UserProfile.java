/** Stand-in for the app framework's user profile model (stubs/, not the real framework): wraps the profile DPObject. */
package com.dianping.model;

import com.dianping.archive.DPObject;

public class UserProfile {

    private final DPObject profile;

    public UserProfile(DPObject profile) {
        this.profile = profile;
    }

    public String nickName() {
        return profile.getString("NickName");
    }

    public String token() {
        return profile.getString("Token");
    }
}
