/*
 * Lets the user pick a profile photo, crop it and pass it to the host activity as encoded strings.
 * Tapping the photo or the button runs showFileChooser, which asks for the camera permission if
 * the crop library needs it and then opens the picker. onActivityResult takes the picked URI, asks
 * for storage permission when reading it needs one, and launches ImageCropActivity. When the crop
 * returns, the static bitmap is shown and scaled to 250 and 350 pixel squares, and
 * registerNewAccount rewires the button so its click encodes the three bitmaps for the
 * OnAddImageListener the host must implement.
 */
package com.lannozo.lovelock.fragment.completeProfile;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.activity.ImageCropActivity;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.sharedpreference.UserPreference;
import com.lannozo.lovelock.utility.Constants;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

public class AddImageCompleteFragment extends Fragment {

  private static final String TAG = "lovelockFinalRegisct";
  /**
   * Static images shared by every instance: bitmap is read when the crop returns, and the two
   * scaled copies are derived from it in onActivityResult.
   */
  public static Bitmap bitmap, bitmap250, bitmap350;
  private Session mSession;
  private UserPreference mUserPreference;
  private UserDetails mUserDetails;
  private String userName, password, email, firstName, phone, dob;
  private String lastName, gender, interestedIn, countryCode;
  private StringRequest registrationRequest;
  private boolean loggedInFromFb, loggedInFromBackend, settingsOnly;
  private TextView termsAndCondition;
  private Button createAccountButton;
  private RelativeLayout rlFinalRegistration;
  private RelativeLayout registrationProgress;
  private ImageView profilePhoto;
  /**
   * The picked image waiting for the storage permission before it is cropped.
   */
  private Uri mCropImageUri;

  /**
   * Set in onAttach and cleared in onDetach, so it is null while detached; the submit click checks
   * for null before calling it.
   */
  private OnAddImageListener listener;

    public AddImageCompleteFragment() {
    }

    /**
     * The gender goes into the arguments bundle, and onCreate reads it back under the same
     * "gender" key.
     */
    public static AddImageCompleteFragment newInstance(String gender) {
        Bundle args = new Bundle();
        AddImageCompleteFragment fragment = new AddImageCompleteFragment();
        args.putString("gender", gender);

        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnAddImageListener fails here with a RuntimeException
        // instead of leaving listener null.
        if (context instanceof OnAddImageListener) {
            listener = (OnAddImageListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * The same check for the Activity overload, which platform versions without onAttach(Context)
     * call instead.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnAddImageListener) {
            listener = (OnAddImageListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
          gender = getArguments().getString("gender");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.activity_final_registration, container, false);
        createAccountButton = rootView.findViewById(R.id.upload_photo_btn);
        profilePhoto = rootView.findViewById(R.id.profile_photo);
        registrationProgress = rootView.findViewById(R.id.registration_progress);


        // Placeholder shown before a photo is picked: only the exact string "M" gives the male
        // image, while "F", null or any other value gives the female one.
        if ("M".equals(gender)) {
          Glide.with(this)
              .load(R.drawable.male_placeholder).into(profilePhoto);
        } else {
          Glide.with(this).load(R.drawable.female_placeholder).into(profilePhoto);
        }
        profilePhoto.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            showFileChooser();
          }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            showFileChooser();

          }
        });


        return rootView;
    }

  /**
   * Opens the crop library's picker, or first requests CAMERA when the library says that
   * permission must be asked for explicitly. The grant comes back through
   * onRequestPermissionsResult and the picked image through onActivityResult.
   */
  private void showFileChooser() {
      Log.d(TAG, "show file chosser");
    // check whether the camera permission has to be requested first
    if (!CropImage.isExplicitCameraPermissionRequired(getActivity().getApplicationContext())) {
      CropImage.startPickImageActivity(getActivity());
    } else {
      // Request permissions.
        requestPermissions(
              new String[]{Manifest.permission.CAMERA},
              CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
    }
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {

    // Each request code resumes the step it paused: the camera code reopens the picker, and the
    // storage code crops the URI saved in mCropImageUri. An empty grantResults array counts as a
    // denial and only shows the toast.
    if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
      // required permissions granted, start the image picker
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        CropImage.startPickImageActivity(getActivity());
      } else {
        Toast.makeText(getActivity().getApplicationContext(),
            R.string.cancelling_required_permission_are_not_granted,
            Toast.LENGTH_LONG).show();
      }
    } else if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {

        Log.d(TAG, "pick photo permission request code");
      // the picked image can be read now, so it is cropped
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // The same ImageCropActivity launch as in onActivityResult, using the URI stored before
        // the storage permission was requested.
        Intent intent = new Intent(getActivity().getApplicationContext(),
            ImageCropActivity.class);
        intent.putExtra("image_uri", mCropImageUri);
        startActivityForResult(intent, Constants.CROP_IMAGE_REQUEST);
      } else {
        Toast.makeText(getActivity().getApplicationContext(),
            R.string.cancelling_required_permission_are_not_granted,
            Toast.LENGTH_LONG).show();
      }
    }
  }




    /**
     * Switches the button from picking to submitting. It replaces the click listener set in
     * onCreateView, so later button taps no longer open the chooser, though taps on the photo
     * still do. It also re-enables the button that the crop branch disabled.
     */
    private void registerNewAccount() {
      Log.d(TAG, "registerNewAccount()");
        createAccountButton.setText(R.string.register);
        createAccountButton.setEnabled(true);

      createAccountButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Log.d(TAG, "registerNewAccountButton clicked" + dob + gender
              + interestedIn + " " + Utils.Image.getStringImage(bitmap350, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION));
          registrationProgress.setVisibility(View.VISIBLE);
          if (listener != null) {
            // All three bitmaps are encoded with the same quality and resolution constants and
            // passed in the order full, 250 and 350.
            listener.onAddImageListener(
                Utils.Image.getStringImage(bitmap, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION),
                Utils.Image.getStringImage(bitmap250, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION),
                Utils.Image.getStringImage(bitmap350, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION));
          }
        }
      });
    }

    // callback after an image is picked or cropped
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "final registration on activityInstance result");
    // There are two stages. The chooser result starts ImageCropActivity with the picked URI under
    // "image_uri" and request code CROP_IMAGE_REQUEST, and that result then shows the crop.
    if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      Uri imageUri = CropImage.getPickImageResultUri(getActivity().getApplicationContext(), data);
      // For API >= 23 check whether reading this URI needs the external storage permission
      boolean requirePermissions = CropImage
          .isReadExternalStoragePermissionsRequired(getActivity().getApplicationContext(), imageUri);
      // Both branches start the crop activity; this one first asks for READ_EXTERNAL_STORAGE with
      // PICK_IMAGE_PERMISSIONS_REQUEST_CODE and starts it from onRequestPermissionsResult.
      if (requirePermissions) {
        // request permissions and handle the result in onRequestPermissionsResult()
        mCropImageUri = imageUri;
        requestPermissions(
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
            CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);

      } else {
        Intent intent = new Intent(getActivity().getApplicationContext(), ImageCropActivity.class);
        intent.putExtra("image_uri", imageUri);
        startActivityForResult(intent, Constants.CROP_IMAGE_REQUEST);

      }

    } else if (requestCode == Constants.CROP_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
      // set profile image and switch the button to registration

      if (data != null) {
        Log.d(TAG, "crop photo request result");
        // The button is disabled here and only registerNewAccount enables it again, so in the
        // null-bitmap path below it stays disabled.
        createAccountButton.setEnabled(false);

        if (bitmap != null) {
          profilePhoto.setImageBitmap(bitmap);
          // createScaledBitmap fills the exact size given, so a 500x400 crop becomes a 250x250
          // square and a 350x350 square, stretched rather than padded.
          bitmap250 = Bitmap.createScaledBitmap(bitmap, 250, 250, true);
          bitmap350 = Bitmap.createScaledBitmap(bitmap, 350, 350, true);
          registerNewAccount();
        } else {
          Log.d(TAG, "bitmap is null");
          // With no bitmap, an intent without "image_uri" counts as a failed crop and shows a
          // toast. If the URI is present, nothing more happens and the photo and button stay as
          // they are.
          Uri imageUri = data.getParcelableExtra("image_uri");

          if (imageUri == null) {
            // here it means cropping failed

            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.something_went_wrong_try_again),
                    Toast.LENGTH_SHORT).show();
            Log.d(TAG, "yes it is here");
          }
        }

      } else {
        Log.d(TAG, "crop result is null");
      }

    }
  }

  /**
   * The host activity implements this and receives the three encoded images when the user taps the
   * button after cropping.
   */
  public interface OnAddImageListener {
        void onAddImageListener(String realPhoto, String photo250, String photo350);
    }
}
