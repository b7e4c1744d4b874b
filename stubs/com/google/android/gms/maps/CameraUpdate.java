package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps library: a camera move made by CameraUpdateFactory.
 */
public final class CameraUpdate {
    final LatLng target;
    /**
     * NaN keeps the map's zoom.
     */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
