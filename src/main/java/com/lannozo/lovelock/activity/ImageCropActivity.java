/*
 * Crop screen: loads the image named by the "image_uri" extra into a CropImageView with a fixed
 * aspect ratio, lets the user rotate it in steps of 90 degrees and crops it asynchronously. On
 * success it returns RESULT_OK, carrying the cropped image's URI in "image_uri" or, when there is
 * no URI, leaving the cropped bitmap in the static bitmap field of five caller classes. A load or
 * crop failure shows a toast and finishes without a result, as does the cancel button.
 */
package com.lannozo.lovelock.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.fragment.completeProfile.AddImageCompleteFragment;
import com.lannozo.lovelock.fragment.completeProfile.FinalCompleteActivity;
import com.lannozo.lovelock.utility.Log;

public class ImageCropActivity extends AppCompatActivity implements CropImageView.OnSetImageUriCompleteListener,
        CropImageView.OnCropImageCompleteListener {
    private final String TAG = "lovelockImageCropActiv";
    private CropImageView cropImageView;
    private Button doneBtn, cancelBtn;
    private ImageButton rotateBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_crop);

        cropImageView = findViewById(R.id.crop_image_view);
        // Keeps the crop frame at one shape so the user can only move and resize it.
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setOnSetImageUriCompleteListener(this);
        cropImageView.setOnCropImageCompleteListener(this);

        doneBtn = findViewById(R.id.done_btn);
        rotateBtn = findViewById(R.id.rotate_btn);
        cancelBtn = findViewById(R.id.cancel_btn);

        Uri uri = getIntent().getParcelableExtra("image_uri");
        if (uri == null) {
            Log.d(TAG, "Can't load photo");
            Toast.makeText(this, "Can't load photo. Try again", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Loads the image off the UI thread; onSetImageUriComplete reports the outcome.
        cropImageView.setImageUriAsync(uri);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop runs asynchronously and its result arrives in onCropImageComplete.
                cropImageView.getCroppedImageAsync();
            }
        });

        rotateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap adds another 90 degrees to the current rotation.
                cropImageView.rotateImage(90);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller receives RESULT_CANCELED.
                finish();
            }
        });
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        if (result.getError() == null) {
            Intent intent = new Intent();
            // A crop may come back with a file URI or only a bitmap, and each case is returned in
            // its own way.
            if (result.getUri() != null) {
                intent.putExtra("image_uri", result.getUri());
            } else {
                // No output URI: hand the cropped bitmap to the callers via their static fields
                FinalRegistrationActivity.bitmap = result.getBitmap();
                // Every field gets the same bitmap object, so whichever class started the crop
                // finds it.
                AddImageCompleteFragment.bitmap = result.getBitmap();
                MyProfileActivity.bitmap = result.getBitmap();
                FullProfileActivity.bitmap = result.getBitmap();
                FinalCompleteActivity.bitmap = result.getBitmap();
            }
            // In the bitmap case the intent has no extras; callers check their static field first.
            setResult(RESULT_OK, intent);
        } else {
            // The caller receives RESULT_CANCELED, since no result is set on this path.
            Log.e(TAG, "Failed to crop photo" + result.getError().getMessage());
            Toast.makeText(this, R.string.failed_to_crop_image, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        // On success nothing more is needed, because the image is already shown for cropping.
        if (error != null) {
            Log.e(TAG, "Failed to load photo by URI" + error.getMessage());
            Toast.makeText(this, R.string.failed_to_load_image_try_again, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

}
