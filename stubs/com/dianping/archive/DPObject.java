/**
 * Stand-in for the framework's server object (stubs/, not the real framework): a JSON object with
 * typed getters (a missing key gives null/0/false) and an editor that makes changed copies.
 * toString() is the JSON text.
 */
package com.dianping.archive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DPObject {
    private final JSONObject json;

    public DPObject(String json) {
        this(parse(json));
    }

    public DPObject(JSONObject json) {
        this.json = json;
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + text, e);
        }
    }

    public String getString(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public int getInt(String key) {
        return json.optInt(key);
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key);
    }

    public double getDouble(String key) {
        return json.optDouble(key, 0);
    }

    public DPObject getObject(String key) {
        JSONObject o = json.optJSONObject(key);
        return o == null ? null : new DPObject(o);
    }

    /** The array's objects (a non-object element gives null), or null when the key holds no array. */
    public DPObject[] getArray(String key) {
        JSONArray a = json.optJSONArray(key);
        if (a == null) {
            return null;
        }
        DPObject[] out = new DPObject[a.length()];
        for (int i = 0; i < out.length; i++) {
            JSONObject o = a.optJSONObject(i);
            out[i] = o == null ? null : new DPObject(o);
        }
        return out;
    }

    public String[] getStringArray(String key) {
        JSONArray a = json.optJSONArray(key);
        if (a == null) {
            return null;
        }
        String[] out = new String[a.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.isNull(i) ? null : a.optString(i);
        }
        return out;
    }

    public Editor edit() {
        return new Editor(parse(json.toString()));
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /** Changes a copy; generate() gives the new object, the original stays as it was. */
    public static class Editor {
        private final JSONObject json;

        Editor(JSONObject json) {
            this.json = json;
        }

        public Editor remove(String key) {
            json.remove(key);
            return this;
        }

        public Editor putString(String key, String value) {
            return put(key, value);
        }

        private Editor put(String key, Object value) {
            try {
                json.put(key, value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public DPObject generate() {
            return new DPObject(parse(json.toString()));
        }
    }
}
