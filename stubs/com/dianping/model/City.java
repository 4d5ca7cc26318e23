/** Stand-in for the app framework's city model (stubs/, not the real framework): id, name, url; Parcelable for Intent extras. */
package com.dianping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dianping.archive.DPObject;

public class City implements Parcelable {

    public static final City DEFAULT = new City(1, "上海");

    private final int id;
    private final String name;
    private final String url;

    public City(int id, String name) {
        this(id, name, null);
    }

    public City(int id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    /** Reads the server's city object: ID, Name, Url. */
    public static City fromDPObject(DPObject obj) {
        return new City(obj.getInt("ID"), obj.getString("Name"), obj.getString("Url"));
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String url() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(url);
    }

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel in) {
            return new City(in.readInt(), in.readString(), in.readString());
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
}
