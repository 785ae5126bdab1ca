/*
 * Stand-in for Google Maps Android API v2's BitmapDescriptor (play-services-maps): a marker image,
 * here only the hue of a default marker.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
