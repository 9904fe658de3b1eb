package com.zalmevik.nextcharge;

/** The details SessionFinder finds for a car screen's session. */
class PlaceDetails {
}
