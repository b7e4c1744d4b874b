/*
 * Shows the user's profile card: name and age, optional work and school lines, and a round photo
 * loaded from a URL. Values come in through the newInstance arguments, are copied into fields in
 * onCreate, and are drawn by updateProfileDetails once onCreateView has found the views. The same
 * drawing runs again when the edit screen returns new values or when update() reloads them from
 * the UserDetails and UserImages preferences. While data or the photo is missing, a shimmer runs
 * and the edit, settings and photo controls are disabled. Logout asks for confirmation, calls the
 * server, then clears local data and opens LandingActivity.
 */
package com.lannozo.lovelock.fragment.viewpager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NetworkResponse;
import com.bikcrum.facedetectioncrop.FaceDetectionCrop;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.activity.LandingActivity;
import com.lannozo.lovelock.activity.MainActivity;
import com.lannozo.lovelock.activity.MyProfileActivity;
import com.lannozo.lovelock.activity.PurchaseActivity;
import com.lannozo.lovelock.activity.SettingsActivity;
import com.lannozo.lovelock.api.instagram.InstagramUtil;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.sharedpreference.UserImages;
import com.lannozo.lovelock.sharedpreference.UserPreference;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Constants;
import com.lannozo.lovelock.utility.Log;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

public class MyProfileFragment extends Fragment {
    private static final String TAG = "lovelockMyProfileFrag";
    /**
     * Set by ButterKnife.bind in onCreateView, unlike the private views below, which are found
     * with findViewById before that call.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Its running state works as the loading flag: startShimmer returns early while it animates,
     * so the controls are disabled once per loading phase.
     */
    @BindView(R.id.shimmer_frame_layout_progress)
    ShimmerFrameLayout shimmerFrameLayoutProgress;
    private CircleImageView profilePhoto;
    private LinearLayout editProfileBtn;
    private LinearLayout settingBtn;
    private FrameLayout profilePhotoLayout;
    private TextView nameAgeField;
    private TextView workField;
    private TextView schoolField;
    /**
     * If any of name, age, gender or the photo URL is null, updateProfileDetails shows the loading
     * state instead of the card. Work and school may be null or empty; that only hides their
     * lines.
     */
    private String name;
    private String age;
    private String work;
    private String school;
    private String profilePhotoUrl;
    private String gender;
    /**
     * Set by both onAttach overloads and null before attachment, which updateProfilePhoto checks
     * before it starts a load.
     */
    private Context context;
    /**
     * Overlay shown for the length of the logout request; every logout callback hides it again.
     */
    private RelativeLayout progress;
    /**
     * May be null; it is only called after the settings screen returns RESULT_OK.
     */
    private OnSettingsChangedListener listener;

    /**
     * Puts the six values into the argument bundle under the keys onCreate reads. The photo URL
     * uses "main_profile_photo", the same key onActivityResult reads from the edit screen's
     * result.
     */
    public static MyProfileFragment newInstance(String name,
                                                String age,
                                                String work,
                                                String school,
                                                String gender,
                                                String profilePhotoUrl) {
        Log.d(TAG, "name " + age + " " + name + " " + gender);
        Bundle b = new Bundle();
        MyProfileFragment f = new MyProfileFragment();
        b.putString("name", name);
        b.putString("age", age);
        b.putString("gender", gender);
        b.putString("main_profile_photo", profilePhotoUrl);
        b.putString("work", work);
        b.putString("school", school);
        // Passing values as arguments, not constructor parameters, lets the framework recreate the
        // fragment with the same values.
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    /**
     * Request code UPDATE_PROFILE is matched in onActivityResult.
     */
    private void updateProfile() {
        Intent intent = new Intent(getActivity(), MyProfileActivity.class);
        startActivityForResult(intent, Constants.UPDATE_PROFILE);
    }

    /**
     * The host must set this before the settings screen returns, or a settings change only shows a
     * snackbar.
     */
    public void setListener(OnSettingsChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without arguments every field stays null, so the first render shows the shimmer and
        // "..." until update() or an edit result fills them.
        if (getArguments() != null) {
            Bundle b = getArguments();
            name = b.getString("name");
            age = b.getString("age");
            work = b.getString("work");
            school = b.getString("school");
            profilePhotoUrl = b.getString("main_profile_photo");
            gender = b.getString("gender");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);
        editProfileBtn = view.findViewById(R.id.edit_profile);
        profilePhoto = view.findViewById(R.id.profile_photo);
        profilePhotoLayout = view.findViewById(R.id.profile_photo_layout);
        settingBtn = view.findViewById(R.id.settings);
        nameAgeField = view.findViewById(R.id.name_age_field);
        workField = view.findViewById(R.id.workField);
        schoolField = view.findViewById(R.id.educationField);
        progress = view.findViewById(R.id.progress);
        // Must run before the toolbar is used on the next line, because only this binding assigns
        // toolbar and the shimmer layout. It also connects the plus button to
        // openPurchaseActivity.
        ButterKnife.bind(this, view);
        toolbar.inflateMenu(R.menu.menu_my_profile_fragment);
        // Returning true marks the logout item as handled; logging out waits for the user to
        // confirm in the dialog.
        toolbar.getMenu().findItem(R.id.action_logout).setOnMenuItemClickListener(item -> {
            showLogoutDialog();
            return true;
        });
        editProfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateProfile();
            }
        });

        // Opened for a result so onActivityResult can show the saved message and notify the
        // listener.
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // UPDATE_SETTING is matched in onActivityResult for the settings result.
                startActivityForResult(intent, Constants.UPDATE_SETTING);
            }
        });

        // Tapping the photo opens the same edit screen as the edit button.
        profilePhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateProfile();
            }
        });
        Log.d(TAG, "my profile fragment on created view ");
        // Drawing here, after every view is found and bound, handles both the data-ready case and
        // the loading case.
        updateProfileDetails();
        return view;
    }

    /**
     * Only a successful response or a 401 error clears local data and leaves for LandingActivity.
     * Other errors, null params and cancel only hide the overlay and keep the user on this screen.
     */
    private void logout() {
        progress.setVisibility(View.VISIBLE);
        Account.logout(getActivity(), new RequestResult() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);
                Log.d(TAG, "logout response = " + response);
                MainActivity.finishActivity();
                openLoginActivity();
            }

            @Override
            public void onError(NetworkResponse error) {
                progress.setVisibility(View.GONE);
                if (error != null) {
                    // HTTP 401 (Unauthorized) is treated like a completed logout: local data is
                    // cleared and the landing screen opens. Any other status only logs.
                    if (error.statusCode == 401) {
                        openLoginActivity();
                    }
                }
                Log.d(TAG, "logout on error = " + error);
            }

            @Override
            public void onNullParams() {
                progress.setVisibility(View.GONE);
                Log.d(TAG, "logout on null params");
            }

            @Override
            public void onCancel() {
                progress.setVisibility(View.GONE);
                Log.d(TAG, "logout on cancel");
            }
        });
    }

    /**
     * Clears the four preference singletons and the Instagram session on the calling thread. It
     * then clears the match table and the Firebase instance id on a background thread. The landing
     * screen starts without waiting for that thread to finish.
     */
    private void openLoginActivity() {
        UserPreference.getInstance(context).clear();
        Session.getInstance(context).clear();
        UserDetails.getInstance(context).clear();
        UserImages.getInstance(context).clear();
        InstagramUtil.getInstance(context).clearSession();
        // deleteInstanceId is a blocking call, so it and the table wipe run off the main thread. A
        // failed Firebase delete is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppDatabase.getInstance(context).matchUserDao().nukeTable();
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    Log.d(TAG, "error while deleting firebase instance id:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
        Intent intent = new Intent(context, LandingActivity.class);
        startActivity(intent);
        // Finishing MainActivity means Back from the landing screen cannot return to the logged-in
        // screens.
        MainActivity.finishActivity();
    }

    /**
     * Only the Yes button starts the logout; No just closes the dialog.
     */
    void showLogoutDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.are_you_sure_you_want_to_logout)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Draws the card only when name, age, gender and photo URL are all non-null; otherwise it
     * starts the shimmer and shows "...". Work and school lines each hide when null or empty. For
     * example, work "" with school "Art College" hides the work line and shows the school line.
     */
    private void updateProfileDetails() {
        if (name != null && (age != null && gender != null && profilePhotoUrl != null)) {
            // The name_age format string gets the name as its first argument and the age as its
            // second.
            nameAgeField.setText(getString(R.string.name_age, name, age));
            if (work != null && !work.isEmpty()) {
                workField.setText(work);
                workField.setVisibility(View.VISIBLE);
            } else {
                workField.setVisibility(View.GONE);
            }
            if (school != null && !school.isEmpty()) {
                schoolField.setText(school);
                schoolField.setVisibility(View.VISIBLE);
            } else {
                schoolField.setVisibility(View.GONE);
            }
            // The shimmer is stopped only by the photo-load callbacks, so the controls stay
            // disabled until the image loads or fails.
            updateProfilePhoto();
        } else {
            Log.d(TAG, "progress is shown");
            startShimmer();
            nameAgeField.setText("...");
        }
    }

    /**
     * Calls made while the shimmer already runs do nothing. While loading, the edit button,
     * settings button and photo ignore taps.
     */
    private void startShimmer() {
        if (shimmerFrameLayoutProgress.isAnimationStarted()) {
            return;
        }
        shimmerFrameLayoutProgress.startShimmerAnimation();
        editProfileBtn.setEnabled(false);
        settingBtn.setEnabled(false);
        profilePhotoLayout.setEnabled(false);
    }

    /**
     * No guard is needed here: stopping a shimmer that is not running just enables the three
     * controls again.
     */
    private void stopShimmer() {
        shimmerFrameLayoutProgress.stopShimmerAnimation();
        editProfileBtn.setEnabled(true);
        settingBtn.setEnabled(true);
        profilePhotoLayout.setEnabled(true);
    }

    /**
     * Handles the two request codes this fragment starts. Cancelled results and any other code
     * change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "my profile fragment on activity result");
        if (requestCode == Constants.UPDATE_PROFILE && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "update profile result " + data);
            // A RESULT_OK with no data keeps the old values on screen and shows no snackbar.
            if (data != null) {
                Snackbar.make(getActivity().findViewById(android.R.id.content),
                        R.string.profile_saved, Snackbar.LENGTH_SHORT).show();
                // All six values are replaced from the extras. A missing extra becomes null; for
                // name, age, gender or photo, that puts the card back into the shimmer state.
                name = data.getStringExtra("name");
                age = data.getStringExtra("age");
                work = data.getStringExtra("work");
                school = data.getStringExtra("school");
                gender = data.getStringExtra("gender");
                profilePhotoUrl = data.getStringExtra("main_profile_photo");
                updateProfileDetails();
            }
        } else if (requestCode == Constants.UPDATE_SETTING && resultCode == Activity.RESULT_OK) {
            Snackbar.make(getActivity().findViewById(android.R.id.content),
                    R.string.setting_saved, Snackbar.LENGTH_SHORT).show();
            // The snackbar shows even without a listener; only the host notification depends on
            // one.
            if (listener != null) {
                listener.onSettingsChanged();
            }
        }
    }

    /**
     * Skipped while detached, when context is still null. Only "F", the value stored for a woman,
     * selects the female placeholder. Any other gender, including null, gets the male one.
     */
    private void updateProfilePhoto() {
        Log.d(TAG, "updateProfilePhoto() is called");
        if (context == null) {
            return;
        }
        int defaultPhoto;
        if ("F".equals(gender)) {
            defaultPhoto = R.drawable.female_placeholder;
        } else {
            defaultPhoto = R.drawable.male_placeholder;
        }
        // The only caller, updateProfileDetails, has already checked that the URL is non-null.
        // Glide loads it as a bitmap, shows the gender placeholder while loading and on error, and
        // caches it on disk. dontTransform leaves the bitmap's proportions unchanged, so
        // setResource can test whether it is square.
        if (profilePhotoUrl != null) {
            startShimmer();
            Glide.with(context)
                    .load(profilePhotoUrl).asBitmap()
                    .placeholder(defaultPhoto)
                    .dontAnimate()
                    .dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                    .error(defaultPhoto)
                    .into(new BitmapImageViewTarget(profilePhoto) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            super.setResource(resource);
                            Log.d(TAG, "set resource");
                            // Super has already shown the loaded bitmap. A non-square one, for
                            // example 800x600, is then replaced with the bitmap
                            // FaceDetectionCrop.getFaceCroppedBitmap returns. A square one, for
                            // example 600x600, is kept as loaded.
                            if (resource.getWidth() != resource.getHeight()) {
                                Log.i(TAG, "resource is not square");
                                FaceDetectionCrop cropHelper = FaceDetectionCrop.initialize(context, resource);
                                profilePhoto.setImageBitmap(cropHelper.getFaceCroppedBitmap());
                            } else {
                                Log.i(TAG, "resource is already square");
                            }
                            // Stopping only after the crop enables the controls once the final
                            // image is on screen.
                            stopShimmer();
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            Log.d(TAG, "on resource ready");
                            super.onResourceReady(resource, glideAnimation);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            Log.d(TAG, "on resource failed");
                            stopShimmer();
                            super.onLoadFailed(e, errorDrawable);
                        }
                    });
        }
    }

    /**
     * Reloads the profile from the preference stores, using the image getImage(1) returns as the
     * main photo, then redraws. It uses context and the views, so it only works after onAttach and
     * onCreateView.
     */
    public void update() {
        UserDetails userDetails = UserDetails.getInstance(context);
        name = userDetails.getName();
        age = userDetails.getAge();
        work = userDetails.getWork();
        school = userDetails.getSchool();
        gender = userDetails.getGender();
        UserImages userImages = UserImages.getInstance(context);
        profilePhotoUrl = userImages.getImage(1);
        updateProfileDetails();
    }

    /**
     * Called from the ButterKnife binding's debouncing click listener, so it must not be private.
     */
    @OnClick(R.id.btn_my_lovelock_plus)
    void openPurchaseActivity() {
        Intent intent = new Intent(context, PurchaseActivity.class);
        startActivity(intent);
    }

    /**
     * Lets the host react after the settings screen returns RESULT_OK.
     */
    public interface OnSettingsChangedListener {
        void onSettingsChanged();
    }
}
