package com.lannozo.lovelock.activity.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lannozo.lovelock.utility.Log;

/**
 * Device location for an activity, on Android's own LocationManager, with an activity-like
 * lifecycle that the activity forwards to. onCreate (re)starts the updates: it asks for the
 * fine-location permission when missing, asks the user to turn location on when no provider is
 * enabled, then hands the last known fix and every update to the activity, which is the listener.
 * <p>
 * The answer to "turn location on" (LocationSettingsActivity) comes back to the activity's
 * onActivityResult with request code REQUEST_CHECK_SETTINGS and RESULT_OK or RESULT_CANCELED, as
 * a location-settings resolution would; OK also opens the system's location settings.
 */
public class LocationUpdate implements LocationListener {

    public static final int REQUEST_CHECK_SETTINGS = 1;
    private static final int REQUEST_LOCATION_PERMISSION = 1021;
    /**
     * Tags of onLocationUpdated: the fix the device had already, or a new one.
     */
    public static final String LAST_KNOWN_LOCATION = "last_known_location";
    public static final String LOCATION_UPDATE = "location_update";
    private static final String TAG = "lovelockLocationUpdate";

    private Activity activity;
    private OnLocationUpdatedListener listener;
    private LocationManager locationManager;
    private long updateInterval = 10000;
    private long fastestUpdateInterval = 5000;
    /**
     * When true, refusing to turn location on asks again instead of answering RESULT_CANCELED.
     */
    private boolean forceUserToCheckOk;
    private long lastDeliveredAt = -1;
    private boolean askingToTurnLocationOn;

    public interface OnLocationUpdatedListener {
        void onLocationUpdated(Location location, String which);
    }

    private LocationUpdate(Activity activity) {
        this.activity = activity;
        listener = (OnLocationUpdatedListener) activity;
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A helper for this activity, which is also the listener; each activity gets its own, so one
     * being destroyed never stops another's updates.
     */
    public static LocationUpdate getInstance(Activity activity) {
        return new LocationUpdate(activity);
    }

    /**
     * The wished time between updates.
     */
    public void setLocationUpdateIntervalInMilliseconds(long interval) {
        updateInterval = interval;
    }

    /**
     * Updates that come sooner than this after the last one handed on are dropped.
     */
    public void setLocationFastestUpdateIntervalInMilliseconds(long interval) {
        fastestUpdateInterval = interval;
    }

    public void setForceUserToCheckOk(boolean forceUserToCheckOk) {
        this.forceUserToCheckOk = forceUserToCheckOk;
    }

    /**
     * (Re)starts the updates. The permission answer arrives in onRequestPermissionsResult and
     * goes on from there.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (activity == null) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return;
        }
        checkLocationSettings();
    }

    private void checkLocationSettings() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            startLocationUpdates();
        } else {
            askToTurnLocationOn();
        }
    }

    /**
     * One question at a time: LocationSettingsActivity asks, and its answer reaches the
     * activity's onActivityResult with REQUEST_CHECK_SETTINGS, as a location-settings resolution
     * would.
     */
    private void askToTurnLocationOn() {
        if (activity == null || askingToTurnLocationOn) return;
        askingToTurnLocationOn = true;
        activity.startActivityForResult(new Intent(activity, LocationSettingsActivity.class)
                .putExtra(LocationSettingsActivity.FORCE_USER_TO_CHECK_OK, forceUserToCheckOk), REQUEST_CHECK_SETTINGS);
    }

    /**
     * Asks every provider the device has, enabled or not (a provider turned on later starts
     * sending), then hands on the newest fix the device already had.
     */
    private void startLocationUpdates() {
        if (activity == null || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(this);
        lastDeliveredAt = -1;
        Location lastKnown = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locationManager.getAllProviders().contains(provider)) continue;
            locationManager.requestLocationUpdates(provider, updateInterval, 0, this, Looper.getMainLooper());
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                lastKnown = location;
            }
        }
        Log.d(TAG, "location updates started, last known = " + (lastKnown != null));
        if (lastKnown != null) {
            deliver(lastKnown, LAST_KNOWN_LOCATION);
        }
    }

    public void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    private void deliver(Location location, String which) {
        lastDeliveredAt = SystemClock.elapsedRealtime();
        if (listener != null) {
            listener.onLocationUpdated(location, which);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (lastDeliveredAt >= 0 && SystemClock.elapsedRealtime() - lastDeliveredAt < fastestUpdateInterval) {
            return;
        }
        deliver(location, LOCATION_UPDATE);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * After the user said OK to turning location on, the updates start; they arrive once a
     * provider is on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CHECK_SETTINGS) return;
        askingToTurnLocationOn = false;
        if (resultCode == Activity.RESULT_OK) {
            startLocationUpdates();
        }
    }

    /**
     * A granted permission goes on to the location settings check; a refusal stops here.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION_PERMISSION) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocationSettings();
        } else {
            Log.d(TAG, "location permission refused");
        }
    }

    /**
     * Stops the updates and lets go of the activity.
     */
    public void onDestroy() {
        stopLocationUpdates();
        activity = null;
        listener = null;
    }
}
