/* Stand-in for Google Maps (see model/LatLng): the map's gesture and control switches, kept as set. */
package com.google.android.gms.maps;

/**
 * Settings are only stored and nothing reacts to them, unlike the real map, whose controls and
 * gestures change at once.
 */
public final class UiSettings {
    boolean zoomControls, myLocationButton, compass = true, rotate = true, tilt = true, scroll = true, zoom = true;

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }

    public void setTiltGesturesEnabled(boolean enabled) { tilt = enabled; }

    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoom = enabled; }

    public void setAllGesturesEnabled(boolean enabled) {
        rotate = tilt = scroll = zoom = enabled;
    }
}
