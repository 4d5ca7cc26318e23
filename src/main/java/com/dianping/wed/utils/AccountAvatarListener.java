/*
 * Callback that WedAccountService.updateAvatar invokes on each registered listener, without
 * arguments.
 */
package com.dianping.wed.utils;

public interface AccountAvatarListener {
    public void onAvatarChanged();
}
