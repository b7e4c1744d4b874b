/*
 * Shows the user's match-search and privacy settings and writes each change straight back into
 * UserPreference. onCreate fills the widgets from stored values through loadPreference before
 * initListeners attaches handlers. Each handled edit then calls setResult, which sets needSync,
 * stamps updatedAt with a server or local time, and marks RESULT_OK. onPause, or a
 * pull-to-refresh, pushes the stored values to the server through syncPreference. Gated options
 * are switched back and a purchase dialog opens when AppFeature refuses them, and the screen also
 * handles language change with an app restart, account deletion and legal pages.
 */
package com.lannozo.lovelock.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NetworkResponse;
import com.bikcrum.widget.RangeBar;
import com.bikcrum.widget.interfaces.OnRangeChangeListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.api.instagram.InstagramUtil;
import com.lannozo.lovelock.customview.radiogroup.DeleteAccountRadioGroup;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.fragment.PurchaseFragment;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.AppPreference;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.sharedpreference.UserImages;
import com.lannozo.lovelock.sharedpreference.UserPreference;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.AppFeature;
import com.lannozo.lovelock.utility.LocaleManager;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    @BindView(R.id.rg_location)
    RadioGroup rgLocation;
    @BindView(R.id.app_version_text)
    TextView appVersionText;
    @BindView(R.id.spinner_language)
    Spinner spinnerLanguage;
    @BindView(R.id.interested_in_radio)
    RadioGroup interestedInRadio;
    @BindView(R.id.date_with_radio)
    RadioGroup dateWithRadio;
    @BindView(R.id.dist_unit_radio)
    RadioGroup distanceUnitRadio;
    @BindView(R.id.show_my_age_switch)
    Switch showMyAgeSwitch;
    @BindView(R.id.show_my_dist_switch)
    Switch showMyDistanceSwitch;
    @BindView(R.id.distance_bar)
    RangeBar distanceBar;
    @BindView(R.id.age_range_bar)
    RangeBar ageRangeBar;
    @BindView(R.id.distance_text)
    TextView distanceText;
    @BindView(R.id.age_range_text)
    TextView ageRangeText;
    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.progress)
    RelativeLayout progress;

    /**
     * Tag for every log call in this activity.
     */
    private final String TAG = "lovelockSettingsActiv";
    /**
     * Request code passed to startActivityForResult for MyLocationActivity and matched again in
     * onActivityResult.
     */
    private static final int CUSTOM_LOCATION = 1;
    private ArrayAdapter<String> arrayAdapter;
    /**
     * Set by setResult whenever a preference changes, and cleared in onPause once syncPreference
     * has been started, so a pause with no edits makes no network call.
     */
    private boolean needSync = false;
    private AppPreference appPreference;
    private UserPreference mUserPreference;
    private AppFeature appFeature;
    /**
     * Makes the language spinner listener ignore its next onItemSelected. That callback comes from
     * the selection set in code, not from the user. The negative button of the confirmation dialog
     * sets it again so restoring the old selection does not reopen the dialog.
     */
    boolean firstCheck = true;
    /**
     * Delay in milliseconds between confirming a language and restarting the app, leaving time for
     * the toast to be seen.
     */
    private static final int RESTART_TIME = 2000;
    @BindView(R.id.delete_acc_btn)
    Button deleteAccountBtn;
    /**
     * True while a server time request from setResult is in flight. Each of its four callbacks
     * clears it, so at most one request runs at a time.
     */
    boolean requestingTime = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Must run before any bound view is touched; the version label, loadPreference and
        // initListeners below all use bound fields.
        ButterKnife.bind(this);

        appFeature = AppFeature.getInstance(this);
        appPreference = AppPreference.getInstance(this);
        mUserPreference = UserPreference.getInstance(getApplicationContext());

        // Shows the installed version name in the version label. If the package lookup fails, the
        // error is only printed and the label keeps its layout text.
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            appVersionText.setText(getString(R.string.version_label, info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Widgets are filled before initListeners attaches handlers, so these check and setChecked
        // calls do not save values, set needSync or request the time.
        loadPreference();
        setupLanguageSpinner();
        initListeners();
    }

    @Override
    protected void onPause() {
        // Any edit made since the last pause is pushed to the server once, then the flag is reset.
        if (needSync) {
            syncPreference();
            needSync = false;
        } else {
            Log.d(TAG, "no sync required");
        }
        super.onPause();
    }

    private void loadPreference() {
        int searchDistanceInMile = mUserPreference.getSearchDistanceInMile();
        // The distance bar is zero-based, one step per mile: a stored 50 miles becomes progress
        // 49, and the bar listener adds the 1 back.
        distanceBar.setProgressEnd(searchDistanceInMile - 1);
        int minAge = mUserPreference.getMinAge();
        int maxAge = mUserPreference.getMaxAge();
        // Both age thumbs are offset so progress 0 means age 18: a range of 25 to 40 becomes
        // progress 7 to 22.
        ageRangeBar.setProgressStart(minAge - 18);
        ageRangeBar.setProgressEnd(maxAge - 18);
        ageRangeText.setText(String.format(Locale.ENGLISH, "%d - %d", minAge, maxAge));
        // Any stored value other than the three known ones shows as RELATIONSHIP, without changing
        // the stored value.
        switch (mUserPreference.getInterestedIn()) {
            case "RELATIONSHIP":
                interestedInRadio.check(R.id.relationship_cb);
                break;
            case "FRIENDSHIP":
                interestedInRadio.check(R.id.friendship_cb);
                break;
            case "CASUAL_MEETUP":
                interestedInRadio.check(R.id.casual_meetup_cb);
                break;
            default:
                interestedInRadio.check(R.id.relationship_cb);
                break;
        }

        // An unknown stored value shows as female.
        switch (mUserPreference.getDateWith()) {
            case "M":
                dateWithRadio.check(R.id.male_cb);
                break;
            case "F":
                dateWithRadio.check(R.id.female_cb);
                break;
            case "BO":
                dateWithRadio.check(R.id.both_cb);
                break;
            default:
                dateWithRadio.check(R.id.female_cb);
                break;
        }

        // There is no default branch, so a unit other than MI or KM leaves the unit radio and the
        // distance text as they were.
        switch (mUserPreference.getDistanceUnit()) {
            case "MI":
                distanceUnitRadio.check(R.id.mile_cb);
                distanceText.setText(getResources()
                        .getQuantityString(R.plurals.distance_mi, searchDistanceInMile, searchDistanceInMile));
                break;
            case "KM":
                distanceUnitRadio.check(R.id.km_cb);
                // Distance is kept in miles and converted only for display: 50 miles × 1.60934 =
                // 80.467, rounded to 80 km.
                int distance = Math.round(searchDistanceInMile * 1.60934f);
                distanceText.setText(getResources()
                        .getQuantityString(R.plurals.distance_km, distance, distance));
                break;
        }

        Log.d(TAG, "show current location = " + appPreference.isShowCurrentLocation());
        // When syncPreference calls this method again, the handlers are already attached. Any
        // check or setChecked here that changes a widget's state then runs its handler, which
        // saves the value and calls setResult.
        if (appPreference.isShowCurrentLocation()) {
            rgLocation.check(R.id.rb_my_location);
        } else {
            rgLocation.check(R.id.rb_custom_location);
        }

        showMyAgeSwitch.setChecked(mUserPreference.isShowMyAge());
        showMyDistanceSwitch.setChecked(mUserPreference.isShowMyDistance());

    }

    private void initListeners() {
        distanceBar.setOnRangeChangeListener(new OnRangeChangeListener() {
            @Override
            public void onRangeChanged(RangeBar bar, int left, int right, boolean isFromUser) {
                // Only the right thumb is used; its zero-based index plus one gives miles, so
                // index 0 means 1 mile.
                int distanceInMile = right + 1;
                // The unit shown follows the radio currently checked, not the stored unit.
                // Anything other than the mile button is shown in kilometres.
                int checkedRadioButtonId = distanceUnitRadio.getCheckedRadioButtonId();
                if (checkedRadioButtonId == R.id.mile_cb) {
                    distanceText.setText(getResources()
                            .getQuantityString(R.plurals.distance_mi, distanceInMile, distanceInMile));
                } else {
                    int distance = Math.round(distanceInMile * 1.60934f);
                    distanceText.setText(getResources()
                            .getQuantityString(R.plurals.distance_km, distance, distance));
                }
                // isFromUser is not checked, so progress set in code also saves the distance and
                // marks a change.
                mUserPreference.setSearchDistanceInMile(distanceInMile);
                mUserPreference.save();
                setResult();
            }

            @Override
            public void onStartTrackingTouch(RangeBar bar, int left, int right) {

            }

            @Override
            public void onStopTrackingTouch(RangeBar bar, int left, int right) {

            }
        });
        ageRangeBar.setOnRangeChangeListener(new OnRangeChangeListener() {
            @Override
            public void onRangeChanged(RangeBar bar, int left, int right, boolean isFromUser) {
                // The inverse of the offset in loadPreference: progress 7 gives age 25.
                int leftAge = left + 18;
                int rightAge = right + 18;
                ageRangeText.setText(String.format(Locale.ENGLISH, "%d - %d", leftAge, rightAge));
                mUserPreference.setMinAge(leftAge);
                mUserPreference.setMaxAge(rightAge);
                mUserPreference.save();
                setResult();
            }

            @Override
            public void onStartTrackingTouch(RangeBar bar, int left, int right) {

            }

            @Override
            public void onStopTrackingTouch(RangeBar bar, int left, int right) {

            }
        });
        // A checkedId outside the three buttons, such as -1 after a cleared check, leaves the
        // interest unchanged but still saves and calls setResult.
        interestedInRadio.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.relationship_cb:
                    mUserPreference.setInterestedIn("RELATIONSHIP");
                    break;
                case R.id.friendship_cb:
                    mUserPreference.setInterestedIn("FRIENDSHIP");
                    break;
                case R.id.casual_meetup_cb:
                    mUserPreference.setInterestedIn("CASUAL_MEETUP");
                    break;
            }
            mUserPreference.save();
            setResult();
        });

        // Uses a click listener rather than a check-change listener, so it runs only on a tap. It
        // stores the flag and sends a local broadcast with current_location true for any receiver
        // registered under that action.
        findViewById(R.id.rb_my_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appPreference.setShowCurrentLocation(true);
                Intent intent = new Intent("update_with_current_location")
                        .putExtra("current_location", true);
                LocalBroadcastManager.getInstance(SettingsActivity.this)
                        .sendBroadcast(intent);
            }
        });

        // The click comes after the button has become checked. If CUSTOM_LOCATION is not allowed,
        // the group is switched back to my location and the purchase dialog opens. Otherwise
        // MyLocationActivity is started, and its outcome is handled in onActivityResult.
        findViewById(R.id.rb_custom_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!appFeature.canUse("CUSTOM_LOCATION")) {
                    RadioButton rbCustomLocation = findViewById(R.id.rb_custom_location);
                    if (rbCustomLocation.isChecked()) {
                        rgLocation.check(R.id.rb_my_location);
                        openPurchaseDialog();
                    }
                    return;
                }
                Intent intent = new Intent(SettingsActivity.this, MyLocationActivity.class);
                startActivityForResult(intent, CUSTOM_LOCATION);
            }
        });

        // Maps each button to the stored code M, F or BO. Any other id leaves the value unchanged
        // but still saves.
        dateWithRadio.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.male_cb:
                    mUserPreference.setDateWith("M");
                    break;
                case R.id.female_cb:
                    mUserPreference.setDateWith("F");
                    break;
                case R.id.both_cb:
                    mUserPreference.setDateWith("BO");
                    break;
            }
            mUserPreference.save();
            setResult();
        });

        // Reads the stored miles rather than the bar position, then shows them in the new unit
        // using the same 1.60934 factor and rounding as loadPreference.
        distanceUnitRadio.setOnCheckedChangeListener((group, checkedId) -> {
            int distanceInMile = mUserPreference.getSearchDistanceInMile();
            switch (checkedId) {
                case R.id.mile_cb:
                    mUserPreference.setDistanceUnit("MI");
                    distanceText.setText(getResources()
                            .getQuantityString(R.plurals.miles, distanceInMile, distanceInMile));
                    break;
                case R.id.km_cb:
                    mUserPreference.setDistanceUnit("KM");
                    int distance = Math.round(distanceInMile * 1.60934f);
                    distanceText.setText(getResources()
                            .getQuantityString(R.plurals.kms, distance, distance));
                    break;
            }
            mUserPreference.save();
            setResult();
        });

        // When PRIVACY_SHOW_AGE is locked, turning the switch off is undone by setChecked(true).
        // That call re-enters this listener with isChecked true and returns at the gate, so
        // nothing is saved before the purchase dialog opens. Turning it on while locked also
        // returns without saving.
        showMyAgeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Log.d(TAG, "from user");

            if (!appFeature.canUse("PRIVACY_SHOW_AGE")) {
                if (!isChecked) {
                    showMyAgeSwitch.setChecked(true);
                    openPurchaseDialog();
                }
                return;
            }
            mUserPreference.setShowMyAge(isChecked);
            mUserPreference.save();
            setResult();
        });

        showMyDistanceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Same gate as the age switch: while PRIVACY_SHOW_DISTANCE is locked, the switch is
            // held on and the stored value is never written.
            if (!appFeature.canUse("PRIVACY_SHOW_DISTANCE")) {
                if (!isChecked) {
                    showMyDistanceSwitch.setChecked(true);
                    openPurchaseDialog();
                }
                return;
            }

            mUserPreference.setShowMyDistance(isChecked);
            mUserPreference.save();
            setResult();
        });

        // A manual refresh syncs at once but leaves needSync as it is, so the next onPause still
        // syncs if an edit was made.
        swipeRefreshLayout.setOnRefreshListener(this::syncPreference);

    }

    /**
     * Overloads Activity.setResult. It records that local preferences changed, stamps their change
     * time, and reports RESULT_OK to the caller.
     */
    private void setResult() {
        //      Sync preference with API when pause called
        needSync = true;

        // While a time request is in flight, further edits start no new one; updatedAt then takes
        // the time returned for the earlier request.
        if (requestingTime) {
            return;
        }
        requestingTime = true;
        Utils.Time.requestCurrentTime(this, new RequestResult() {
            @Override
            public void onResponse(String responseBody) {
                requestingTime = false;
                // The response body is stored unparsed as the preference change time.
                mUserPreference.setUpdatedAt(responseBody);
                mUserPreference.save();
            }

            @Override
            public void onError(NetworkResponse error) {
                requestingTime = false;
                try {
                    // On a failed request the device clock, formatted as yyyy-MM-dd HH:mm:ss, is
                    // used instead. A null or cancelled request leaves updatedAt unchanged.
                    String localTime = Utils.Time.getCurrentTime("yyyy-MM-dd HH:mm:ss");
                    if (error != null) {
                        Log.d(TAG, "error code " + error.statusCode + ", request current time on error = " + new String(error.data));
                    }
                    Log.d(TAG, "using local time = " + localTime);
                    mUserPreference.setUpdatedAt(localTime);
                    mUserPreference.save();
                } catch (Exception e) {
                    Log.d(TAG, "exception while parsing current time = " + e.getMessage());
                }

            }

            @Override
            public void onNullParams() {
                requestingTime = false;
            }

            @Override
            public void onCancel() {
                requestingTime = false;
            }
        });

        // Set on every call, even when no time request was started, so the calling activity sees
        // RESULT_OK after any edit.
        setResult(RESULT_OK, new Intent());
    }

    private void syncPreference() {
        Log.d(TAG, "Sync preference called");
        // Sends the stored preferences with the session access token. Every callback stops the
        // refresh spinner, so a pull-to-refresh never stays spinning.
        mUserPreference.sync(Session.getInstance(getApplicationContext()).getAccessToken(), new RequestResult() {
            @Override
            public void onResponse(String responseBody) {
                swipeRefreshLayout.setRefreshing(false);
                try {
                    Log.d(TAG, "sync preference response = " + responseBody);
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // When the response has this key, the widgets are reloaded from
                    // UserPreference. A body that is not JSON is only logged.
                    if (jsonObject.has("data_updated_at_local")) {
                        loadPreference();
                        Log.d(TAG, "local preference updated at local");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onError(NetworkResponse error) {
                swipeRefreshLayout.setRefreshing(false);
                if (error != null) {
                    Log.d(TAG, "user preference response code = " + error.statusCode + ", user preferece response on error message = " + new String(error.data));
                } else {
                    Log.d(TAG, "user preference response on error is is null");
                }
            }

            @Override
            public void onNullParams() {
                swipeRefreshLayout.setRefreshing(false);
                Log.d(TAG, "user preference sync on null params");
            }

            @Override
            public void onCancel() {
                swipeRefreshLayout.setRefreshing(false);
                Log.d(TAG, "user preference sync cancelled");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like back, so the result set by setResult reaches the
        // caller.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @OnClick({R.id.tv_tnc, R.id.tv_privacy, R.id.tv_legal})
    public void openGDPRLink(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);

        // Each legal text view maps to a url and a title extra for WebViewActivity. Any other id
        // starts nothing.
        switch (view.getId()) {
            case R.id.tv_tnc:
                intent.putExtra("url", getString(R.string.terms_and_conditions_link));
                intent.putExtra("title", getString(R.string.terms_and_conditions));
                startActivity(intent);
                break;
            case R.id.tv_privacy:
                intent.putExtra("url", getString(R.string.privacy_link));
                intent.putExtra("title", getString(R.string.privacy_policy));
                startActivity(intent);
                break;
            case R.id.tv_legal:
                intent.putExtra("url", getString(R.string.legal_link));
                intent.putExtra("title", getString(R.string.legal));
                startActivity(intent);
                break;
        }
    }

    void openPurchaseDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Removes an earlier fragment tagged dialog in the same transaction, so at most one
        // purchase dialog is on screen. The back stack entry lets back dismiss it.
        Fragment prevFragment = getFragmentManager().findFragmentByTag("dialog");
        if (prevFragment != null) {
            ft.remove(prevFragment);
        }
        ft.addToBackStack(null);

        final PurchaseFragment newFragment = new PurchaseFragment();
        // A non-cancelable loading dialog blocks the screen while PurchaseFragment checks whether
        // another plan can be bought.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.setCancelable(false);
        dialog.show();

        newFragment.requestCanSubscribeToOtherPlan(this, new PurchaseFragment.CanSubscribeToOtherPlanListener() {
            @Override
            public void onRequestComplete(boolean canSubscribe) {
                Log.d(TAG, "requestCanSubscribeToOtherPlan on request complete");
                dialog.dismiss();
                // The transaction is committed only through show, and only when a subscription is
                // possible. Otherwise, or on failure, the loading dialog closes and nothing else
                // appears.
                if (canSubscribe) {
                    newFragment.show(ft, "dialog");
                }
            }

            @Override
            public void onRequestFailed() {
                dialog.dismiss();
                Log.d(TAG, "requestCanSubscribeToOtherPlan on request failed");
            }
        });

        // Only logs the remaining LIKE and SUPER_LIKE counts from AppFeature when the purchase
        // dialog closes.
        newFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "on dismiss listener");
                int remainingLikeCount = appFeature.getRemaining("LIKE");
                int superLikeRemaining = appFeature.getRemaining("SUPER_LIKE");
                Log.d(TAG, "remaining like count = " + remainingLikeCount);
                Log.d(TAG, "remaining super like count = " + superLikeRemaining);
            }
        });

    }

    @OnClick(R.id.delete_acc_btn)
    void deleteAccount() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_delete_account, null);
        final DeleteAccountRadioGroup rgDeleteAccount = view.findViewById(R.id.rg_delete_account);
        builder.setView(view);
        final AlertDialog alertDialog = builder
                .setTitle(getString(R.string.delete_account))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // SOFT only when the soft button is checked. Any other state, including
                        // nothing checked, sends HARD.
                        String deleteMode = rgDeleteAccount.getCheckedId() == R.id.rb_delete_account_soft ? "SOFT" : "HARD";
                        final ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this);
                        progressDialog.setMessage(getString(R.string.deleting_account));
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // Only a successful response closes MainActivity and clears the local
                        // session through openLoginActivity. Error, null-params and cancel
                        // callbacks just close the progress dialog and log, leaving the user
                        // signed in on this screen.
                        Account.delete(SettingsActivity.this, deleteMode, new RequestResult() {
                            @Override
                            public void onResponse(String responseBody) {
                                Log.d(TAG, "delete user response=" + responseBody);
                                progressDialog.dismiss();

                                MainActivity.finishActivity();
                                openLoginActivity();
                            }

                            @Override
                            public void onError(NetworkResponse error) {
                                progressDialog.dismiss();
                                Log.e(TAG, "delete user error response=" + (error != null ? new String(error.data) : null));
                            }

                            @Override
                            public void onNullParams() {
                                progressDialog.dismiss();
                                Log.e(TAG, "delete user on null params");
                            }

                            @Override
                            public void onCancel() {
                                progressDialog.dismiss();
                                Log.e(TAG, "delete user on cancel");
                            }
                        });
                    }
                })

                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    private void openLoginActivity() {
        // Clears every local store holding the signed-in user's data before returning to the
        // landing screen.
        UserPreference.getInstance(this).clear();
        Session.getInstance(this).clear();
        UserDetails.getInstance(this).clear();
        UserImages.getInstance(this).clear();
        InstagramUtil.getInstance(this).clearSession();

        // Drops the static reference so MainActivity no longer holds a closed instance.
        MainActivity.activityInstance = null;

        // The table wipe and the instance id deletion run off the main thread because
        // deleteInstanceId blocks. An IOException from it is only logged.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppDatabase.getInstance(SettingsActivity.this).matchUserDao().nukeTable();
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    Log.d(TAG, "error while deleting firebase instance id:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        // The thread is not joined, so LandingActivity starts while the wipe may still be running.
        thread.start();

        Intent intent = new Intent(this, LandingActivity.class);
        startActivity(intent);
        MainActivity.finishActivity();
        finish();
    }

    public void setupLanguageSpinner() {
        // Language of the process default locale, used to label the Automatic entry.
        String currentAppLanguage = Locale.getDefault().getLanguage();
        //        default automatic position is 0, else item set by user
        int savedPosition = AppPreference.getInstance(this).getAppLanguagePosition();
        final ArrayList<String> languagesCode = new ArrayList<>();
        ArrayList<String> languages = new ArrayList<>();
        LocaleManager.getAvailableTranslations(this, languagesCode, languages);
        // Puts an Automatic entry at index 0 in both lists, keeping codes and labels aligned. With
        // codes [en, fr], labels [English, French] and current fr, the lists become [fr, en, fr]
        // and [Automatic (French), English, French]. If the current language is absent, the first
        // available one is used, which requires at least one translation.
        if (languagesCode.contains(currentAppLanguage)) {
            int index = languagesCode.indexOf(currentAppLanguage);
            languagesCode.add(0, languagesCode.get(index));
            languages.add(0, "Automatic" + " ("
                    + languages.get(index) + ")");
        } else {
            languagesCode.add(0, languagesCode.get(0));
            languages.add(0, "Automatic" + " ("
                    + languages.get(0) + ")");
        }
        // The listener is attached before setSelection below. The callback for that selection is
        // swallowed by firstCheck, so only a real user choice opens the confirmation dialog.
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (firstCheck) {
                    firstCheck = false;
                    return;
                }
                Log.d(TAG, "app language code=" + languagesCode.get(position));
                openConfirmationDialog(languagesCode, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The adapter shows the labels, while the listener reads the code at the same position
        // from languagesCode.
        arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, languages);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLanguage.setAdapter(arrayAdapter);
        // A saved position outside the list, such as one kept from a longer list, falls back to 0,
        // the Automatic entry.
        if (savedPosition < 0 || savedPosition >= languagesCode.size()) {
            savedPosition = 0;
        }
        spinnerLanguage.setSelection(savedPosition);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only CUSTOM_LOCATION is handled. A cancel with no custom location stored puts the radio
        // back on my location, with no broadcast. A cancel with one stored, or an OK result,
        // broadcasts current_location false so listeners switch to the custom location.
        switch (requestCode) {
            case CUSTOM_LOCATION:
                if (resultCode == RESULT_CANCELED) {
                    if (!AppPreference.getInstance(this).isCustomLocationSet()) {
                        RadioButton rbMyLocation = findViewById(R.id.rb_my_location);
                        rbMyLocation.setChecked(true);

                    } else {
                        Intent intent = new Intent("update_with_current_location")
                                .putExtra("current_location", false);
                        LocalBroadcastManager.getInstance(this)
                                .sendBroadcast(intent);
                    }
                } else if (resultCode == RESULT_OK) {
                    Intent intent = new Intent("update_with_current_location")
                            .putExtra("current_location", false);
                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(intent);
                }
                break;
        }
    }

    private void openConfirmationDialog(ArrayList<String> languageCode, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_language);
        builder.setMessage(R.string.change_language_to);

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen position and locale are saved before the restart, so the saved
                // position is what setupLanguageSpinner selects on the next launch.
                AppPreference.getInstance(SettingsActivity.this).setAppLanguagePosition(position);
                LocaleManager.setLocale(SettingsActivity.this, languageCode.get(position));
                Toast.makeText(getApplicationContext(), R.string.lang_change_and_restarts, Toast.LENGTH_LONG).show();
                // Restarts after RESTART_TIME milliseconds on the main thread, once the toast has
                // been shown.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        triggerRebirth(getApplicationContext());
                    }
                }, RESTART_TIME);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-arms firstCheck so that moving the spinner back to the saved position is
                // ignored and does not open this dialog again. The saved position goes through the
                // same range check as setupLanguageSpinner.
                firstCheck = true;
                int savedPosition = AppPreference.getInstance(SettingsActivity.this).getAppLanguagePosition();
                if (savedPosition < 0 || savedPosition >= languageCode.size()) {
                    savedPosition = 0;
                }
                spinnerLanguage.setSelection(savedPosition);
            }
        });
        AlertDialog dialog = builder.create();
        // A touch outside does not close the dialog, so the user has to pick one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // getButton returns the buttons only after show, so the colours are set here rather than
        // on the builder.
        Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonNegative.setTextColor(Color.RED);
        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setTextColor(Color.RED);
    }


    public static void triggerRebirth(Context context) {
        // Uses the app's launch intent to find its entry activity. makeRestartActivityTask clears
        // the current task and starts that activity as the new root.
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(mainIntent);
        // Ends the process right after the restart intent is sent, so the relaunched activity
        // comes up in a new process.
        Runtime.getRuntime().exit(0);
    }

}
