/*
 * Shows the profile photo screen and lets the user replace the photo. The edit button starts image
 * picking, asking for camera permission first where the cropper library requires it. The picked
 * image goes through ImageCropActivity, then the cropped image is uploaded in three sizes through
 * UserImages with the session's access token. Control passes from onRequestPermissionsResult and
 * onActivityResult in turn: chooser result, an optional storage permission request, the crop
 * result, then the upload. The crop result arrives either as the static bitmap field or as an
 * "image_uri" extra. A successful upload shows the new image and sets RESULT_OK for the caller,
 * and onDestroy cancels any request still pending.
 */
package com.lannozo.lovelock.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v13.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.sharedpreference.UserImages;
import com.lannozo.lovelock.utility.Constants;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

import java.io.IOException;

public class FullProfileActivity extends AppCompatActivity {
    /**
     * ImageCropActivity fills this when the crop yields a bitmap instead of an output URI. It is
     * read when request CROP_IMAGE_REQUEST returns.
     */
    public static Bitmap bitmap;
    private final String TAG = "lovelockFullProfileActi";
    private ImageView profilePhoto;
    /**
     * Both helpers come from getInstance with the application context, so they do not hold a
     * reference to this activity.
     */
    private Session mSession;
    private UserImages mUserImages;
    private ProgressBar progress;
    /**
     * Kept only so onDestroy can cancel an upload that is still in flight.
     */
    private StringRequest uploadRequest;
    private ImageButton editPhotoBtn;
    /**
     * Holds the picked URI across the storage permission request, because
     * onRequestPermissionsResult receives no URI of its own.
     */
    private Uri mCropImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_profile);
        mUserImages = UserImages.getInstance(getApplicationContext());
        mSession = Session.getInstance(getApplicationContext());
        // Must run before the Glide calls below, since it assigns profilePhoto.
        initUI();
        // Only "M", the value stored for a man, gets the male placeholder. Any other value,
        // including null, gets the female one.
        if ("M".equals(UserDetails.getInstance(getApplicationContext()).getGender())) {
            Glide.with(this).load(R.drawable.male_placeholder).into(profilePhoto);
        } else {
            Glide.with(this).load(R.drawable.female_placeholder).into(profilePhoto);
        }
        editPhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });
    }

    private void initUI() {
        profilePhoto = findViewById(R.id.profile_image);
        progress = findViewById(R.id.progress);
        // Hidden until an upload starts; every callback that ends an upload hides it again.
        progress.setVisibility(View.GONE);
        editPhotoBtn = findViewById(R.id.edit_photo_btn);
    }

    private void showFileChooser() {
        // If camera permission must be asked for, picking starts from onRequestPermissionsResult
        // once it is granted; otherwise the chooser opens at once.
        if (CropImage.isExplicitCameraPermissionRequired(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            CropImage.startPickImageActivity(FullProfileActivity.this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            // An empty grantResults array is treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(this);
            } else {
                Toast.makeText(this, getString(R.string.cancelling_required_permission_are_not_granted), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            Log.d(TAG, "pick photo permission request code");
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent cropIntent = new Intent(this, ImageCropActivity.class);
                cropIntent.putExtra("image_uri", mCropImageUri);
                startActivityForResult(cropIntent, Constants.CROP_IMAGE_REQUEST);
            } else {
                Toast.makeText(this, getString(R.string.cancelling_required_permission_are_not_granted), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * requestPermissions below is the framework Activity method added in API 23, hence the lint
     * suppression.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "my profile fragment on activity result");
        // The result of the chooser opened by CropImage.startPickImageActivity.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            // Where READ_EXTERNAL_STORAGE is still needed, it is requested under
            // PICK_IMAGE_PERMISSIONS_REQUEST_CODE and the crop screen opens from
            // onRequestPermissionsResult once it is granted.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                Intent cropIntent = new Intent(this, ImageCropActivity.class);
                cropIntent.putExtra("image_uri", imageUri);
                startActivityForResult(cropIntent, Constants.CROP_IMAGE_REQUEST);
            }
        } else if (requestCode == Constants.CROP_IMAGE_REQUEST && resultCode == RESULT_OK) {
            // ImageCropActivity always sets a non-null intent with RESULT_OK, so a null here means
            // the result came from elsewhere.
            if (data != null) {
                Log.d(TAG, "crop photo request result");
                // A bitmap left by the crop screen is used before any URI extra is read.
                if (bitmap != null) {
                    uploadImage(bitmap);
                } else {
                    // Same key that ImageCropActivity writes when the crop produced a file URI.
                    Uri imageUri = data.getParcelableExtra("image_uri");
                    if (imageUri != null) {
                        uploadImage(imageUri);
                    } else {
                        Toast.makeText(this, getString(R.string.something_went_wrong_try_again), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Log.d(TAG, "crop result is null");
            }
        }
    }

    /**
     * Builds three encoded versions of one bitmap, full, 250x250 and 350x350, and uploads them in
     * one request; the response callbacks update the view and the activity result.
     */
    private void uploadImage(Bitmap bmp) {
        progress.setVisibility(View.VISIBLE);
        // createScaledBitmap stretches to the exact size whatever the source shape, so a 1000x800
        // crop becomes 250x250 and 350x350.
        Bitmap small = Bitmap.createScaledBitmap(bmp, 250, 250, true);
        Bitmap medium = Bitmap.createScaledBitmap(bmp, 350, 350, true);
        // All three strings use the same quality and resolution constants; the returned request is
        // stored for cancellation in onDestroy.
        uploadRequest = mUserImages.upload(
                Utils.Image.getStringImage(bmp, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION),
                Utils.Image.getStringImage(small, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION),
                Utils.Image.getStringImage(medium, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION),
                1,
                mSession.getAccessToken(),
                new RequestResult() {
                    @Override
                    public void onResponse(String response) {
                        progress.setVisibility(View.GONE);
                        Log.d(TAG, "photo upload response = " + response);
                        // Shows the full-size bitmap, not either scaled copy.
                        profilePhoto.setImageBitmap(bmp);
                        // Tells the caller the photo changed; the activity stays open so the user
                        // sees the new image.
                        setResult(RESULT_OK, new Intent());
                    }

                    @Override
                    public void onError(NetworkResponse response) {
                        // A null NetworkResponse means the error carried no HTTP response, so no
                        // status code can be logged.
                        if (response != null) {
                            Log.d(TAG, "error photo upload, status code = " + response.statusCode);
                        } else {
                            Log.d(TAG, "error photo upload, response is null");
                        }
                        Toast.makeText(FullProfileActivity.this, R.string.error_upload_image_try_again,
                                Toast.LENGTH_SHORT).show();
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNullParams() {
                        Log.d(TAG, "accesstoken or photo is null");
                        Toast.makeText(FullProfileActivity.this, R.string.something_went_wrong_try_again,
                                Toast.LENGTH_SHORT).show();
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(FullProfileActivity.this, R.string.image_upload_canceled,
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Same upload as the bitmap overload, but first decodes the full-size image from the content
     * resolver.
     */
    private void uploadImage(Uri imageUri) {
        try {
            progress.setVisibility(View.VISIBLE);
            // Throws IOException when the URI cannot be opened or decoded, which the catch below
            // turns into a toast.
            Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            Bitmap small = Bitmap.createScaledBitmap(bmp, 250, 250, true);
            Bitmap medium = Bitmap.createScaledBitmap(bmp, 350, 350, true);
            uploadRequest = mUserImages.upload(
                    Utils.Image.getStringImage(bmp, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION),
                    Utils.Image.getStringImage(small, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION),
                    Utils.Image.getStringImage(medium, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION),
                    1,
                    mSession.getAccessToken(),
                    new RequestResult() {
                        @Override
                        public void onResponse(String response) {
                            progress.setVisibility(View.GONE);
                            Log.d(TAG, "photo upload response = " + response);
                            profilePhoto.setImageBitmap(bmp);
                            setResult(RESULT_OK, new Intent());
                        }

                        @Override
                        public void onError(NetworkResponse response) {
                            // Unlike the bitmap overload, a missing response here is reported to
                            // the user as a connection problem.
                            if (response != null) {
                                Log.d(TAG, "error photo upload, status code = " + response.statusCode);
                                Toast.makeText(FullProfileActivity.this, R.string.error_upload_image_try_again,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Log.d(TAG, "error photo upload, response is null");
                                Toast.makeText(FullProfileActivity.this, R.string.please_check_your_internet_connection,
                                        Toast.LENGTH_SHORT).show();
                            }
                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onNullParams() {
                            Log.d(TAG, "accesstoken or photo is null");
                            Toast.makeText(FullProfileActivity.this, R.string.something_went_wrong_try_again,
                                    Toast.LENGTH_SHORT).show();
                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onCancel() {
                            // Cancellation only hides the progress bar and shows no message.
                            progress.setVisibility(View.GONE);
                        }
                    }
            );
        } catch (IOException e) {
            // Progress was shown before decoding, so it has to be hidden here too.
            progress.setVisibility(View.GONE);
            Toast.makeText(this, R.string.error_upload_image_try_again, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Volley does not deliver a response to a cancelled request, so the callbacks cannot touch
        // views after the activity is destroyed.
        if (uploadRequest != null) {
            uploadRequest.cancel();
        }
        super.onDestroy();
    }
}
