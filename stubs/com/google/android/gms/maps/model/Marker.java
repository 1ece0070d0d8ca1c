/*
 * Stand-in for Google Play services Maps' Marker (the Maps API is not served): a marker placed on
 * the GoogleMap stand-in, with the options it was added with.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public String getTitle() {
        return title;
    }
}
