/*
 * Stand-in for the Google Maps library: a plain grey area in place of the map. Dragging it pans
 * the GoogleMap's camera as a map would (by the ground one screen pixel covers at the camera's
 * zoom), so a point can still be chosen by moving the centre.
 */
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /**
     * Hands the map to the callback on the main thread, after this call returns.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.LTGRAY);
        final float density = inflater.getContext().getResources().getDisplayMetrics().density;
        view.setOnTouchListener(new View.OnTouchListener() {
            private float lastX;
            private float lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    CameraPosition position = map.getCameraPosition();
                    if (position.target != null) {
                        // At zoom z the world is 256 * 2^z dp wide.
                        double degreesPerPixel = 360.0 / (256 * Math.pow(2, position.zoom) * density);
                        double latitude = position.target.latitude + (event.getY() - lastY) * degreesPerPixel;
                        double longitude = position.target.longitude - (event.getX() - lastX) * degreesPerPixel;
                        latitude = Math.max(-85, Math.min(85, latitude));
                        longitude = ((longitude + 540) % 360) - 180;
                        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            }
        });
        return view;
    }
}
