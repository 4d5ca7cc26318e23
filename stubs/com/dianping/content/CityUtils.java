/**
 * Stand-in for the app framework's city list store (stubs/, not the real framework): the list from the
 * last city answer is kept in memory, and the answer's raw JSON in files/cities.json so a later run
 * reads the list back.
 */
package com.dianping.content;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.model.City;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public class CityUtils {

    private static ArrayList<City> cities;

    /** A null array (answer without "List") keeps the current list. */
    public static synchronized void setCities(DPObject[] cityObjs, byte[] raw) {
        if (cityObjs == null) {
            return;
        }
        cities = toList(cityObjs);
        if (raw != null) {
            try {
                Files.write(file().toPath(), raw);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The list, or null when no city answer was ever stored. */
    public static synchronized ArrayList<City> getCities() {
        if (cities == null) {
            File f = file();
            if (f.isFile()) {
                try {
                    String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    DPObject[] list = new DPObject(json).getArray("List");
                    if (list != null) {
                        cities = toList(list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return cities;
    }

    public static City getCityById(int id) {
        ArrayList<City> list = getCities();
        if (list != null) {
            for (City c : list) {
                if (c.id() == id) {
                    return c;
                }
            }
        }
        return null;
    }

    private static ArrayList<City> toList(DPObject[] objs) {
        ArrayList<City> list = new ArrayList<City>();
        for (DPObject o : objs) {
            list.add(City.fromDPObject(o));
        }
        return list;
    }

    private static File file() {
        return new File(DPApplication.instance().getFilesDir(), "cities.json");
    }
}
