/*
 * Stand-in for Google Play services Maps' OnMapReadyCallback (the Maps API is not served): the
 * callback a SupportMapFragment calls with its map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
