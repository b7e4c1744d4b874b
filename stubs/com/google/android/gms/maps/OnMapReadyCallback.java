package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps library: handed the map by SupportMapFragment.getMapAsync.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
