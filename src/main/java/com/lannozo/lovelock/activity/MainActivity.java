/*
 * Runs the signed-in main screen. A paged view holds profile, nearby, match and call-log
 * fragments, driven by a bottom navigation bar, and a swipe fragment is placed over the layout
 * once startup finishes. Startup is a chain of server calls, each one continuing through an
 * OnCompleteListener: feature flags, a profile check, image download, preference and detail sync,
 * an overlay-permission prompt, a location check, and finally fetching swipe candidates. A 401 at
 * any step clears stored user data and returns to the landing screen. Local broadcasts deliver
 * incoming messages, super likes, location-mode switches, connectivity changes and call events.
 * They are registered in onCreate and released in onDestroy.
 */
package com.lannozo.lovelock.activity;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.activity.helper.LocationUpdate;
import com.lannozo.lovelock.adapter.FragmentViewPagerAdapter;
import com.lannozo.lovelock.adapter.objects.SwipeUser;
import com.lannozo.lovelock.api.instagram.InstagramUtil;
import com.lannozo.lovelock.customview.CustomViewPager;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.database.MatchUser;
import com.lannozo.lovelock.database.Message;
import com.lannozo.lovelock.database.MessageDao;
import com.lannozo.lovelock.fragment.viewpager.CallLogFragment;
import com.lannozo.lovelock.fragment.viewpager.FindNearbyFragment;
import com.lannozo.lovelock.fragment.viewpager.LogFragment;
import com.lannozo.lovelock.fragment.viewpager.MatchFragment;
import com.lannozo.lovelock.fragment.viewpager.MyProfileFragment;
import com.lannozo.lovelock.fragment.viewpager.SwipeFragment;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.receiver.ConnectivityReceiver;
import com.lannozo.lovelock.receiver.call.CreatorBroadcast;
import com.lannozo.lovelock.receiver.call.RecipientBroadcast;
import com.lannozo.lovelock.service.PendingMessageService;
import com.lannozo.lovelock.sharedpreference.AppPreference;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.sharedpreference.UserImages;
import com.lannozo.lovelock.sharedpreference.UserPreference;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.AppFeature;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.MyVolleyRequest;
import com.lannozo.lovelock.utility.Utils;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationUpdate.OnLocationUpdatedListener, ConnectivityReceiver.ConnectivityChangeListener, BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Request code for the phone-entry registration screen opened by openPostFacebookRegistration.
     */
    private static final int ADD_PHONE = 21;
    /**
     * Request code checked in onActivityResult: any result other than RESULT_OK sends the user
     * back to the landing screen.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Request code for the system overlay-permission screen. On return, onActivityResult checks
     * the permission again and shows PermissionDenied while it is still missing.
     */
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 1011;
    /**
     * Local broadcast action that switches between device location and the saved custom location.
     * Its CURRENT_LOCATION extra selects the mode and defaults to true when absent.
     */
    public static final String UPDATE_LOCATION = "update_with_current_location";
    public static final String CURRENT_LOCATION = "current_location";
    private static final String TAG = "lovelockMainActivity";
    /**
     * Handed to locationUpdate in onCreate: updates are requested every 10 s but accepted as often
     * as every 5 s.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Set in onCreate and cleared in onDestroy and openLoginActivity. The static helpers below
     * read it, so they see null whenever no live instance exists.
     */
    public static MainActivity activityInstance;
    @BindView(R.id.viewpager)
    CustomViewPager viewPager;
    @BindView(R.id.bottom_navigation)
    BottomNavigationView bottomNavigationView;
    /**
     * Menu item last checked by onPageSelected, so it can be unchecked on the next page change. It
     * stays null until the first page change.
     */
    private MenuItem prevMenuItem;
    private LocationUpdate locationUpdate;
    private UserDetails mUserDetails;
    private UserPreference mUserPreference;
    private Session mSession;
    private AppPreference mAppPreference;
    private InstagramUtil mInstagramUtil;
    private AppFeature mAppFeature;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * While true, every "connected" report is ignored, because onCreate has already run
     * checkConnectivity. Only a "disconnected" report clears it. After that, each reconnection
     * reruns the startup chain.
     */
    private boolean firstChange = true;
    /**
     * true means device fixes are posted. false means the LatLng saved in AppPreference is posted
     * instead. It is loaded in onCreate and changed by UPDATE_LOCATION broadcasts.
     */
    private boolean showCurrentLocation;
    /**
     * Server-side user id that postLocation sends. It stays null until checkLocation parses a
     * successful response.
     */
    private String userId = null;
    /**
     * Set when the stored location could not be read. The next successful postLocation then opens
     * the swipe fragment and clears the flag, so it fires once.
     */
    private boolean openSwipeFragmentAfterLocationUpdate = false;
    private FragmentViewPagerAdapter adapter;
    private RelativeLayout progress;
    private UserImages mUserImages;
    private AlertDialog profileDialog;
    private static boolean editProfileAccess = false;
    private MatchFragment matchFragment;
    private CallLogFragment callLogFragment;
    private SwipeFragment swipeFragment;
    private MyProfileFragment myProfileFragment;
    private CreatorBroadcast creatorBroadcast;
    private RecipientBroadcast recipientBroadcast;
    /**
     * When true, a log page is appended as a fifth pager page, the off-screen page limit rises to
     * 3, and pages above index 2 stop syncing the bottom bar.
     */
    private static boolean developmentMode;
    /**
     * Receiver registered in onCreate for three local actions. Each action is routed to a fragment
     * or to the location logic. A fragment that does not exist yet simply misses the event.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive.action=" + intent.getAction());
            if ("com.lannozo.lovelock.action.ACTION_NEW_INCOMING_MESSAGE".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                // A new-message broadcast without extras has neither sender id nor text, so it is
                // dropped.
                if (bundle == null) return;

                String matchId = bundle.getString("recipient_id");
                String message = bundle.getString("message");

                if (matchFragment != null) {
                    matchFragment.notifyNewMessageArrived(matchId, message);
                }
            } else if ("SUPER_LIKE".equals(intent.getAction())) {
                // swipeFragment exists only after openSwipeFragment has succeeded, so super likes
                // that arrive earlier are discarded.
                if (swipeFragment != null) {
                    swipeFragment.notifySuperLike(intent.getStringExtra("creator_id"));
                }
            } else if (UPDATE_LOCATION.equals(intent.getAction())) {
                // The field is updated before either branch, because onLocationUpdated and
                // postCustomLocation both read it. true restarts device updates through
                // locationUpdate.onCreate(null). false posts the saved location at once.
                boolean isShowCurrentLocation = intent.getBooleanExtra(CURRENT_LOCATION, true);
                if (isShowCurrentLocation) {
                    MainActivity.this.showCurrentLocation = true;
                    locationUpdate.onCreate(null);
                } else {
                    MainActivity.this.showCurrentLocation = false;
                    postCustomLocation();
                }
            }
        }
    };

    /**
     * Lets other screens close this activity without holding a reference, and does nothing when no
     * instance is live. It synchronizes on the class, the same lock the two getters below use.
     */
    public static synchronized void finishActivity() {
        if (activityInstance != null) {
            activityInstance.finish();
        }
    }

    public static synchronized boolean isDevelopmentMode() {
        return developmentMode;
    }

    /**
     * Returns the live instance as a Context, or null after onDestroy or openLoginActivity, so
     * callers must handle null.
     */
    public static synchronized Context getContext() {
        return activityInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The location helper is configured first, because later startup steps and the
        // UPDATE_LOCATION broadcast start updates through it.
        locationUpdate = LocationUpdate.getInstance(this);
        locationUpdate.setLocationUpdateIntervalInMilliseconds(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationUpdate.setLocationFastestUpdateIntervalInMilliseconds(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mAppPreference = AppPreference.getInstance(this);
        // Must be read before checkConnectivity starts the chain, because checkUserDetails and
        // completeProfileDialog branch on it.
        showCurrentLocation = mAppPreference.isShowCurrentLocation();

        activityInstance = this;

        mUserImages = UserImages.getInstance(getApplicationContext());
        mUserDetails = UserDetails.getInstance(getApplicationContext());
        mUserPreference = UserPreference.getInstance(getApplicationContext());
        mSession = Session.getInstance(getApplicationContext());
        mInstagramUtil = InstagramUtil.getInstance(getApplicationContext());
        mAppFeature = AppFeature.getInstance(getApplicationContext());
        mAppPreference = AppPreference.getInstance(getApplicationContext());

        // Closes the onboarding screens if they are still open, so Back does not lead to them.
        LandingActivity.finishActivity();
        RegistrationActivity.finishActivity();

        // Views must be bound before initListeners uses viewPager and bottomNavigationView.
        ButterKnife.bind(this);
        initListeners();
        // When online, this starts the whole startup chain through checkLogin. Otherwise it shows
        // a retry snackbar.
        checkConnectivity();

        connectivityReceiver = new ConnectivityReceiver(this);
        IntentFilter i = new IntentFilter();
        i.addAction(ConnectivityReceiver.CONNECTIVITY_CHANGE);
        LocalBroadcastManager.getInstance(this).registerReceiver(connectivityReceiver, i);
        setupFCM();


        // Runs asynchronously. Its result only changes the default dialling prefix held in
        // UserDetails.
        updateCountryCode();

        // Launched from a chat notification: forwards the recipient extras to ChatActivity, which
        // opens on top of this activity. It is started only when a recipient id is present.
        if (getIntent() != null && "com.lannozo.lovelock.action.ACTION_OPEN_CHAT_ACTIVITY".equals(getIntent().getAction())) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.setAction(getIntent().getAction());
            intent.putExtra("recipient_id", getIntent().getStringExtra("recipient_id"));
            intent.putExtra("recipient_name", getIntent().getStringExtra("recipient_name"));
            if (getIntent().getStringExtra("recipient_id") != null) {
                startActivity(intent);
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lannozo.lovelock.action.ACTION_NEW_INCOMING_MESSAGE");
        intentFilter.addAction("SUPER_LIKE");
        intentFilter.addAction(UPDATE_LOCATION);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        // Starts the pending-message service on every creation of this activity.
        startService(new Intent(this, PendingMessageService.class));

        // Call-state receivers. Both listen for ACTION_CALL_HANGUP, so a hangup reaches the
        // creator side and the recipient side.
        creatorBroadcast = new CreatorBroadcast();
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("ACTION_CALL_CANCELLED");
        intentFilter1.addAction("ACTION_CALL_HANGUP");
        LocalBroadcastManager.getInstance(this).registerReceiver(creatorBroadcast, intentFilter1);

        recipientBroadcast = new RecipientBroadcast();
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("ACTION_CALL_ACCEPTED");
        intentFilter2.addAction("ACTION_CALL_REJECTED");
        intentFilter2.addAction("ACTION_CALL_HANGUP");
        LocalBroadcastManager.getInstance(this).registerReceiver(recipientBroadcast, intentFilter2);
    }

    @Override
    protected void onDestroy() {
        // Location updates are stopped before the superclass teardown and before the receivers are
        // released.
        locationUpdate.onDestroy();
        super.onDestroy();
        if (connectivityReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver);
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }

        if (creatorBroadcast != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(creatorBroadcast);
        }
        if (recipientBroadcast != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(recipientBroadcast);
        }

        // Releases the shared singletons so the next launch rebuilds them. AppPreference,
        // UserImages and AppFeature are not released here.
        AppDatabase.destroyInstance();
        UserDetails.destroyInstance();
        UserPreference.destroyInstance();
        Session.destroyInstance();
        InstagramUtil.destroyInstance();

        activityInstance = null;
    }

    private void setupFCM() {
        // On Android O and later, notifications need a channel. Creating it again on each launch
        // with the same id leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }
        // The token can be null if Firebase has not generated it yet. It is sent either way, and
        // the outcome is only logged unless the server answers 401.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "token available = " + (token != null));

        Account.updateFCMToken(this, token, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "update fcm token response = " + response);
            }

            @Override
            public void onError(NetworkResponse response) {
                if (response != null) {
                    Log.e(TAG, "update fcm token error response = " + new String(response.data));
                    // 401 means the server rejected the session, so stored data is cleared and the
                    // landing screen opens.
                    if (response.statusCode == 401) {
                        openLoginActivity();
                    }
                } else {
                    Log.e(TAG, "update fcm token error response is null");
                }
            }

            @Override
            public void onNullParams() {
                Log.e(TAG, "update fcm token on null params");
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "update fcm token on cancel");
            }
        });
    }

    private void initListeners() {
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swipe paging is disabled on page 1, the nearby page, so drags there stay inside
                // that page. The bottom bar can still change pages.
                viewPager.setPagingEnabled(position != 1);

                // With development mode on, pages 3 and 4 leave the bottom-bar check state
                // untouched.
                if ((position > 2 && developmentMode)) return;

                if (prevMenuItem != null) {
                    prevMenuItem.setChecked(false);
                } else {
                    // Before any page change the first menu item may still be checked, so it is
                    // unchecked explicitly.
                    bottomNavigationView.getMenu().getItem(0).setChecked(false);
                }
                // Assumes the page index equals the menu index, which holds only while the menu
                // order matches the addFragment order.
                bottomNavigationView.getMenu().getItem(position).setChecked(true);
                prevMenuItem = bottomNavigationView.getMenu().getItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        setupFragmentInViewPager(viewPager);
    }

    /**
     * Builds the pager from the cached user details and profile image slot 1. The order of
     * addFragment sets the page indexes: 0 profile, 1 nearby, 2 matches, 3 call log, and 4 log in
     * development mode. onNavigationItemSelected and onPageSelected both rely on these indexes.
     */
    private void setupFragmentInViewPager(ViewPager viewPager) {
        adapter = new FragmentViewPagerAdapter(getSupportFragmentManager());
        myProfileFragment = MyProfileFragment.newInstance(
                mUserDetails.getName(),
                mUserDetails.getAge(),
                mUserDetails.getWork(),
                mUserDetails.getSchool(),
                mUserDetails.getGender(),
                mUserImages.getImage(1));

        FindNearbyFragment findNearbyFragment = FindNearbyFragment.newInstance(mUserImages.getImage(1), mUserDetails.getGender());
        // Match and call-log fragments are kept in fields so broadcasts and swipe callbacks can
        // reach them later.
        matchFragment = new MatchFragment();
        callLogFragment = new CallLogFragment();

        Log.d(TAG, "flavor=viippa");

        adapter.addFragment(myProfileFragment);
        adapter.addFragment(findNearbyFragment);
        adapter.addFragment(matchFragment);
        adapter.addFragment(callLogFragment);

        if (developmentMode) {
            LogFragment logFragment = LogFragment.newInstance("", "");
            adapter.addFragment(logFragment);
        }

        viewPager.setAdapter(adapter);
        // Opening from a new-message intent lands on the matches page. Every other launch starts
        // on the nearby page.
        if ("com.lannozo.lovelock.action.ACTION_NEW_INCOMING_MESSAGE".equals(getIntent().getAction())) {
            viewPager.setCurrentItem(2);
        } else {
            viewPager.setCurrentItem(1);
        }
        // Keeps two pages alive on each side of the current one, or three in development mode.
        // From the nearby page, that keeps every normal page in memory.
        viewPager.setOffscreenPageLimit(developmentMode ? 3 : 2);
    }

    /**
     * Entry point of the startup chain. Without an access token it goes straight to login.
     * Otherwise each step calls the next only on success, so a failure stops the chain silently or
     * through a login redirect. It can be started again only by checkConnectivity or by a
     * reconnection.
     */
    private void checkLogin() {
        if (mSession.getAccessToken() != null) {
            Log.d(TAG, "access token is set");
            mAppFeature.updateFeatureFromServer(new AppFeature.OnFeatureUpdatedListener() {
                @Override
                public void onFeatureUpdated() {
                    // The steps run in this order: profile check, images, pager refresh,
                    // preferences, details, overlay prompt, stored location, swipe fragment. A 404
                    // from the profile check shows the complete-profile dialog and goes no
                    // further.
                    checkUserDetails(() -> downloadImages(() -> {
                        adapter.notifyDataSetChanged();
                        syncUserPreference(() -> syncUserDetails(() -> RequestPermission(() -> checkLocation(() -> openSwipeFragment()))));

                    }));
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "error while gettting feature = " + error);
                }
            });
        } else {
            openLoginActivity();
        }
    }

    /**
     * Requests page 1 of swipe candidates. On success it builds SwipeFragment from the raw
     * response and any creator_id carried by the launching intent, then wires it to the profile
     * and match fragments. It is placed over coordinate_layout through the platform
     * FragmentManager, not the support manager used by the pager.
     */
    private void openSwipeFragment() {
        SwipeUser.getUser(this, 1, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "get user response = " + response);
                Log.d(TAG, "open swipe swipeFragment called");
                adapter.notifyDataSetChanged();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                swipeFragment = SwipeFragment.newInstance(mUserImages.getImage(1), mUserDetails.getGender(), response, getIntent().getStringExtra("creator_id"));
                // Changing profile settings reloads the swipe candidates, so new filters take
                // effect without a restart.
                myProfileFragment.setListener(new MyProfileFragment.OnSettingsChangedListener() {
                    @Override
                    public void onSettingsChanged() {
                        swipeFragment.reloadUsers();
                    }
                });
                // Matches and direct messages produced by swiping are pushed into the match list
                // as they happen.
                swipeFragment.setListener(new SwipeFragment.OnNewMatchListener() {
                    @Override
                    public void onNewMatch(MatchUser matchUser) {
                        Log.d(TAG, "on new match user is called");
                        if (matchFragment != null) {
                            matchFragment.addNewMatch(matchUser);
                        }
                    }

                    @Override
                    public void onNewDM(MatchUser matchUser) {
                        Log.d(TAG, "onNewDM");
                        if (matchFragment != null) {
                            matchFragment.addNewDM(matchUser);
                        }
                    }
                });
                transaction.replace(R.id.coordinate_layout, swipeFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Allows state loss because this network callback can arrive after the activity
                // has saved its state, when a plain commit would throw.
                transaction.commitAllowingStateLoss();
            }

            @Override
            public void onError(NetworkResponse response) {
                if (response != null) {
                    Log.d(TAG, "get user on error = " + new String(response.data));
                    if (response.statusCode == 401) {
                        openLoginActivity();
                    }
                } else {
                    Log.d(TAG, "get user error is null");
                }
            }

            @Override
            public void onNullParams() {
                Log.d(TAG, "get user on null params is null");
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "get user on cancel");
            }
        });
    }

    /**
     * Clears every stored user store and the Instagram session, then opens the landing screen.
     * activityInstance is nulled first, so static helpers called during the switch no longer reach
     * this instance.
     */
    private void openLoginActivity() {
        mUserPreference.clear();
        mSession.clear();
        mUserDetails.clear();
        mUserImages.clear();
        mInstagramUtil.clearSession();
        MainActivity.activityInstance = null;

        startActivity(new Intent(this, LandingActivity.class));
        RegistrationActivity.finishActivity();
        finish();
    }

    /**
     * Downloads the profile images for the current token. Only success continues the chain. A 401
     * goes to login. A failure without any network response rechecks connectivity, which restarts
     * the whole chain when online.
     */
    private void downloadImages(OnCompleteListener onCompleteListener) {
        mUserImages.download(mSession.getAccessToken(), new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "photo download response = " + response);
                onCompleteListener.onComplete();
            }

            @Override
            public void onError(NetworkResponse response) {
                if (response != null) {
                    Log.d(TAG, "photo download error response code = " + response.statusCode + ", photo download response error message = " + new String(response.data));
                    if (response.statusCode == 401) {
                        openLoginActivity();
                    }
                } else {
                    checkConnectivity();
                    Log.d(TAG, "photo download response is null");
                }
            }

            @Override
            public void onNullParams() {
                Log.d(TAG, "photo download response on null params");
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "photo download response on cancel");
            }
        });
    }

    /**
     * Asks the server whether the profile is complete. On success it first starts device location
     * updates when that mode is on, then continues the chain.
     */
    private void checkUserDetails(OnCompleteListener onCompleteListener) {
        Account.checkUserDetails(this, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "the show locatoion ios " + showCurrentLocation);
                if (showCurrentLocation) {
                    locationUpdate.onCreate(null);
                }
                onCompleteListener.onComplete();
            }

            @Override
            public void onError(NetworkResponse response) {
                if (response != null) {
                    try {
                        // A 404 body is expected to hold an "activity" array naming the unfinished
                        // steps, which drives the dialog. Other error codes stop the chain with
                        // nothing shown.
                        if (response.statusCode == 404) {
                            JSONObject jsonObject = new JSONObject(new String(response.data));
                            Log.d(TAG, "check user profile response response code = " + jsonObject.getJSONArray("activity").get(0));
                            JSONArray jsonArray = jsonObject.getJSONArray("activity");
                            completeProfileDialog(jsonArray);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "json exception=" + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    checkConnectivity();
                    Log.d(TAG, "check profile response is null");
                }
            }

            @Override
            public void onNullParams() {
                Log.d(TAG, "check profile response on null params");
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "check profile  response on cancel");
            }
        });
    }


    /**
     * Location updates start here as well, because the chain stops at this dialog and never
     * reaches checkLocation.
     */
    private void completeProfileDialog(JSONArray jsonArray) {
        if (showCurrentLocation) {
            locationUpdate.onCreate(null);
        }
        Log.d(TAG, "completeProfileDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.dialog_add_profile, null);

        Button button = view.findViewById(R.id.btn_logout);
        Button btnCompleteProfile = view.findViewById(R.id.btn_complete_profile);
        ProgressBar pbLogout = view.findViewById(R.id.pb_logout);
        pbLogout.setVisibility(View.GONE);

        builder.setView(view);
        final AlertDialog profileDialog = builder.create();
        // Overridden by setCancelable(false) below, so only the two buttons close the dialog.
        profileDialog.setCancelable(true);
        Objects.requireNonNull(profileDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout(pbLogout, profileDialog);
            }
        });
        btnCompleteProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every entry must be one of the four known step names. For example,
                // ["image","setting"] passes and opens CompleteProfileActivity2 with that array as
                // JSON, while ["phone"] shows a toast and leaves the dialog open.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        if (jsonArray.get(i).equals("email_verification") || jsonArray.get(i).equals("user_detail") || jsonArray.get(i).equals("setting") || jsonArray.get(i).equals("image")) {
                            editProfileAccess = true;
                            Log.d(TAG, "the profile is ");
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.something_went_wrong_try_again, Toast.LENGTH_LONG).show();
                            btnCompleteProfile.setActivated(false);
                            Log.d(TAG, "the profile is in else ");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.something_went_wrong_try_again, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (profileDialog != null && profileDialog.isShowing()) {
                    profileDialog.cancel();
                    profileDialog.dismiss();
                }
                // Closes this activity before starting the profile screen, so Back does not return
                // to the main screen with an incomplete profile.
                finishActivity();
                Intent intent = new Intent(MainActivity.this, CompleteProfileActivity2.class);
                intent.putExtra("activity_json", jsonArray.toString());
                startActivity(intent);
            }
        });
        profileDialog.setCancelable(false);
        if (!this.isFinishing()) {
            profileDialog.show();
        }
        // Kept in a field so the dialog can be reached after this method returns.
        this.profileDialog = profileDialog;
    }

    /**
     * Shows a progress bar during the logout request and hides it on every outcome. Success or a
     * 401 goes to the landing screen. Other failures leave the user on the dialog.
     */
    private void logout(ProgressBar pbLogout, AlertDialog profileDialog) {
        pbLogout.setVisibility(View.VISIBLE);
        Account.logout(this, new RequestResult() {
            @Override
            public void onResponse(String response) {
                pbLogout.setVisibility(View.GONE);
                Log.d(TAG, "logout response = " + response);
                MainActivity.finishActivity();
                openLoginActivity();
            }

            @Override
            public void onError(NetworkResponse response) {
                pbLogout.setVisibility(View.GONE);
                if (response != null) {
                    if (response.statusCode == 401) {
                        openLoginActivity();
                    }
                }
                Log.d(TAG, "logout on error = " + response);
            }

            @Override
            public void onNullParams() {
                pbLogout.setVisibility(View.GONE);
                Log.d(TAG, "logout on null params");
            }

            @Override
            public void onCancel() {
                pbLogout.setVisibility(View.GONE);
                Log.d(TAG, "logout on cancel");
            }
        });
    }

    /**
     * Syncs the user's stored preferences with the server. It continues the chain on success and
     * handles failures the same way as downloadImages.
     */
    private void syncUserPreference(OnCompleteListener onCompleteListener) {
        mUserPreference.sync(mSession.getAccessToken(), new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "user preference response = " + response);
                onCompleteListener.onComplete();
            }

            @Override
            public void onError(NetworkResponse response) {
                if (response != null) {
                    Log.d(TAG, "user preference error response code = " + response.statusCode + ", user preference error message = " + new String(response.data));
                    if (response.statusCode == 401) {
                        openLoginActivity();
                    }
                } else {
                    checkConnectivity();
                    Log.d(TAG, "user preference response is null");
                }
            }

            @Override
            public void onNullParams() {
                Log.d(TAG, "user preference response on null params");
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "user preference response on cancel");
            }
        });
    }

    /**
     * Syncs user details with the server. The chain continues as soon as any response arrives,
     * before the body is parsed.
     */
    private void syncUserDetails(OnCompleteListener listener) {
        Log.d(TAG, "It is in sync user details= ");
        mUserDetails.sync(mSession.getAccessToken(), new RequestResult() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d(TAG, "user details sync response = " + response);
                    listener.onComplete();
                    JSONObject jsonObject = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "eroor message = " + e.getMessage());
                }
            }

            @Override
            public void onError(NetworkResponse response) {
                if (response != null) {
                    Log.d(TAG, "user details error response code = " + response.statusCode + ", user details error message = " + new String(response.data));
                    if (response.statusCode == 401) {
                        openLoginActivity();
                    }
                } else {
                    checkConnectivity();
                    Log.d(TAG, "user details response is null");
                }
            }

            @Override
            public void onNullParams() {
                Log.d(TAG, "user details response on null params");
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "user details response on cancel");
            }
        });
    }

    /**
     * Opens registration in phone mode, prefilled from the session, with the phone marked as
     * changeable.
     */
    private void openPostFacebookRegistration() {
        startActivityForResult(new Intent(this, RegistrationActivity.class).putExtra("registration_via", "phone").putExtra("country_code", mSession.getCountryCode()).putExtra("phone", mSession.getPhone()).putExtra("should_change_phone", true), ADD_PHONE);
    }

    /**
     * Online, this runs checkLogin. Offline, it shows a snackbar that stays until the user taps
     * Retry, which calls this method again.
     */
    private void checkConnectivity() {
        if (Utils.Network.isConnected(this)) {
            checkLogin();
        } else {
            Snackbar.make(findViewById(R.id.activity_main), getString(R.string.no_internet_connection), Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkConnectivity();
                        }
                    })
                    .show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.my_profile:
                viewPager.setCurrentItem(0);
                break;
            case R.id.find_nearby:
                viewPager.setCurrentItem(1);
                break;
            case R.id.chat_messsage:
                viewPager.setCurrentItem(2);
                break;
            case R.id.call:
                viewPager.setCurrentItem(3);
                break;
        }
        return false;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        Log.d(TAG, "connected = " + isConnected);
        // Connected reports are ignored until the first disconnect, because onCreate already ran
        // checkConnectivity.
        if (isConnected && firstChange) {
            return;
        }
        firstChange = false;
        if (isConnected) {
            Snackbar.make(findViewById(R.id.activity_main), R.string.connection_established, Snackbar.LENGTH_SHORT).show();
            // A reconnection reruns the whole startup chain and resends unsent messages. The
            // resend runs on a new thread because it reads the database.
            checkLogin();
            new Thread() {
                @Override
                public void run() {
                    sendPendingMessage();
                }
            }.start();
        } else {
            Snackbar.make(findViewById(R.id.activity_main), R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkConnectivity();
                }
            }).show();
        }
    }

    @Override
    public void onLocationUpdated(Location location, String which) {
        Log.d(TAG, "on location updated()");
        // Fixes are ignored when they are null, untagged, or arrive while a custom location is
        // selected, so the saved custom location is never overwritten.
        if (location == null || which == null || !showCurrentLocation) return;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        mSession.setCurrentLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        postLocation(latitude, longitude);
    }

    /**
     * Sends coordinates to the server. On success it opens the swipe fragment if checkLocation
     * asked for that, then stops device updates. So one successful post ends tracking until
     * something restarts it.
     */
    private void postLocation(double latitude, double longitude) {
        mUserDetails.postLocation(userId, mSession.getAccessToken(), latitude, longitude, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "post location on response = " + response);
                if (openSwipeFragmentAfterLocationUpdate) {
                    openSwipeFragmentAfterLocationUpdate = false;
                    openSwipeFragment();
                }
                locationUpdate.stopLocationUpdates();
            }

            @Override
            public void onError(NetworkResponse response) {
                if (response != null) {
                    Log.e(TAG, "on error post location " + new String(response.data));
                    if (response.statusCode == 401) {
                        openLoginActivity();
                    }
                } else {
                    Log.e(TAG, "on error post location, response is null");
                }
            }

            @Override
            public void onNullParams() {
                Log.e(TAG, "on null params post location");
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "on cancel params post location");
            }
        });
    }

    /**
     * Reads the location stored on the server. "data" may be an object or a string holding one,
     * because getString returns its JSON text. On success it saves userId and the coordinates,
     * then continues the chain.
     */
    private void checkLocation(OnCompleteListener listener) {
        Log.d(TAG, "get location on response = ");
        mUserDetails.getLocation(mSession.getAccessToken(), new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "get location on response = " + response);
                try {
                    JSONObject jsonObject = new JSONObject(new JSONObject(response).getString("data"));
                    userId = jsonObject.getString("id");

                    mSession.setCurrentLatLng(new LatLng(jsonObject.getDouble("latitude"),
                                    jsonObject.getDouble("longitude")));
                    // On this path the chain itself opens the swipe fragment, so postLocation must
                    // not open it again.
                    openSwipeFragmentAfterLocationUpdate = false;
                    locationUpdate.setForceUserToCheckOk(true);

                    listener.onComplete();
                } catch (JSONException e) {
                    Log.e(TAG, "on error on catch is " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // Runs after success and after a parse failure. It posts only in custom-location
                // mode.
                postCustomLocation();
            }

            @Override
            public void onError(NetworkResponse response) {
                if (response != null) {
                    Log.e(TAG, "on error get location " + new String(response.data));
                }
                // Without a stored location, the swipe fragment waits for the first successful
                // post. In device mode postCustomLocation returns at once, so that post comes from
                // the next device fix.
                openSwipeFragmentAfterLocationUpdate = true;
                postCustomLocation();
            }

            @Override
            public void onNullParams() {
                Log.e(TAG, "on null params get location");
                openSwipeFragmentAfterLocationUpdate = true;
                postCustomLocation();
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "on cancel params get location");
                openSwipeFragmentAfterLocationUpdate = true;
                postCustomLocation();
            }
        });
    }

    /**
     * In custom-location mode, posts the LatLng saved in AppPreference. In device mode it does
     * nothing and leaves posting to onLocationUpdated.
     */
    private void postCustomLocation() {
        if (showCurrentLocation) return;
        LatLng latLng = mAppPreference.getLatLng();
        postLocation(latLng.latitude, latLng.longitude);
    }

    /**
     * Looks up the device's country from an IP geolocation endpoint and maps it through
     * getCountryCode. If a match is found, the default dialling prefix becomes "+" followed by
     * that code. Failures are only logged, and the earlier default stays.
     */
    private void updateCountryCode() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://www.ip-api.com/json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "address response from ip = " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.d(TAG, "country code before = " + UserDetails.COUNTRY_CODE_DEFAULT);
                    String code = getCountryCode(jsonObject.getString("countryCode"));
                    Log.d(TAG, "country code after = " + code);
                    if (code != null) {
                        UserDetails.COUNTRY_CODE_DEFAULT = "+" + code;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception in reponse = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // networkResponse is absent when no response arrived, and the resulting
                    // exception is caught here, so only a log line is produced.
                    Log.d(TAG, "error address response from ip = " + new String(error.networkResponse.data));
                } catch (Exception e) {
                    Log.e(TAG, "exception while getting error. " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        MyVolleyRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * R.array.Countries lists references to per-country arrays, each holding a name, a dialling
     * code and a match code at indexes 0, 1 and 2. The first entry whose match code equals the
     * argument returns its dialling code. Otherwise the result is null. Both TypedArrays are
     * recycled on every path.
     */
    private String getCountryCode(String code) {
        TypedArray countries = getResources().obtainTypedArray(R.array.Countries);

        for (int i = 0; i < countries.length(); i++) {
            int id = countries.getResourceId(i, -1);

            // getResourceId returns -1 for an entry that is not a reference, so such entries are
            // skipped.
            if (id >= 0) {
                TypedArray country = getResources().obtainTypedArray(id);
                String countryName = country.getString(0);
                String countryCode = country.getString(1);
                String countryCodeExtra = country.getString(2);
                country.recycle();

                if (code.equals(countryCodeExtra)) {
                    countries.recycle();
                    return countryCode;
                }
            }
        }
        countries.recycle();
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // locationUpdate sees every result first, because it may have started the settings
        // resolution itself.
        locationUpdate.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS: {
                switch (resultCode) {
                    case RESULT_OK: {
                        if (data != null) {
                            Log.d(TAG, "the response is " + data);
                        }
                        break;
                    }
                    default:
                        openLoginActivity();
                        break;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE){

            // if android version is 23 or higher then check for permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Still denied after the settings screen, so the user is asked again.
                if (!Settings.canDrawOverlays(MainActivity.getContext())) {
                    PermissionDenied();
                }
            }

        }
    }

    /**
     * Shows a dialog that cannot be cancelled and whose only button reopens the overlay settings.
     * Each return without the permission shows it again.
     */
    private void PermissionDenied() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.overlay_permission_required)
                .setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                    }
                }).setCancelable(false).create();
        alertDialog.show();

    }

    /**
     * Asks for the overlay permission on Android M and later, but continues the chain right after
     * showing the dialog, without waiting for the user's choice.
     */
    private void RequestPermission(OnCompleteListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(MainActivity.this)) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.allow_ovelay_permission)
                        .setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getApplication(), R.string.allow_all_permissions, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                            }
                        }).setCancelable(false).create();
                alertDialog.show();
            }
        }
        listener.onComplete();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarded so locationUpdate can react to the location permission result it requested.
        locationUpdate.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called on a worker thread after a reconnection. It loads this user's unsent messages from
     * the local database and hands each one to PendingMessageService with the same DAO. An empty
     * list ends it at once.
     */
    private void sendPendingMessage() {
        String myId = UserDetails.getInstance(this).getId();
        MessageDao messageDao = AppDatabase.getInstance(this).newMessageDao();
        List<Message> pendingMessageList = messageDao.getPendingMessages(myId);
        Log.d(TAG, "pending message size=" + pendingMessageList.size());
        if (pendingMessageList.isEmpty()) return;
        for (Message message : pendingMessageList) {
            PendingMessageService.sendMessage(this, null, message, messageDao);
        }
    }

    /**
     * Callback used to chain the asynchronous startup steps: each step calls onComplete only when
     * it succeeds.
     */
    private interface OnCompleteListener {
        void onComplete();
    }
}
