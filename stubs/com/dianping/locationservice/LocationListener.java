/** Stand-in for the app framework's location listener (stubs/, not the real framework). */
package com.dianping.locationservice;

public interface LocationListener {
    void onLocationChanged(LocationService sender);
}
