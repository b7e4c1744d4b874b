/*
 * Hosts the registration flow and picks its first screen from the launching intent's
 * "registration_via" extra: a phone-input fragment for "phone", an email-input fragment for
 * "email". When an email is verified, change mode hands the email back to the caller and ends the
 * activity; otherwise the flow moves on to gender choice. On the phone path a Google Credentials
 * API client is built, and on connecting it opens the phone number hint picker. The picked number
 * is split into country code and local number using a shared country list, and the two parts are
 * given to the phone-input fragment. A static instance reference lets other code close this screen
 * through finishActivity.
 */
package com.lannozo.lovelock.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.adapter.objects.Country;
import com.lannozo.lovelock.fragment.registration.EmailInputFragment;
import com.lannozo.lovelock.fragment.registration.EmailVerificationFragment;
import com.lannozo.lovelock.fragment.registration.GenderChooseFragment;
import com.lannozo.lovelock.fragment.registration.PhoneInputFragment;
import com.lannozo.lovelock.fragment.registration.PhoneVerificationFragment;
import com.lannozo.lovelock.utility.Log;

import java.util.ArrayList;

public class RegistrationActivity extends AppCompatActivity implements EmailVerificationFragment.OnEmailVerifiedListener
    , PhoneVerificationFragment.OnPhoneVerifiedListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener{

  private final String TAG = "lovelockRegisActivity";
  private static final int REQUEST_SMS_PERMISSION = 452;
  /**
   * Shared by every instance for the life of the process, filled from resources on the first
   * phone-path launch and read by extractCountryCode to split picked numbers.
   */
  public static ArrayList<Country> countries = new ArrayList<>();
  /** Keeps activity instance */
  private static Activity activityInstance;
  /** true if should handle the change phone */
  private boolean shouldChangePhone = false;
  /** true if should handle the change email */
  private boolean shouldChangeEmail = false;
  /** necessary var for google auto-completing */
  private GoogleApiClient mCredentialsApiClient;
  /**
   * Request code that lets onActivityResult recognise the hint picker's result.
   */
  private final int RESOLVE_HINT = 212;
  /** Keeps phone input fragment */
  private PhoneInputFragment fragment;

  /**
   * Finishes the activity if instance of the activity exists
   */
  public static synchronized void finishActivity(){
    if(activityInstance != null)
      activityInstance.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_registration);

    // A static reference lets finishActivity close this screen from elsewhere. Only the most
    // recent instance is kept, until it is destroyed.
    activityInstance = this;

    FragmentTransaction ft = getFragmentManager().beginTransaction();
    // Without a recognised "registration_via" value ("phone" or "email"), the activity finishes
    // without showing any fragment.
    if(getIntent() != null){
      String param = getIntent().getStringExtra("registration_via");
      if("phone".equals(param)){
        // Since the list is static, it is filled only while it is empty, so repeated launches do
        // not add duplicate countries.
        if(countries.isEmpty()) populateCountriesList();
        // The auto-managed client is connected by the library, and onConnected then opens the hint
        // picker.
        connectGoogleApiClient();
        shouldChangePhone = getIntent().getBooleanExtra("should_change_phone",false);
        // start the verification via phone
        fragment = PhoneInputFragment.newInstance(shouldChangePhone);
        ft.replace(R.id.registration_container, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
      }else if("email".equals(param)){
        // start the verification via email and sending verification code
        String email = getIntent().getStringExtra("email");
        shouldChangeEmail = getIntent().getBooleanExtra("should_change_email",false);
        Log.d(TAG, "the boolean value is reg "+shouldChangeEmail);
        ft.replace(R.id.registration_container, EmailInputFragment.newInstance(email, shouldChangeEmail));
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
      }else
        finish();
    }else
      finish();

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Any result for this request code rebuilds the client, whatever was granted, so the hint
    // picker is offered again.
    if(requestCode == REQUEST_SMS_PERMISSION)
      connectGoogleApiClient();
  }

  /**
   * Do google client API connection
   */
  private void connectGoogleApiClient(){
    // enableAutoManage registers this activity as both lifecycle owner and connection-failure
    // listener, while addConnectionCallbacks routes onConnected to requestHint.
    mCredentialsApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .enableAutoManage(this, this)
        .addApi(Auth.CREDENTIALS_API)
        .build();
  }

  @Override
  public void onEmailVerified(String email) {
    // In change mode the verified email goes back to the calling activity instead of continuing
    // registration.
    if(shouldChangeEmail){
      setResult(RESULT_OK, new Intent().putExtra("email", email));
      finish();
    }else{
      // on email verification continue to gender choose
      GenderChooseFragment fragment = GenderChooseFragment.newInstance(email);
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.replace(R.id.registration_container, fragment);
      ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      ft.commit();
    }

  }

  @Override
  public void onPhoneVerified(String country_code, String phoneNumber) {

    // Only change mode is handled here: the new number and country code are returned as the
    // result, and the client is released before finishing.
    if(shouldChangePhone){
      setResult(RESULT_OK, new Intent().putExtra("phone", phoneNumber).putExtra("country_code", country_code));
      disconnectGoogleApiClient();
      finish();

    }
  }

  /** Disconnect Google client api connection */
  private void disconnectGoogleApiClient(){
    if (mCredentialsApiClient != null) {
      // Stopping auto-management before disconnecting detaches the client from this activity's
      // lifecycle, so connectGoogleApiClient can register a new one later.
      mCredentialsApiClient.stopAutoManage(this);
      mCredentialsApiClient.disconnect();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The client is released whenever the screen pauses, which includes the moment the hint picker
    // itself is shown; the pick still arrives through onActivityResult.
    disconnectGoogleApiClient();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // the static reference must not keep a destroyed screen alive
    if (activityInstance == this) activityInstance = null;
  }

  @Override
  public void onConnected(@Nullable Bundle bundle) {
    Log.d(TAG,"on connect google api client");
    // Every successful connection opens the hint picker.
    requestHint();
  }

  @Override
  public void onConnectionSuspended(int i) {
    Log.d(TAG, "on connection suspended");
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    Log.d(TAG, "on connection failed");
  }

  /**
   * Requests the phone number
   */
  private void requestHint() {
    HintRequest hintRequest = new HintRequest.Builder()
        .setPhoneNumberIdentifierSupported(true)
        .build();

    PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(
        mCredentialsApiClient, hintRequest);
    try {
      // The pick comes back through onActivityResult under RESOLVE_HINT; if launching fails, the
      // error is only logged and the input fragment is left unchanged.
      startIntentSenderForResult(intent.getIntentSender(), RESOLVE_HINT, null, 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      Log.e(TAG,"error starting intent for phone pick = "+e.getMessage());
    }
  }

  /** Populates the list of countries */
  private void populateCountriesList(){

    // Each entry of this array is a reference to a per-country array holding the name, code and
    // region at indices 0, 1 and 2.
    TypedArray list = getResources().obtainTypedArray(R.array.Countries);
    for(int i =0; i < list.length(); i++) {
      int resId = list.getResourceId(i, -1);
      // getResourceId returns the -1 default for entries that are not references, and those
      // entries are skipped.
      if(resId >= 0){
        TypedArray country_array = getResources().obtainTypedArray(resId);
        String name = country_array.getString(0);
        String code = country_array.getString(1);
        String region = country_array.getString(2);
        country_array.recycle();

        countries.add(new Country(name, code, region));
      }
    }
    list.recycle();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "on activityInstance result");
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case RESOLVE_HINT:
        if (resultCode == RESULT_OK) {
          // The credential id holds the picked phone number; results with other request codes, or
          // results that are not OK, are ignored.
          Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
          extractCountryCode(credential.getId());
          Log.d(TAG, "id = "+credential.getId());
        }
        break;

    }
  }

  /**
   * Extracts the country code and number from the phone id
   */
  private void extractCountryCode(String id){
    // Strips "+" and "-" so that an id such as "+12-3456" becomes "123456", letting country codes
    // be compared as plain digit prefixes.
    String tempId = id.replace("+", "").replace("-","");
    for(Country country: countries){

      String code = country.getCode();
      // The first country in resource order whose code is a prefix wins: with code "12", "123456"
      // gives the fragment the code formatted through the country_code string and the number
      // "3456".
      if(code.equals(tempId.substring(0,code.length()))){
        fragment.update(getString(R.string.country_code, country.getCode()),
            tempId.substring(code.length(),tempId.length()));
        break;
      }
    }
  }
}
