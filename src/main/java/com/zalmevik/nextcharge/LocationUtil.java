package com.zalmevik.nextcharge;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.List;

/**
 * Reverse geocoding for the car screens' places.
 */
class LocationUtil {

    /** The first address at that location, or null when there is none or the lookup fails. */
    static Address getAddressForLocation(Geocoder geocoder, Location location) {
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            return null;
        }
    }
}
