/*
 * Stand-in for Google Maps (Play services), which draws the map with a renderer this machine lacks.
 * Only the members the app calls; the map keeps its state so the app's code runs through it.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
