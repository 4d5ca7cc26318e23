/**
 * Stand-in for the app framework's location service (stubs/, not the real framework). It plays the
 * device: no fix until one is set with setLocation({Lat, Lng, City:{ID, Name}}), which tells the listeners.
 */
package com.dianping.locationservice;

import android.content.Context;

import com.dianping.archive.DPObject;

import java.util.ArrayList;

public class LocationService {

    private final ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();
    private DPObject location;

    public LocationService(Context context) {
    }

    /** {Lat, Lng, City:{ID, Name}}, or null without a fix. */
    public DPObject location() {
        return location;
    }

    public DPObject city() {
        return location == null ? null : location.getObject("City");
    }

    public void setLocation(DPObject location) {
        this.location = location;
        for (LocationListener l : new ArrayList<LocationListener>(listeners)) {
            l.onLocationChanged(this);
        }
    }

    public void addListener(LocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LocationListener listener) {
        listeners.remove(listener);
    }
}
