/*
 * Holds one place's id, status, name, location, station address and source JSON, all fixed at
 * construction. It works out a postal address from the location only when first asked, and keeps
 * it for later calls.
 */
package com.zalmevik.nextcharge;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.json.JSONObject;

public class PlaceInfo {

    private final String mId;
    private final String mStatus;
    private final String mName;
    private final Location mLocation;
    private final String mAddressStation;
    private Address mAddress;
    private final JSONObject mJson;

    PlaceInfo(String id, String status, String name, Location location, String addressStation, JSONObject json) {
        mId = id;
        mStatus = status;
        mName = name;
        mLocation = location;
        mAddressStation = addressStation;
        mJson = json;
    }

    public String getId() {
        return mId;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getName() {
        return mName;
    }

    public Location getLocation() {
        return mLocation;
    }

    public String getAddressStation() { return mAddressStation; }

    public JSONObject getmJson() { return mJson; }

    /**
     * Geocodes through LocationUtil on the first call and keeps the result. If the lookup yields
     * null, the next call tries again, so a repeated failure costs one lookup per call.
     */
    public Address getAddress(Geocoder geocoder) {
        if (mAddress == null) {
            mAddress = LocationUtil.getAddressForLocation(geocoder, mLocation);
        }
        return mAddress;
    }

    @Override
    public String toString() {
        return "[" + mName + ", " + mLocation + "]";
    }

}
