/*
 * Stand-in for Google Maps Android API v2's Polyline (play-services-maps): a line that the
 * stand-in GoogleMap keeps.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public int getColor() {
        return options.getColor();
    }
}
