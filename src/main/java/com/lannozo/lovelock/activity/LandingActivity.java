/*
 * Landing screen that auto-rotates a three-page intro carousel and offers three entry points:
 * email registration, email login and Facebook login. On creation it also clears the locally
 * stored match table on a background thread. It also fires a network lookup that may overwrite the
 * default dialing prefix in UserDetails with the caller's country code. The Facebook path starts
 * with the SDK login, whose result comes back through onActivityResult into the CallbackManager.
 * That result is handed to Account.loginWithFb, the server token it returns is stored in the
 * Session, and MainActivity is opened. The static activityInstance lets code elsewhere close this
 * screen through finishActivity.
 */
package com.lannozo.lovelock.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.adapter.SplashSwipeAdapter;
import com.lannozo.lovelock.adapter.objects.SplashImage;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.MyVolleyRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONObject;

public class LandingActivity extends AppCompatActivity {

    private static final String TAG = "lovelockLandingActivity";

    private static final int REQUEST_INTERNET_PERMISSION = 478;

    private static final int FORGET_PASSWORD_REQUEST_CODE = 1234;
    /**
     * Holds the most recently created instance so finishActivity can close it. onDestroy clears it
     * only while it still points at the instance being destroyed, so destroying an older instance
     * does not wipe a newer one's reference.
     */
    private static Activity activityInstance;
    private CallbackManager callbackManager;
    private Handler handler;
    private SplashSwipeAdapter adapter;
    private Runnable runnable;
    /**
     * Index the carousel runnable scrolls to next. It starts at 1 because the pager opens on page
     * 0, and onPageSelected keeps it one page ahead, wrapping to 0 after the last page.
     */
    private int nextPosition = 1;
    boolean loggedOut = AccessToken.getCurrentAccessToken() == null;

    @BindView(R.id.splash_viewpager)
    ViewPager viewPager;

    @BindView(R.id.splash_viewpager_indicator)
    CircleIndicator circleIndicator;

    @BindView(R.id.progress)
    RelativeLayout progress;

    private Session mSession;


    /**
     * Closes the registered landing instance if there is one, and does nothing when none is
     * registered.
     */
    public static synchronized void finishActivity() {
        if (activityInstance != null) {
            activityInstance.finish();
        }
    }


    //region Activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSession = Session.getInstance(getApplicationContext());

        // The SDK is initialised and the CallbackManager created before any button can be tapped.
        // loginWithFb registers its callback on this manager, and onActivityResult forwards
        // results into it.
        FacebookSdk.sdkInitialize(this);
        callbackManager = CallbackManager.Factory.create();
        activityInstance = this;
        setContentView(R.layout.activity_landing);
        // Binding must follow setContentView so the annotated views exist; viewPager,
        // circleIndicator and progress stay null until this line.
        ButterKnife.bind(this);


        // Three fixed slides, each pairing a drawable with its caption; the size of this list
        // drives the wrap-around in onPageSelected.
        final List<SplashImage> images = new ArrayList<>();
        images.add(new SplashImage(R.drawable.swipe, getString(R.string.swipe_right_to_like_and_swipe_left_to_pass)));
        images.add(new SplashImage(R.drawable.itsalock, getString(R.string.when_you_like_each_other_its_a_match)));
        images.add(new SplashImage(R.drawable.match, getString(R.string.Once_you_match_with_someone_you_can_chat_with_them)));

        adapter = new SplashSwipeAdapter(this, images);
        viewPager.setAdapter(adapter);
        circleIndicator.setViewPager(viewPager);
        handler = new Handler();
        // The runnable only moves the pager to nextPosition. Rescheduling happens in
        // onPageSelected, which fires for both automatic and manual page changes, so the timer
        // restarts after every change.
        runnable = new Runnable() {
            public void run() {
                viewPager.setCurrentItem(nextPosition, true);
            }
        };
        // First automatic advance happens after 3 seconds, to page 1.
        handler.postDelayed(runnable, 3000);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // With three slides, selecting page 2 gives (2 + 1) % 3 = 0, so the next automatic
                // advance returns to the first slide.
                nextPosition = (position + 1) % images.size();
                // Removing the pending post before re-posting keeps at most one advance queued. A
                // manual swipe therefore delays the next auto-scroll by a full 3 seconds instead
                // of letting an older post fire early.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 3000);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        // The tracker reacts only when the current token becomes null, logging the change and
        // telling LoginManager to log out.
        new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken == null) {
                    Log.d(TAG, "logged out successfully");
                    LoginManager.getInstance().logOut();
                }
            }
        };

        // The match table is cleared on a worker thread rather than the main thread; nothing here
        // waits for it to finish.
        new Thread(() -> {
            AppDatabase.getInstance(LandingActivity.this).matchUserDao().nukeTable();
        }).start();

        // Shows the progress overlay until the country lookup answers or fails.
        updateCountryCode();
    }

    //endregion


    @OnClick(R.id.create_account_btn)
    void createAccount() {
        Intent startIntent = new Intent(LandingActivity.this, RegistrationActivity.class);
        // Passes the registration route and an email-change flag, which RegistrationActivity
        // reads.
        startIntent.putExtra("registration_via", "email");
        startIntent.putExtra("should_change_email", false);
        startActivity(startIntent);
    }


    @Override
    protected void onDestroy() {
        // handler is null only if onCreate never reached its creation. Removing the runnable stops
        // a pending auto-scroll from firing against a destroyed pager.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (activityInstance == this) activityInstance = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the Facebook CallbackManager; this is how the login dialog's
        // outcome reaches the callback registered in loginWithFb.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.login_btn)
    void openLoginActivity() {
        // Prefills the login screen with the email remembered in the Session and passes no
        // password.
        openLoginActivity(mSession.getEmail(), null);
    }

    private void openLoginActivity(String emailId, String password) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("password", password);
        intent.putExtra("email", emailId);
        startActivity(intent);
    }

    @OnClick(R.id.login_fb_btn)
    void loginWithFb() {

        // Logging out first drops any previous Facebook session, so each tap starts a fresh login.
        LoginManager.getInstance().logOut();

        List<String> permissionNeeds = Arrays.asList("public_profile");

        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);

        // The callback is registered after the login request is started, on every tap. It still
        // gets the outcome because the result only arrives later through onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        Log.d(TAG, "on success, access token received");
                        // Continues only if no permission was just denied; otherwise a toast is
                        // shown and the flow stops.
                        if (loginResult.getRecentlyDeniedPermissions().isEmpty()) {
                            GsonBuilder builder = new GsonBuilder();
                            builder.setPrettyPrinting();
                            Gson gson = builder.create();
                            final AccessToken accessToken = loginResult.getAccessToken();
                            // The Facebook token is stored as JSON in the Session before the
                            // server exchange, so it is kept even if that exchange fails.
                            mSession.setFacebookSerializedAccessToken(gson.toJson(accessToken));
                            mSession.save();

                            progress.setVisibility(View.VISIBLE);
                            // Exchanges the Facebook token string for the app's own access token.
                            // The overlay shown just before is hidden again in every callback
                            // below.
                            Account.loginWithFb(LandingActivity.this, accessToken.getToken(), new RequestResult() {
                                @Override
                                public void onResponse(String responseString) {
                                    Log.d(TAG, "login with facebook response received");
                                    try {
                                        final JSONObject response = new JSONObject(responseString);
                                        // getString throws if the response has no access_token.
                                        // The catch then hides the overlay and asks the user to
                                        // log in again.
                                        String accessTokenString = response.getString("access_token");
                                        mSession.setAccessToken(accessTokenString);
                                        mSession.save();

                                        progress.setVisibility(View.GONE);
                                        Toast.makeText(LandingActivity.this, R.string.login_successful, Toast.LENGTH_SHORT).show();

                                        Intent startIntent = new Intent(LandingActivity.this, MainActivity.class);
                                        startActivity(startIntent);
                                    } catch (final Exception e) {
                                        progress.setVisibility(View.GONE);
                                        Log.e(TAG, "response parsing error after sending fb token = " + e.getMessage());
                                        Toast.makeText(LandingActivity.this, R.string.please_login_again, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onError(NetworkResponse error) {
                                    progress.setVisibility(View.GONE);
                                    if (error != null) {
                                        Log.d(TAG, "login with facebook error = " + new String(error.data));
                                    } else {
                                        Log.d(TAG, "login with facebook error is " + error);
                                    }
                                }

                                @Override
                                public void onNullParams() {
                                    progress.setVisibility(View.GONE);
                                    Log.d(TAG, "login with facebook on null params");
                                }

                                @Override
                                public void onCancel() {
                                    progress.setVisibility(View.GONE);
                                    Log.d(TAG, "login with facebook on cancel");
                                }
                            });
                        } else {
                            Toast.makeText(LandingActivity.this, "Please allow all required permission to login", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "on cancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d(TAG, "on error = " + error.getMessage());
                    }
                });

    }

    /**
     * Asks a public IP geolocation service for the caller's country. If the returned ISO code maps
     * to a dialing code in the Countries resource, UserDetails.COUNTRY_CODE_DEFAULT is replaced
     * with that code prefixed by a plus sign; on any failure the existing default stays.
     */
    private void updateCountryCode() {

        progress.setVisibility(View.VISIBLE);

        // Look up the country of the current IP address
        StringRequest countryRequest = new StringRequest(Request.Method.GET, "http://www.ip-api.com/json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "address response from ip = " + response);
                        try {
                            JSONObject countryData = new JSONObject(response);
                            Log.d(TAG, "country code before = " + UserDetails.COUNTRY_CODE_DEFAULT);
                            String code = getCountryCode(countryData.getString("countryCode"));
                            Log.d(TAG, "country code after = " + code);
                            if (code != null) {
                                // A matching dial code of 33, for example, sets the default to
                                // +33; a null lookup result leaves it unchanged.
                                UserDetails.COUNTRY_CODE_DEFAULT = "+" + code;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "exception in reponse = " + e.getMessage());
                            e.printStackTrace();
                        }


                        // Reached after both success and a parse failure, since the catch does not
                        // return.
                        progress.setVisibility(View.GONE);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.setVisibility(View.GONE);
                    }
                }
        );

// Add the request to the RequestQueue.
        MyVolleyRequest.getInstance(this).addToRequestQueue(countryRequest);
    }

    /**
     * Scans the Countries array, where each item references a nested array holding name, dial code
     * and ISO code at indices 0, 1 and 2. Returns the dial code of the first entry whose ISO code
     * equals countryIso exactly (case-sensitive), or null if none matches.
     */
    private String getCountryCode(String countryIso) {
        TypedArray countryArray = getResources().obtainTypedArray(R.array.Countries);
        for (int i = 0; i < countryArray.length(); i++) {
            int countryId = countryArray.getResourceId(i, -1);
            // getResourceId yields the -1 default for items that are not resource references, so
            // those items are skipped.
            if (countryId >= 0) {
                TypedArray oneCountryArray = getResources().obtainTypedArray(countryId);
                String country = oneCountryArray.getString(0);
                String dialCode = oneCountryArray.getString(1);
                String isoCode = oneCountryArray.getString(2);
                // Each nested TypedArray is recycled right after it is read, and the outer one on
                // both return paths, since TypedArrays must be released after use.
                oneCountryArray.recycle();


                if (countryIso.equals(isoCode)) {
                    countryArray.recycle();
                    return dialCode;
                }
            }
        }

        countryArray.recycle();
        return null;
    }
}
