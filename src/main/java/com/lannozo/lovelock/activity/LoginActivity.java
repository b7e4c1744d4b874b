/*
 * Signs a user in with email and password. onCreate binds the views, builds the country list and
 * makes the terms and privacy phrases clickable. It then either prefills both fields from intent
 * extras or builds a credentials API client, whose onConnected opens an email hint picker. login
 * checks the fields in order, locks the form with showProgress and calls Account.login; every
 * callback unlocks the form. A response carrying an access_token is stored in the Session,
 * MainActivity is opened and this screen and LandingActivity are closed. onActivityResult fills
 * the fields from the forgot-password screen or from the chosen hint.
 */
package com.lannozo.lovelock.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NetworkResponse;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.adapter.CountryListAdapter;
import com.lannozo.lovelock.adapter.objects.Country;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "lovelockLoginActivity";
    /**
     * Request code for the hint picker started in requestHint and matched in onActivityResult; it
     * must stay different from FORGET_PASSWORD_REQUEST_CODE so the two results are not confused.
     */
    private final int RESOLVE_HINT = 212;
    @BindView(R.id.email_field)
    TextInputEditText email_field;
    @BindView(R.id.email_field_layout)
    TextInputLayout emailFieldLayout;
    @BindView(R.id.password_field_layout)
    TextInputLayout passwordFieldLayout;
    @BindView(R.id.password_field)
    TextInputEditText passwordField;
    @BindView(R.id.progress)
    RelativeLayout progress;
    @BindView(R.id.login_btn)
    Button loginBtn;
    @BindView(R.id.forgot_password_btn)
    Button forgetPasswordBtn;
    /**
     * Request code for ForgetPasswordActivity; onActivityResult reads that screen's email and
     * password extras only when the result comes back under this code with RESULT_OK.
     */
    private final static int FORGET_PASSWORD_REQUEST_CODE = 55;
    /**
     * Filled once by populateCountriesList during onCreate and passed to adapter.
     */
    public ArrayList<Country> countries = new ArrayList<>();
    private CountryListAdapter adapter;
    private Session mSession;
    /**
     * Built only when the launching intent lacks the email or the password extra; otherwise it
     * stays null, which disconnectGoogleApiClient checks for.
     */
    private GoogleApiClient mCredentialsApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Shared session that the login success callback writes the email and access token into.
        mSession = Session.getInstance(getApplicationContext());
        // Binding must come before any use of the @BindView fields, such as passwordField further
        // down.
        ButterKnife.bind(this);
        populateCountriesList();

        TextView lblTnc = findViewById(R.id.login_tnc);

        // Phrases and links share indexes: 0 is terms and conditions and 1 is the privacy policy,
        // so a click on phrase i opens link i with phrase i as the page title.
        final String[] textToApplyClicks = {getString(R.string.terms_and_conditions), getString(R.string.privacy_policy)};
        final SparseArray<String> positionAndLink = new SparseArray<>();
        positionAndLink.put(0, getString(R.string.terms_and_conditions_link));
        positionAndLink.put(1, getString(R.string.privacy_link));

        Utils.Text.OnTextClickListener onTextClickListener = new Utils.Text.OnTextClickListener() {
            @Override
            public void onTextClicked(String clickableText, int position) {
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("url", positionAndLink.get(position));
                intent.putExtra("title", textToApplyClicks[position]);
                startActivity(intent);
            }
        };
        // Makes the two phrases inside the tnc_login text clickable, each opening WebViewActivity
        // with its own url and title.
        Utils.Text.setOnTextClickListener(lblTnc, getString(R.string.tnc_login), textToApplyClicks, onTextClickListener);

        // Both extras must be present to prefill the form; with only one of them, or neither, the
        // hint flow runs instead.
        if (getIntent() != null) {
            String password = getIntent().getStringExtra("password");
            String email = getIntent().getStringExtra("email");
            if (email != null && password != null) {
                passwordField.setText(password);
                email_field.setText(email);
            } else {
                // enableAutoManage ties connecting and disconnecting to this activity's lifecycle;
                // once the client connects, onConnected opens the email hint picker.
                mCredentialsApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .enableAutoManage(this, this)
                        .addApi(Auth.CREDENTIALS_API)
                        .build();
            }
        } else {
            // Same client setup as above, used when the activity has no intent.
            mCredentialsApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.CREDENTIALS_API)
                    .build();
        }

        // The keyboard's Done action on the password field submits just like the login button; any
        // other action returns false and is left to the default handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Each entry of R.array.Countries refers to another typed array holding name, dial code and ISO
     * code at indexes 0, 1 and 2. Entries without a resource id (-1) are skipped.
     */
    private void populateCountriesList() {
        TypedArray countryPicker = getResources().obtainTypedArray(R.array.Countries);

        for (int i = 0; i < countryPicker.length(); i++) {
            int id = countryPicker.getResourceId(i, -1);
            if (id >= 0) {
                TypedArray child = getResources().obtainTypedArray(id);
                String countryName = child.getString(0);
                String countryCode = child.getString(1);
                String isoCode = child.getString(2);
                // Each child array is recycled as soon as its three strings have been read.
                child.recycle();
                countries.add(new Country(countryName, countryCode, isoCode));
            }
        }
        adapter = new CountryListAdapter(this, countries);
        // The outer array is recycled only after the loop, because every iteration reads from it.
        countryPicker.recycle();
    }


    /**
     * Checks run in a fixed order and stop at the first failure, so only one error shows: empty
     * email, malformed email, then the password rules. Example: "abcdef1" passes the lowercase
     * check but fails the uppercase one and gets invalid_password; "Abc1" passes all character
     * checks but is shorter than 6.
     */
    @OnClick(R.id.login_btn)
    void login() {
        // The email is trimmed but the password is not, so spaces in the password count as
        // characters.
        String email = email_field.getText().toString().trim();
        final String password = passwordField.getText().toString();
        // Clears errors from the previous attempt, so a field that is now valid stops showing its
        // old message.
        emailFieldLayout.setErrorEnabled(false);
        passwordFieldLayout.setErrorEnabled(false);
        if (email.isEmpty()) {
            emailFieldLayout.setErrorEnabled(true);
            emailFieldLayout.setError(getString(R.string.please_enter_your_email));
            return;
        } else if (!Utils.Email.isValidEmail(email)) {
            emailFieldLayout.setErrorEnabled(true);
            emailFieldLayout.setError(getString(R.string.invalid_email));
            return;
        }

        // The keyboard is hidden once the email passes, before the password checks run; if the
        // service or the focused view is null, nothing is hidden.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (password.isEmpty()) {
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.password_empty));
            return;
        } else if (!Utils.Password.hasAtLeastOneLowerCase(password)) {
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.invalid_password));
            return;
        } else if (!Utils.Password.hasAtLeastOneUpperCase(password)) {
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.invalid_password));
            return;
        } else if (!Utils.Password.hasAtLeastOneDigit(password)) {
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.invalid_password));
            return;
        } else if (password.length() < 6) {
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.invalid_password));
            return;
        }
        // Locks the form so a second request can't be sent while one is pending; each callback
        // below calls hideProgress to undo this.
        showProgress();
        Account.login(this, email, password, new RequestResult() {
            @Override
            public void onResponse(String data) {
                hideProgress();
                JSONObject response;
                String accessToken = null;
                try {
                    response = new JSONObject(data);
                    Log.d(TAG, "login response received");
                    accessToken = response.getString("access_token");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // without a token there is no session, so it is shown as a failed login
                    onError(null);
                    return;
                }

                // The email and token are stored and saved before MainActivity is started.
                mSession.setEmail(email);
                mSession.setAccessToken(accessToken);
                mSession.save();
                Toast.makeText(LoginActivity.this, getString(R.string.login_successful), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // The credentials client is released, then LandingActivity and this screen are
                // both finished.
                disconnectGoogleApiClient();
                LandingActivity.finishActivity();
                finish();
            }

            @Override
            public void onError(NetworkResponse networkResponse) {
                hideProgress();
                // A null response means no HTTP status is available, either from the request
                // itself or from a body without a token, so only a retry Snackbar is offered.
                if (networkResponse != null) {
                    Log.d(TAG, "response = "
                            + new String(networkResponse.data));
                    // 400 and 401 are shown as wrong credentials on the password field, with no
                    // retry; any other status offers a retry that runs login again with the
                    // current field values.
                    switch (networkResponse.statusCode) {
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            passwordFieldLayout.setErrorEnabled(true);
                            passwordFieldLayout.setError(getString(R.string.invalid_credentials));
                            break;
                        default:
                            Snackbar.make(findViewById(R.id.activity_login_container),
                                    R.string.cannot_connect_to_server, Snackbar.LENGTH_LONG)
                                    .setAction(R.string.try_again, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            login();
                                        }
                                    }).show();
                            break;
                    }
                } else {
                    Snackbar.make(findViewById(R.id.activity_login_container),
                            R.string.cannot_connect_to_server, Snackbar.LENGTH_LONG).setAction(getString(R.string.try_again), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            login();
                        }
                    }).show();
                }
            }

            @Override
            public void onNullParams() {
                hideProgress();
                Snackbar.make(findViewById(R.id.activity_login_container),
                        R.string.please_reenter_login_details, Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                hideProgress();
            }
        });
    }

    /**
     * Undoes showProgress: hides the overlay and re-enables the button, both fields and the
     * forgot-password button.
     */
    private void hideProgress() {
        progress.setVisibility(View.GONE);
        loginBtn.setEnabled(true);
        email_field.setEnabled(true);
        passwordField.setEnabled(true);
        forgetPasswordBtn.setEnabled(true);
    }

    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
        loginBtn.setEnabled(false);
        email_field.setEnabled(false);
        passwordField.setEnabled(false);
        forgetPasswordBtn.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && requestCode == FORGET_PASSWORD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                    String password = data.getStringExtra("password");
                    String email = data.getStringExtra("email");
                    email_field.setText(email);
                    passwordField.setText(password);
        } else
            if (data != null && requestCode == RESOLVE_HINT && resultCode == Activity.RESULT_OK){
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                email_field.setText(credential.getId());
                Log.d(TAG, "id = "+credential.getId());
            }
        // The superclass is called in every case, after any fields have been filled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.forgot_password_btn)
    void forgetPassword() {
        // Passes the current email text as the email extra; the result comes back under
        // FORGET_PASSWORD_REQUEST_CODE.
        startActivityForResult(new Intent(this, ForgetPasswordActivity.class).putExtra("email", email_field.getText().toString()), FORGET_PASSWORD_REQUEST_CODE);
    }

    /**
     * stopAutoManage detaches the client from this activity's lifecycle, then disconnect closes
     * it; nothing happens when the client was never built.
     */
    private void disconnectGoogleApiClient(){
        if (mCredentialsApiClient != null) {
            mCredentialsApiClient.stopAutoManage(LoginActivity.this);
            mCredentialsApiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the credentials client each time the screen is paused.
        disconnectGoogleApiClient();
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "on connect google api client");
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
     * Asks only for email address identifiers; the picker's result arrives in onActivityResult
     * under RESOLVE_HINT, where the credential id fills the email field.
     */
    private void requestHint() {
        HintRequest hintRequest = new HintRequest.Builder()
                .setEmailAddressIdentifierSupported(true)
                .build();

        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(
                mCredentialsApiClient, hintRequest);
        try {
            this.startIntentSenderForResult(intent.getIntentSender(), RESOLVE_HINT, null, 0, 0, 0);
            Log.e(TAG, "error starting intent for phone pick = ");
        } catch (IntentSender.SendIntentException e) {
            // If the picker can't be started, the error is only logged and the email field stays
            // as it was.
            Log.e(TAG, "error starting intent for phone pick = " + e.getMessage());
        }
    }
}
