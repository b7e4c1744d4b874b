/*
 * Lets the user choose a location on a map, where the chosen point is the camera's centre. Its
 * coordinates are shown in tvLatLng and updated on every camera move. The map starts at the stored
 * custom location when AppPreference has one, otherwise at the session's current position, and a
 * place picked in the autocomplete field moves the camera there. The select button stores the
 * camera centre as the custom location and finishes with RESULT_OK; back finishes with
 * RESULT_CANCELED.
 */
package com.lannozo.lovelock.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.sharedpreference.AppPreference;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.utility.Log;

import java.util.Arrays;

public class MyLocationActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener {

    private static final String TAG = "lovelockMyLocationActivity";

    @BindView(R.id.tv_lat_lng)
    TextView tvLatLng;
    private AppPreference appPreference;
    /**
     * Null until onMapReady runs; selectLocation and the place listener both check for that.
     */
    private GoogleMap mMap;
    /**
     * Last place picked in the autocomplete field; onMapReady centres on it first if it was picked
     * before the map was ready.
     */
    private Place place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        ButterKnife.bind(this);
        appPreference = AppPreference.getInstance(this);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map loads asynchronously, and mMap is only set later in onMapReady, so nothing below
        // can use it yet.
        mapFragment.getMapAsync(this);

        double lat;
        double lng;
        // Same precedence as onMapReady: a stored custom location wins over the session's current
        // position.
        if (appPreference.isCustomLocationSet()) {
            lat = appPreference.getLatLng().latitude;
            lng = appPreference.getLatLng().longitude;
        } else {
            LatLng latLng = Session.getInstance(this).getCurrentLatLng();
            lat = latLng.latitude;
            lng = latLng.longitude;
        }
        // The lat_lng format string receives the two doubles in the order latitude, then
        // longitude.
        tvLatLng.setText(getString(R.string.lat_lng, lat, lng));

        setupPlacesAutoComplete();
    }

    private void setupPlacesAutoComplete() {
        // Initialize the Places SDK once.
        if (!Places.isInitialized())
            Places.initialize(getApplicationContext(), getString(R.string.map_api_key));

        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);

// Specify the types of place data to return.
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG));

// Set up a PlaceSelectionListener to handle the response.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place selectedPlace) {
                place = selectedPlace;
                Log.i(TAG, "Place: " + place.getName() + ", " + place.getId());
                // If the map is not ready yet, the place is still kept and onMapReady moves there
                // later; zoom 16 matches the starting view.
                if (mMap != null && place.getLatLng() != null)
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 16));
            }

            @Override
            public void onError(@NonNull Status status) {
                Log.i(TAG, "An error occurred: " + status);
            }
        });
    }


    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Enables the my-location dot and button, every gesture and the zoom, compass, indoor and
        // toolbar controls.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        // Registered after setup so each camera move refreshes the shown coordinates.
        mMap.setOnCameraMoveListener(this);

        // A pending place keeps the default zoom, because newLatLng sets no zoom level; the other
        // two starting points use zoom 16.
        if (place != null)
            mMap.moveCamera(CameraUpdateFactory.newLatLng(place.getLatLng()));
        else if (appPreference.isCustomLocationSet())
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(appPreference.getLatLng(), 16));
        else
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Session.getInstance(this).getCurrentLatLng(), 16));
    }

    @OnClick(R.id.btn_select_location)
    void selectLocation() {
        // Ignores the tap until the map is ready, because the chosen point is read from the
        // camera.
        if (mMap == null) return;
        LatLng cameraTarget = mMap.getCameraPosition().target;
        // Current-location mode is turned off and the camera centre is stored as a new LatLng
        // before RESULT_OK is returned.
        appPreference.setShowCurrentLocation(false);
        appPreference.setLatLng(new LatLng(cameraTarget.latitude, cameraTarget.longitude));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCameraMove() {
        // Runs only after onMapReady has registered this listener, so mMap is set here.
        LatLng  cameraTarget = mMap.getCameraPosition().target;
        tvLatLng.setText(getString(R.string.lat_lng, cameraTarget.latitude, cameraTarget.longitude));
    }

    @Override
    public void onBackPressed() {
        // The result is set before super so the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
