/*
 * Runs the forgotten-password screen: onCreate places an EmailInputFragment in the container and
 * builds a Google API client for the credentials API, tied to this activity's lifecycle. Each time
 * the client connects, the system hint picker for email addresses opens, and a picked credential's
 * id is pushed into that fragment through update. When onPasswordChange is called, the email and
 * new password go back to the caller as extras with RESULT_OK, the client is released and the
 * activity finishes. The client is also released on every pause and rebuilt when a result arrives
 * under the SMS permission request code.
 */
package com.lannozo.lovelock.activity;

import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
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
import com.lannozo.lovelock.fragment.forgetpassword.EmailInputFragment;
import com.lannozo.lovelock.fragment.forgetpassword.NewPasswordInputFragment;
import com.lannozo.lovelock.utility.Log;

import java.util.ArrayList;

public class ForgetPasswordActivity extends AppCompatActivity implements NewPasswordInputFragment.OnPasswordChangedListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Any result under this code, granted or denied, rebuilds the credentials client.
     */
    private static final int REQUEST_SMS_PERMISSION = 8799;
    /**
     * Static, so one list is shared by every instance for the life of the process.
     */
    public static ArrayList<Country> countries = new ArrayList<>();
    private final String TAG = "lovelockforgetPassAct";
    /**
     * Request code for the hint picker, matched in onActivityResult.
     */
    private final int RESOLVE_HINT = 212;
    private GoogleApiClient mCredentialsApiClient;
    /**
     * Kept so onActivityResult can pass the picked email to the same fragment instance committed
     * in onCreate.
     */
    private EmailInputFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        fragment = EmailInputFragment.newInstance(false);
        ft.replace(R.id.forget_password_container, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
        // enableAutoManage lets the activity's lifecycle drive the connection, so no explicit
        // connect call is needed after building.
        connectGoogleApiClient();
    }

    private void connectGoogleApiClient() {
        mCredentialsApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_SMS_PERMISSION) {
            connectGoogleApiClient();
        }
    }

    @Override
    public void onPasswordChange(String email, String password) {
        // The caller reads the keys "email" and "password" from this result intent.
        setResult(RESULT_OK, new Intent().putExtra("email", email).putExtra("password", password));
        disconnectGoogleApiClient();
        finish();
    }

    private void disconnectGoogleApiClient() {
        if (mCredentialsApiClient != null) {
            // stopAutoManage removes the activity's hold on the client, so a later build with
            // enableAutoManage can register again.
            mCredentialsApiClient.stopAutoManage(this);
            mCredentialsApiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disconnects on every pause; only the permission callback builds a new client.
        disconnectGoogleApiClient();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "on connect google api client");
        // The picker opens on every successful connection, including any reconnection after a
        // rebuild.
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

    private void requestHint() {
        HintRequest hintRequest = new HintRequest.Builder()
                .setEmailAddressIdentifierSupported(true)
                .build();
        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(mCredentialsApiClient, hintRequest);
        try {
            // The user's choice comes back to onActivityResult under RESOLVE_HINT.
            startIntentSenderForResult(intent.getIntentSender(), RESOLVE_HINT, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "error starting intent for phone pick = " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "on activityInstance result");
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESOLVE_HINT && resultCode == RESULT_OK) {
            // Only reached with RESULT_OK, where the picker supplies a Credential under EXTRA_KEY.
            Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
            fragment.update(credential.getId());
            Log.d(TAG, "id = " + credential.getId());
        }
    }
}
