/** Stand-in for the app framework's location model (stubs/, not the real framework): coordinates and the located city. */
package com.dianping.model;

public class Location {

    private final double latitude;
    private final double longitude;
    private final City city;

    public Location(double latitude, double longitude, City city) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
    }

    public double latitude() {
        return latitude;
    }

    public double longitude() {
        return longitude;
    }

    public City city() {
        return city;
    }
}
