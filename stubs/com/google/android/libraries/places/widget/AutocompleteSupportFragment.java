/*
 * Stand-in for the Places library: there is no place search here. The fragment shows a line saying
 * so, and its listener is never called.
 */
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {

    /**
     * Accepted; no place is ever looked up.
     */
    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> placeFields) {
        return this;
    }

    /**
     * Accepted; no place is ever picked, so the listener is not called.
     */
    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        int padding = Math.round(12 * inflater.getContext().getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setText("Place search is not available; drag the map to choose a point.");
        return view;
    }
}
