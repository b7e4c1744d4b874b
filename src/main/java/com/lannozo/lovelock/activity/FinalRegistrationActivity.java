/*
 * Finishes signing up a new user: it takes the details gathered on earlier screens from the intent
 * extras, has the user pick and crop a profile photo, registers the account, and then logs in with
 * the same email and password. The first tap on the photo or on the button opens the image picker.
 * When the crop screen returns, the cropped photo is read from the static bitmap field rather than
 * the result intent, and registerNewAccount turns the button into a register button. After
 * registration, login chooses between MainActivity, LandingActivity or staying here, depending on
 * whether registration succeeded and how login went.
 */
package com.lannozo.lovelock.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v13.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.sharedpreference.UserPreference;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Constants;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FinalRegistrationActivity extends AppCompatActivity {

    private static final String TAG = "lovelockFinalRegisct";
    /**
     * Filled from the intent extras in onCreate and passed unchanged to Account.register; email
     * and password are reused by login.
     */
    private String firstName, lastName, userName, email, password, dob, gender, phone, countryCode, interestedIn;
    private TextView termsAndCondition;
    private ImageView profilePhoto;
    private Button createAccountButton;
    private StringRequest registrationRequest;
    private RelativeLayout registrationProgress;
    /**
     * bitmap is never assigned in this class; it is read after the crop screen returns with
     * CROP_IMAGE_REQUEST. Being static, all three bitmaps outlive this activity.
     */
    public static Bitmap bitmap;
    /**
     * Resized copies of bitmap made when the crop screen returns, at exactly 250x250 and 350x350,
     * so a 1000x800 crop is stretched to a square; both are uploaded with the full image.
     */
    public static Bitmap bitmap250;
    public static Bitmap bitmap350;
    private Session mSession;
    private UserDetails mUserDetails;
    private UserPreference mUserPreference;
    /**
     * The picked image waiting for the storage permission before it is cropped.
     */
    private Uri mCropImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_registration);

        mSession = Session.getInstance(getApplicationContext());
        mUserPreference = UserPreference.getInstance(getApplicationContext());
        mUserDetails = UserDetails.getInstance(getApplicationContext());

        termsAndCondition = findViewById(R.id.tnc_registration);
        // clickableTexts and positionAndLink share indexes. A click on text 0 opens the terms link
        // and a click on text 1 opens the privacy link in WebViewActivity, titled with the clicked
        // text.
        final String[] clickableTexts = new String[]{getString(R.string.terms_and_conditions), getString(R.string.privacy_policy)};
        final SparseArray<String> positionAndLink = new SparseArray<>();
        positionAndLink.put(0, getString(R.string.terms_and_conditions_link));
        positionAndLink.put(1, getString(R.string.privacy_link));
        Utils.Text.setOnTextClickListener(termsAndCondition, getString(R.string.tnc_registration), clickableTexts, new Utils.Text.OnTextClickListener() {
            @Override
            public void onTextClicked(String clicked, int position) {
                Intent webIntent = new Intent(FinalRegistrationActivity.this, WebViewActivity.class);
                webIntent.putExtra("url", positionAndLink.get(position));
                webIntent.putExtra("title", clickableTexts[position]);
                startActivity(webIntent);
            }
        });

        Bundle bundle = getIntent().getExtras();
        // Without extras there is nothing to register, so the screen closes at once with a
        // message.
        if (bundle == null) {
            finish();
            Toast.makeText(FinalRegistrationActivity.this, getString(R.string.something_went_wrong_try_again), Toast.LENGTH_SHORT).show();
            return;
        }
        firstName = bundle.getString("name");
        // The value under first_name is the one kept; it replaces what was read under name.
        firstName = bundle.getString("first_name");
        lastName = bundle.getString("last_name");
        userName = bundle.getString("username");
        email = bundle.getString("email");
        password = bundle.getString("password");
        dob = bundle.getString("dob");
        gender = bundle.getString("gender");
        interestedIn = bundle.getString("interested_in");

        createAccountButton = findViewById(R.id.upload_photo_btn);
        profilePhoto = findViewById(R.id.profile_photo);
        // Only the exact string M picks the male placeholder; any other value, null included,
        // shows the female one.
        if ("M".equals(gender)) {
            Glide.with(this).load(R.drawable.male_placeholder).into(profilePhoto);
        } else {
            Glide.with(this).load(R.drawable.female_placeholder).into(profilePhoto);
        }
        registrationProgress = findViewById(R.id.registration_progress);

        profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });

        // Until a crop succeeds, the button only opens the picker; registerNewAccount later gives
        // it a new listener.
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });
    }

    private void showFileChooser() {

        // Where the camera permission must be asked for explicitly, the picker waits for the grant
        // in onRequestPermissionsResult; otherwise it opens at once.
        if (CropImage.isExplicitCameraPermissionRequired(this)) {
            // onRequestPermissionsResult checks this code before opening the picker.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            CropImage.startPickImageActivity(this);
        }
    }

    private void registerNewAccount() {
        Log.d(TAG, "registerNewAccount()");
        // Runs after a crop. It enables the button that onActivityResult disabled and shows the
        // terms text, so registering becomes possible only once a photo exists.
        createAccountButton.setText(R.string.register);
        createAccountButton.setEnabled(true);
        termsAndCondition.setVisibility(View.VISIBLE);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "registerNewAccountButton clicked" + FinalRegistrationActivity.this.firstName + FinalRegistrationActivity.this.lastName + FinalRegistrationActivity.this.userName + FinalRegistrationActivity.this.dob + FinalRegistrationActivity.this.gender + FinalRegistrationActivity.this.interestedIn + " " + Utils.Image.getStringImage(bitmap350, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION));
                registrationProgress.setVisibility(View.VISIBLE);
                // Each image is encoded with Utils.Image.getStringImage at the same quality and
                // resolution constants, from the full crop and its two scaled copies.
                Account.register(FinalRegistrationActivity.this, firstName, lastName, userName, email, password, dob, gender, interestedIn, Utils.Image.getStringImage(bitmap, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION), Utils.Image.getStringImage(bitmap250, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION), Utils.Image.getStringImage(bitmap350, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION), new RequestResult() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "registration response = " + response);
                        // The stored profile takes the values that were sent, not values read from
                        // the response.
                        mUserDetails.setName(firstName);
                        mUserDetails.setLastName(lastName);
                        mUserDetails.setUserName(userName);
                        mUserDetails.setDob(dob);
                        mUserDetails.setGender(gender);
                        mUserPreference.setInterestedIn(interestedIn);
                        mUserPreference.save();
                        mSession.save();
                        Toast.makeText(FinalRegistrationActivity.this, R.string.registration_successful, Toast.LENGTH_SHORT).show();
                        // The progress view stays visible here; login hides it in each of its
                        // callbacks.
                        login(true);
                    }

                    @Override
                    public void onError(NetworkResponse networkResponse) {
                        registrationProgress.setVisibility(View.GONE);
                        if (networkResponse != null) {
                            Log.e(TAG, "registration error response = " + new String(networkResponse.data));
                            switch (networkResponse.statusCode) {
                                // A 400 status, like a null response, still tries to log in with
                                // the same credentials. login(false) shows only a toast if that
                                // also fails, so the user stays on this screen.
                                case 400: {
                                    login(false);
                                }
                                    break;
                                case 404:
                                    Toast.makeText(FinalRegistrationActivity.this, R.string.email_has_not_been_verified_reregister, Toast.LENGTH_SHORT).show();
                                    break;
                                default: {
                                    Toast.makeText(FinalRegistrationActivity.this, R.string.there_was_problem_connecting_to_server_try_again, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            login(false);
                        }
                    }

                    @Override
                    public void onNullParams() {
                        registrationProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancel() {
                        registrationProgress.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * successRegistration decides what a failed login does: after a successful registration the
     * user goes to LandingActivity, otherwise they stay here with a connection message.
     */
    private void login(final boolean successRegistration) {
        Account.login(this, email, password, new RequestResult() {
            @Override
            public void onResponse(String response) {
                String accessToken = null;
                try {
                    JSONObject responseObject = new JSONObject(response);
                    Log.d(TAG, "response = " + responseObject.toString());
                    // If access_token is missing, it is handled as a failed login.
                    accessToken = responseObject.getString("access_token");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Passing null sends this through the same path as a failure with no response,
                    // so successRegistration still picks where the user goes.
                    onError(null);
                    return;
                }
                // The token is saved only after parsing succeeds.
                mSession.setAccessToken(accessToken);
                mSession.save();
                registrationProgress.setVisibility(View.GONE);
                Toast.makeText(FinalRegistrationActivity.this, R.string.login_successful, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(FinalRegistrationActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onError(NetworkResponse networkResponse) {
                if (networkResponse != null) {
                    Log.e(TAG, "login error response:" + new String(networkResponse.data));
                } else {
                    Log.e(TAG, "login error response is null");
                }
                registrationProgress.setVisibility(View.GONE);
                // Registration already worked, so the user is sent on instead of being asked to
                // retry here.
                if (successRegistration) {
                    startActivity(new Intent(FinalRegistrationActivity.this, LandingActivity.class));
                    finish();
                } else {
                    Toast.makeText(FinalRegistrationActivity.this, R.string.please_check_your_internet_connection, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNullParams() {
                registrationProgress.setVisibility(View.GONE);
                // This goes to LandingActivity whatever successRegistration is.
                startActivity(new Intent(FinalRegistrationActivity.this, LandingActivity.class));
                finish();
            }

            @Override
            public void onCancel() {
                registrationProgress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (registrationRequest != null) {
            registrationRequest.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The camera request comes from showFileChooser. The storage request is made while
        // picking; a grant crops the picked image.
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            // An empty grantResults, as happens when the request is interrupted, counts as a
            // refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // required permissions granted, start crop image activity
                CropImage.startPickImageActivity(this);
            } else {
                Toast.makeText(this, R.string.cancelling_required_permission_are_not_granted, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            Log.d(TAG, "pick photo permission request code");
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // mCropImageUri, stored before the storage request, is the picked image passed to
                // the crop screen.
                Intent intent = new Intent(this, ImageCropActivity.class);
                intent.putExtra("image_uri", mCropImageUri);
                startActivityForResult(intent, Constants.CROP_IMAGE_REQUEST);
            } else {
                Toast.makeText(this, R.string.cancelling_required_permission_are_not_granted, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lets the platform requestPermissions call below, an API 23 method, pass the lint API check.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "final registration on activityInstance result");

        // The picker that CropImage.startPickImageActivity opens returns under this request code.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // Both branches open the crop screen with CROP_IMAGE_REQUEST. The first asks for storage
            // access and opens it from onRequestPermissionsResult once that is granted.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                // no permissions required or already granted, can start crop image activity
                Intent intent = new Intent(this, ImageCropActivity.class);
                intent.putExtra("image_uri", imageUri);
                startActivityForResult(intent, Constants.CROP_IMAGE_REQUEST);
            }

        } else if (requestCode == Constants.CROP_IMAGE_REQUEST && resultCode == RESULT_OK) {
            if (data != null) {
                Log.d(TAG, "crop photo request result");
                // The button is disabled here and enabled again by registerNewAccount; if bitmap
                // is null it stays disabled until a later crop succeeds.
                createAccountButton.setEnabled(false);
                if (bitmap != null) {
                    profilePhoto.setImageBitmap(bitmap);
                    // The scaled copies are remade from the current bitmap on every successful
                    // crop, so a second photo replaces the first.
                    bitmap250 = Bitmap.createScaledBitmap(bitmap, 250, 250, true);
                    bitmap350 = Bitmap.createScaledBitmap(bitmap, 350, 350, true);
                    registerNewAccount();
                } else {
                    // With no bitmap, a toast appears only if the result also carries no
                    // image_uri; otherwise nothing more happens.
                    Uri imageUri = data.getParcelableExtra("image_uri");
                    if (imageUri == null) {
                        Toast.makeText(FinalRegistrationActivity.this, getString(R.string.something_went_wrong_try_again), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Log.d(TAG, "crop result is null");
            }
        }
    }
}
