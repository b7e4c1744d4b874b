/*
 * Stand-in for the Places library: a place as a PlaceSelectionListener receives it. The stand-in
 * search never finds one.
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public abstract class Place {

    public enum Field {
        ID,
        NAME,
        LAT_LNG
    }

    public abstract String getId();

    public abstract String getName();

    public abstract LatLng getLatLng();
}
