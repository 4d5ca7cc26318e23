package ralraro.config;

import com.tencent.wns.client.WnsChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Configs the channel service holds (e.g. "wns.http.hostmapping"). sync() fetches the config
 * named in the params from the service; reload() puts what was fetched in use for get().
 */
public class ConfigManager {

    private static final ConfigManager instance = new ConfigManager();

    private ConfigParams params = new ConfigParams();
    private final Map<String, String> fetched = new HashMap<String, String>();
    private volatile Map<String, String> loaded = new HashMap<String, String>();

    public static ConfigManager getInstance() {
        return instance;
    }

    public synchronized ConfigParams getParams() {
        return params;
    }

    public synchronized void setParams(ConfigParams params) {
        this.params = params;
    }

    public synchronized void sync() {
        String name = params.getString(ConfigParams.KEY_CONFIG_NAME);
        if (name != null) {
            String value = WnsChannel.get().getConfig(name);
            if (value == null) {
                fetched.remove(name);
            } else {
                fetched.put(name, value);
            }
        }
    }

    public synchronized void reload() {
        loaded = new HashMap<String, String>(fetched);
    }

    /** The loaded value of a config, or null. */
    public String get(String name) {
        return loaded.get(name);
    }
}
