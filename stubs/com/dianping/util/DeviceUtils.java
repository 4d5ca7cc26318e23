/**
 * Stand-in for the app framework's device info (stubs/, not the real framework): cxInfo(scene) is a
 * JSON text from Build fields and the scene; dpid() is an id made once and kept in prefs "device".
 */
package com.dianping.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dianping.app.DPApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class DeviceUtils {

    /** e.g. {"scene":"login","brand":"…","model":"…","os":"…","sdk":35,"dpid":"…"} */
    public static String cxInfo(String scene) {
        JSONObject json = new JSONObject();
        try {
            json.put("scene", scene);
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("os", Build.VERSION.RELEASE);
            json.put("sdk", Build.VERSION.SDK_INT);
            json.put("dpid", dpid());
        } catch (JSONException e) {
            // keys and values are plain
        }
        return json.toString();
    }

    public static synchronized String dpid() {
        SharedPreferences prefs = DPApplication.instance().getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = prefs.getString("dpid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("dpid", id).commit();
        }
        return id;
    }
}
