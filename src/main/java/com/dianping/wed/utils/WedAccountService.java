/*
 * Caches wedding-date fields from a server DPObject in the account preferences and notifies date
 * listeners. It also fans out avatar-change notifications. The constructor registers this object
 * with the application's account service, so an account change to id 0 wipes the cache. The
 * getters read only from preferences and return defaults when a key is missing.
 */
package com.dianping.wed.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.accountservice.AccountListener;
import com.dianping.accountservice.AccountService;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WedAccountService implements AccountListener {

	private final ArrayList<AccountWedDateListener> listeners = new ArrayList<AccountWedDateListener>();
	private final ArrayList<AccountAvatarListener> avatarListeners = new ArrayList<AccountAvatarListener>();
	Context context;
	SharedPreferences preferences;
	/**
	 * Pattern getDate uses to parse the stored wedtime string.
	 */
	final String FORMAT = "yyyy-MM-dd";

	public WedAccountService(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(
				SPConstant.SPKEY_WED_ACCOUNT, Context.MODE_PRIVATE);
		DPApplication.instance().accountService().addListener(this);
	}

	@Override
	public void onAccountChanged(AccountService sender) {
		// An id of 0 clears every cached key, so message(), isSetting() and date() fall back to
		// their defaults.
		if (sender.id() == 0) {
			preferences.edit().clear().commit();
		}
	}

	@Override
	public void onProfileChanged(AccountService sender) {

	}

	public void addWedDateListener(AccountWedDateListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeWedDateListener(AccountWedDateListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	public void addWedAvatarListener(AccountAvatarListener listener) {
		if (listener != null) {
			avatarListeners.add(listener);
		}
	}

	public void removeWedAvatarListener(AccountAvatarListener listener) {
		if (listener != null) {
			avatarListeners.remove(listener);
		}
	}

	/**
	 * A null object is ignored. All four fields are committed before listeners are called, so a
	 * listener reading the getters sees the new values.
	 */
	public void updateWeddingDate(DPObject dpObject) {
		if (dpObject != null) {
			String message = dpObject.getString("Message");
			int count = dpObject.getInt("CountDown");
			String hasWedTime = dpObject.getString("HasWedTime");
			String wedTime = dpObject.getString("WedTime");

			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("message", message);
			edit.putInt("count", count);
			edit.putString("haswedtime", hasWedTime);
			edit.putString("wedtime", wedTime);
			edit.commit();

			for (AccountWedDateListener l : listeners) {
				l.onAccountWedDateChanged(message);
			}
		}
	}

	public void updateAvatar() {
		for (AccountAvatarListener l : avatarListeners) {
			l.onAvatarChanged();
		}
	}

	public String message() {
		return preferences == null ? "" : preferences.getString(
				"message", "");
	}

	/**
	 * A missing value or "0" means no wedding date is set; any other stored string counts as set.
	 */
	public boolean isSetting() {
		String haswed = preferences == null ? "0" : preferences.getString(
				"haswedtime", "0");
		return !"0".equals(haswed);
	}

	public String date() {
		return preferences == null ? "" : preferences.getString(
				"wedtime", "");
	}

	/**
	 * Parses wedtime as yyyy-MM-dd. Returns null if the stored text does not parse, for example
	 * the empty default.
	 */
	public Date getDate() {
		if (preferences != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
			try {
				return sdf.parse(date());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

}
