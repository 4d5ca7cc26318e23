package ralraro.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of a config sync, by key: 9 sync interval in ms, 10 name of the config to fetch (e.g.
 * "wns.http.hostmapping"), 11 and 12 flags (0 = off). Values are only kept here.
 */
public class ConfigParams {

    public static final int KEY_CONFIG_NAME = 10;

    private final Map<Integer, Object> params = new HashMap<Integer, Object>();

    public void setParam(int key, int value) {
        params.put(key, value);
    }

    public void setParam(int key, String value) {
        params.put(key, value);
    }

    /** The String value of key, or null. */
    public String getString(int key) {
        Object value = params.get(key);
        return value instanceof String ? (String) value : null;
    }
}
