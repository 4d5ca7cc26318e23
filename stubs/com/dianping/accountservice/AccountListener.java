/** Stand-in for the app framework's account listener (stubs/, not the real framework). */
package com.dianping.accountservice;

public interface AccountListener {
    /** A user logged in, logged out or another user took over. */
    void onAccountChanged(AccountService sender);

    /** The same user's profile was replaced. */
    void onProfileChanged(AccountService sender);
}
