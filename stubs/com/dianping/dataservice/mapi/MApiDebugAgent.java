/**
 * Stand-in for the framework's MApi debug setting (stubs/, not the real framework): the switch
 * domain (e.g. "http://127.0.0.1:34567") that every MApi request goes to, keeping its path and
 * query; null sends requests to their own host.
 */
package com.dianping.dataservice.mapi;

public class MApiDebugAgent {
    private volatile String switchDomain;

    public MApiDebugAgent() {
    }

    public void setSwitchDomain(String domainOrNull) {
        switchDomain = domainOrNull;
    }

    public String switchDomain() {
        return switchDomain;
    }
}
