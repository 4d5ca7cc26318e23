/**
 * Stand-in for the app framework's current-city setting (stubs/, not the real framework): the city is
 * kept in SharedPreferences "cityconfig"; switching tells every SwitchListener.
 */
package com.dianping.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.model.City;

import java.util.ArrayList;

public class CityConfig {

    public interface SwitchListener {
        void onCitySwitched(City from, City to);
    }

    private final SharedPreferences prefs;
    private final ArrayList<SwitchListener> listeners = new ArrayList<SwitchListener>();

    public CityConfig(Context context) {
        prefs = context.getSharedPreferences("cityconfig", Context.MODE_PRIVATE);
    }

    /** The stored city; City(0, "") when none was ever set. */
    public City currentCity() {
        return new City(prefs.getInt("id", 0), prefs.getString("name", ""), prefs.getString("url", null));
    }

    public void switchCity(City to) {
        City from = currentCity();
        prefs.edit().putInt("id", to.id()).putString("name", to.name()).putString("url", to.url()).commit();
        for (SwitchListener l : new ArrayList<SwitchListener>(listeners)) {
            l.onCitySwitched(from, to);
        }
    }

    public void addListener(SwitchListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SwitchListener listener) {
        listeners.remove(listener);
    }
}
