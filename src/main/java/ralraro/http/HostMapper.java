package ralraro.http;

import org.json.JSONException;
import org.json.JSONObject;

import ralraro.config.ConfigManager;
import ralraro.log.WnsLog;

/**
 * Host names of server IPs, from the loaded config "wns.http.hostmapping": a JSON object such as
 * {"10.0.0.1":"api.example.com"}.
 */
public class HostMapper {

    /** The host name mapped to ip, or null when there is none. */
    public static String resolveHost(String ip) {
        String mapping = ConfigManager.getInstance().get("wns.http.hostmapping");
        if (mapping == null) {
            return null;
        }
        try {
            return new JSONObject(mapping).optString(ip, null);
        } catch (JSONException e) {
            WnsLog.error("HostMapper", "bad wns.http.hostmapping: " + e);
            return null;
        }
    }
}
