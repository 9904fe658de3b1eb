package com.zalmevik.nextcharge;

/** Finds the details of the car screen's charging session. */
interface SessionFinder {
    PlaceDetails getSession();
}
