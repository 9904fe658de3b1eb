/* Stand-in for Google Maps (see LatLng): a marker icon, kept as its drawable resource id. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
