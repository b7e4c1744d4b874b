/*
 * Final sign-up screen: it takes the profile details passed as intent extras, shows a gender-based
 * placeholder photo, and has the user pick and crop a profile photo before the button turns into a
 * register button. Picking goes through the CropImage picker, which asks for camera permission
 * first when the library requires it. The picked uri goes to ImageCropActivity, after a
 * read-storage permission request when one is needed. The cropped image is read from the static
 * bitmap field, not from the result intent, and scaled copies are made from it. login signs in
 * with the stored email and password, saves the access token in Session and opens MainActivity, or
 * LandingActivity when a registration login fails.
 */
package com.lannozo.lovelock.fragment.completeProfile;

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
import com.lannozo.lovelock.activity.ImageCropActivity;
import com.lannozo.lovelock.activity.LandingActivity;
import com.lannozo.lovelock.activity.MainActivity;
import com.lannozo.lovelock.activity.WebViewActivity;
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

public class FinalCompleteActivity extends AppCompatActivity {
    private static final String TAG = "lovelockFinalRegisct";
    /**
     * Request code that onActivityResult matches against for the picker's result.
     */
    private static final int PICK_IMAGE_REQUEST = 200;
    /**
     * Request code for the read-storage permission asked for after a pick, so the crop can start
     * in onRequestPermissionsResult.
     */
    private static final int PICK_IMAGE_PERMISSIONS_REQUEST = 201;
    /**
     * Request code for ImageCropActivity; a RESULT_OK reply with this code is what unlocks
     * registration.
     */
    private static final int CROP_IMAGE_REQUEST = 654;
    /**
     * These static fields are shared across screens. bitmap is read here as the crop result, and
     * the 250 and 350 copies are made from it in onActivityResult.
     */
    public static Bitmap bitmap;
    public static Bitmap bitmap250;
    public static Bitmap bitmap350;
    private ImageView profilePhoto;
    private RelativeLayout rlFinalRegistration;
    private RelativeLayout registrationProgress;
    private Button createAccountButton;
    private String dob;
    private String gender;
    private String countryCode;
    private String phone;
    private String interestedIn;
    private StringRequest registrationRequest;
    private boolean loggedInFromFb = false;
    private boolean loggedInFromBackend = false;
    private boolean settingsOnly;
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private String userName;
    private TextView termsAndCondition;
    /**
     * Session, UserPreference and UserDetails are fetched with the application context, so the
     * instances they return do not hold on to this activity.
     */
    private Session mSession;
    private UserPreference mUserPreference;
    private UserDetails mUserDetails;
    private FinalCompleteActivity.OnUserImageListener listener;
    /**
     * The picked image waiting for the storage permission before it is cropped.
     */
    private Uri mCropImageUri;

    public FinalCompleteActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_final_registration);
        this.mSession = Session.getInstance(this.getApplicationContext());
        this.mUserPreference = UserPreference.getInstance(this.getApplicationContext());
        this.mUserDetails = UserDetails.getInstance(this.getApplicationContext());
        this.termsAndCondition = this.findViewById(R.id.tnc_registration);
        // The index in clickableTexts matches the key in positionAndLink: position 0 opens the
        // terms link and position 1 opens the privacy link. The click handler uses the same
        // position for both the URL and the page title.
        final String[] clickableTexts = new String[]{this.getString(R.string.terms_and_conditions), this.getString(R.string.privacy_policy)};
        final SparseArray<String> positionAndLink = new SparseArray<>();
        positionAndLink.put(0, this.getString(R.string.terms_and_conditions_link));
        positionAndLink.put(1, this.getString(R.string.privacy_link));
        Utils.Text.setOnTextClickListener(this.termsAndCondition, this.getString(R.string.tnc_registration), clickableTexts, new Utils.Text.OnTextClickListener() {
            public void onTextClicked(String clickedText, int position) {
                Intent intent = new Intent(FinalCompleteActivity.this, WebViewActivity.class);
                intent.putExtra("url", positionAndLink.get(position));
                intent.putExtra("title", clickableTexts[position]);
                FinalCompleteActivity.this.startActivity(intent);
            }
        });
        Bundle args = this.getIntent().getExtras();
        // Without extras the screen has nothing to register, so it closes. None of its views are
        // looked up in that case.
        if (args == null) {
            this.finish();
            Toast.makeText(this, this.getString(R.string.something_went_wrong_try_again), Toast.LENGTH_SHORT).show();
        } else {
            this.firstName = args.getString("name");
            this.firstName = args.getString("first_name");
            this.lastName = args.getString("last_name");
            this.userName = args.getString("username");
            this.email = args.getString("email");
            this.password = args.getString("password");
            this.loggedInFromFb = args.getBoolean("facebook");
            this.loggedInFromBackend = args.getBoolean("loggedInFromBackend");
            this.settingsOnly = args.getBoolean("settingsOnly");
            this.dob = args.getString("dob");
            this.gender = args.getString("gender");
            this.interestedIn = args.getString("interested_in");
            this.createAccountButton = this.findViewById(R.id.upload_photo_btn);
            this.profilePhoto = this.findViewById(R.id.profile_photo);
            this.registrationProgress = this.findViewById(R.id.registration_progress);
            // Only "M" selects the male placeholder, so any other value, null included, shows the
            // female one.
            if ("M".equals(this.gender)) {
                Glide.with(this).load(R.drawable.male_placeholder).into(this.profilePhoto);
            } else {
                Glide.with(this).load(R.drawable.female_placeholder).into(this.profilePhoto);
            }

            // The photo and the button both open the picker until a photo has been cropped.
            // registerNewAccount then replaces the button's listener.
            this.profilePhoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    FinalCompleteActivity.this.showFileChooser();
                }
            });
            this.rlFinalRegistration = this.findViewById(R.id.rl_final_registration);
            this.rlFinalRegistration.setVisibility(View.VISIBLE);
            this.createAccountButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    FinalCompleteActivity.this.showFileChooser();
                }
            });
        }

    }

    /**
     * this method will show the image picker of the phone,
     * asking for the camera permission first when it is required
     * */
    private void showFileChooser() {
        // When the library reports that camera permission must be requested first, the picker
        // opens later from onRequestPermissionsResult.
        if (CropImage.isExplicitCameraPermissionRequired(this)) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            // The picker's result comes back through onActivityResult.
            CropImage.startPickImageActivity(this);
        }
    }

    /**
     * this method will turn the button into the register button once the image was taken
     * and show the registration progress when it is clicked
     * */
    private void registerNewAccount() {
        Log.d(TAG, "registerNewAccount()");
        // The button was disabled when the crop result arrived, and here it is re-enabled as the
        // register button.
        this.createAccountButton.setText(R.string.register);
        this.createAccountButton.setEnabled(true);
        // The terms text is made visible together with the register button.
        this.termsAndCondition.setVisibility(View.VISIBLE);
        this.createAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(TAG, "registerNewAccountButton clicked" + FinalCompleteActivity.this.dob + FinalCompleteActivity.this.gender + FinalCompleteActivity.this.interestedIn + " " + Utils.Image.getStringImage(FinalCompleteActivity.bitmap350, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION));

                // A tap shows the registration progress overlay. The details and the encoded
                // 350-pixel image appear only in the log line above.
                registrationProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * this method will be called to automatically login to the portal after registration
     * @param successRegistration if it is parsed true then it means registration was success and
     *                            if something goes wrong the user will be redirected to the
     *                            landing page and not the main activity
     * */
    private void login(final boolean successRegistration) {
        // Signs in with the email and password from the intent extras.
        Account.login(FinalCompleteActivity.this, FinalCompleteActivity.this.email, FinalCompleteActivity.this.password, new RequestResult() {
            public void onResponse(String content) {
                // If the body is not JSON or lacks access_token, it is handled as a failed login.
                String accessToken = null;

                try {
                    JSONObject response = new JSONObject(content);
                    Log.d(TAG, "login response received");
                    // getString throws JSONException when access_token is missing, so a body
                    // without a token takes the same path as a body that is not JSON.
                    accessToken = response.getString("access_token");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Handing a parse failure to onError(null) reuses its outcome: LandingActivity
                    // after a successful registration, or a connection toast otherwise.
                    onError(null);
                    return;
                }

                // The token is saved before MainActivity starts, so the next screen finds the
                // session already filled.
                mSession.setAccessToken(accessToken);
                mSession.save();
                registrationProgress.setVisibility(View.GONE);
                Toast.makeText(FinalCompleteActivity.this, R.string.login_successful, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(FinalCompleteActivity.this, MainActivity.class));
                // Finishing removes this screen from the back stack once the user is logged in.
                finish();
            }

            public void onError(NetworkResponse response) {
                if (response != null) {
                    // The raw error body is decoded with the platform default charset, for the log
                    // only.
                    Log.e(TAG, "login error response:" + new String(response.data));
                } else {
                    Log.e(TAG, "login error response is null");
                }

                registrationProgress.setVisibility(View.GONE);
                // The flag picks the failure outcome. true means the account exists, so the user
                // is sent to LandingActivity to sign in there, while false keeps this screen open
                // and shows a connection message.
                if (successRegistration) {
                    FinalCompleteActivity.this.startActivity(new Intent(FinalCompleteActivity.this, LandingActivity.class));
                    FinalCompleteActivity.this.finish();
                } else {
                    Toast.makeText(FinalCompleteActivity.this, R.string.please_check_your_internet_connection, Toast.LENGTH_SHORT).show();
                }

            }

            // Unlike onError, this path goes to LandingActivity whatever the flag is.
            public void onNullParams() {
                registrationProgress.setVisibility(View.GONE);
                FinalCompleteActivity.this.startActivity(new Intent(FinalCompleteActivity.this, LandingActivity.class));
                FinalCompleteActivity.this.finish();
            }

            public void onCancel() {
                registrationProgress.setVisibility(View.GONE);
            }
        });
    }

    protected void onDestroy() {
        super.onDestroy();
        // Cancelling in onDestroy keeps a pending request from calling back into a destroyed
        // activity.
        if (this.registrationRequest != null) {
            this.registrationRequest.cancel();
        }
    }

    /**
     * this method will take the permission request code and the corresponding permission that was
     * requested and get the permission for the user.
     * */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only one permission is requested under each code, so grantResults[0] is the result of
        // that permission. An empty array means the request was interrupted.
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            // An empty array means the request was interrupted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(this);
            } else {
                // when permission are not granted, the activity was cancelled
                Toast.makeText(this, R.string.cancelling_required_permission_are_not_granted, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (requestCode == PICK_IMAGE_PERMISSIONS_REQUEST) {
            // for pick image permission: the picked image can be read now, so it is cropped
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // mCropImageUri was stored in onActivityResult just before the permission request,
                // so it is the uri that was picked.
                Intent intent = new Intent(this, ImageCropActivity.class);
                intent.putExtra("image_uri", this.mCropImageUri);
                this.startActivityForResult(intent, CROP_IMAGE_REQUEST);
            } else {
                Toast.makeText(this, R.string.cancelling_required_permission_are_not_granted, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * this method will get the task of the chosen image in the previous method
     * this method will include the part where the image is cropped
     * */
    @SuppressLint({"NewApi"})
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        Log.d(TAG, "final registration on activityInstance result");
        // Cancelled or failed picks are ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {
            // Turns the picker's result intent into the uri of the chosen image.
            Uri uri = CropImage.getPickImageResultUri(this, resultIntent);
            // When the storage permission is needed first, the crop screen opens from
            // onRequestPermissionsResult once it is granted.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, uri)) {
                this.mCropImageUri = uri;
                // This is the API 23 Activity method, which is why the NewApi lint warning is
                // suppressed on this method.
                this.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, PICK_IMAGE_PERMISSIONS_REQUEST);
            } else {
                Intent intent = new Intent(this, ImageCropActivity.class);
                intent.putExtra("image_uri", uri);
                this.startActivityForResult(intent, CROP_IMAGE_REQUEST);
            }
        } else if (requestCode == CROP_IMAGE_REQUEST && resultCode == RESULT_OK) {
            // A crop result without an intent is only logged, and nothing else changes.
            if (resultIntent != null) {
                Log.d(TAG, "crop photo request result");
                // The button stays disabled unless a bitmap is present, because only that branch
                // calls registerNewAccount, which re-enables it.
                this.createAccountButton.setEnabled(false);
                if (bitmap != null) {
                    this.profilePhoto.setImageBitmap(bitmap);
                    // Both copies are squares whatever the crop's shape, so a 1000×600 crop
                    // becomes 250×250 and 350×350. The true argument turns on filtering while
                    // scaling.
                    bitmap250 = Bitmap.createScaledBitmap(bitmap, 250, 250, true);
                    bitmap350 = Bitmap.createScaledBitmap(bitmap, 350, 350, true);
                    this.registerNewAccount();
                } else {
                    Log.d(TAG, "bitmap is null");
                    Uri crop_uri = resultIntent.getParcelableExtra("image_uri");
                    // When neither a bitmap nor an image_uri came back, the user sees an error
                    // toast.
                    if (crop_uri == null) {
                        Toast.makeText(this, this.getString(R.string.something_went_wrong_try_again), Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "yes it is here");
                    }
                }
            } else {
                Log.d(TAG, "crop result is null");
            }
        }

    }

    /**
     * Callback shape that carries one value and three flags. The listener field is declared with
     * this type.
     */
    public interface OnUserImageListener {
        void onUserSettingListener(String value, boolean firstFlag, boolean secondFlag, boolean thirdFlag);
    }
}
