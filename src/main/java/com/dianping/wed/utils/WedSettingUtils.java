/*
 * Keeps a picture-switch setting as a string in the settings preferences and attaches it to MApi
 * requests as the "parama-picswitch" header.
 */
package com.dianping.wed.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.dataservice.mapi.MApiRequest;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WedSettingUtils {

	/**
	 * The int is stored as text, so 1 becomes "1".
	 */
	public static void setPicSwitch(int switcher,Context context) {
		if (context != null) {
			SharedPreferences preference = context.getSharedPreferences(
					SPConstant.SPKEY_WED_SETTING, Context.MODE_PRIVATE);
			preference.edit()
					.putString("picSwitch", switcher + "").commit();
		}
	}

	/**
	 * Returns "0" when no value is stored or when context is null.
	 */
	public static String picSwitch(Context context) {
		if (context != null) {
			SharedPreferences preference = context.getSharedPreferences(
					SPConstant.SPKEY_WED_SETTING, Context.MODE_PRIVATE);
			return preference.getString("picSwitch", "0");
		}
		return "0";
	}
	
	/**
	 * Adds the header to the given request and returns that same object. A null request gives
	 * null.
	 */
	public static MApiRequest transferRequest(MApiRequest request, Context context) {
		if (request == null) {
			return null;
		} else {
			ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("parama-picswitch", picSwitch(context)));
			request.addHeaders(headers);
			return request;
		}

	}

}
