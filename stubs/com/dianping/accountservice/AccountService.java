/** Stand-in for the app framework's account service interface (stubs/, not the real framework). */
package com.dianping.accountservice;

import com.dianping.archive.DPObject;

public interface AccountService {
    /** Profile "UserID"; 0 when logged out. */
    int id();

    /** The profile login handed to update(), or null when logged out. */
    DPObject profile();

    /** Profile "Token", or null when logged out. */
    String token();

    /** Profile "NewToken", or null when logged out. */
    String newToken();

    void update(DPObject profile);

    void logout();

    void addListener(AccountListener listener);

    void removeListener(AccountListener listener);
}
