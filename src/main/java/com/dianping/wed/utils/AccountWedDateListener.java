/*
 * Callback that WedAccountService.updateWeddingDate invokes with the server's message after saving
 * it.
 */
package com.dianping.wed.utils;

/**
 * 婚期变化
 */
public interface AccountWedDateListener {
    public void onAccountWedDateChanged(String message);
}
