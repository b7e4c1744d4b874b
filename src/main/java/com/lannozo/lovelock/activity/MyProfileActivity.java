/*
 * Shows and edits the signed-in user's profile: a pager of numbered photo slots, form fields for
 * name, birth date, about-me, school, work, gender, email and phone, a grid of Instagram photos,
 * and a voice-recording control handed to RecordUtil. onCreate binds the views, wires the
 * listeners, fills the form from the UserDetails store through loadUserDetails and then checks the
 * Instagram session. Every edit goes into UserDetails and then through setResult, which marks
 * needSync, rebuilds the result intent and stamps an update time; onPause then saves and syncs
 * with the server. A photo change runs from the chooser through ImageCropActivity to uploadImage,
 * after which imagesUrl is rebuilt from UserImages and the pager is notified.
 */
package com.lannozo.lovelock.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NetworkResponse;
import com.bikcrum.facedetectioncrop.FaceDetectionCrop;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.adapter.ImageViewPagerAdapter;
import com.lannozo.lovelock.adapter.InstagramGridPhotosAdapter;
import com.lannozo.lovelock.api.facebook.FacebookUtil;
import com.lannozo.lovelock.api.instagram.InstagramUtil;
import com.lannozo.lovelock.customview.SquareFrameLayout;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.sharedpreference.UserImages;
import com.lannozo.lovelock.sharedpreference.UserPreference;
import com.lannozo.lovelock.utility.Constants;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;
import com.lannozo.lovelock.utility.voice.RecordUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends AppCompatActivity implements TextWatcher,
        TextView.OnEditorActionListener {

    private final static int EDIT_NAME = 45;
    /**
     * Cropped image read by onActivityResult after a crop; when it is non-null it is uploaded in
     * preference to decoding the returned image_uri.
     */
    public static Bitmap bitmap;
    /**
     * Grid data shared by the Instagram adapter; being static, it outlives this activity instance.
     * Slot 0 always holds the profile photo.
     */
    public static ArrayList<InstagramUtil.Image> instagramPhotos = new ArrayList<>();
    /**
     * URL of the next Instagram page. Null means there is no further page, or that a page request
     * is already in flight, since getNextImages clears it before its callback sets the next one.
     */
    public static String nextInstagramPhotosPaginationUrl;
    @BindView(R.id.app_bar_layout)
    AppBarLayout appBar;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.view_pager)
    ViewPager viewPager;
    @BindView(R.id.indicator)
    CircleIndicator indicator;
    @BindView(R.id.progress_layout)
    RelativeLayout progress;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.frame)
    SquareFrameLayout frame;
    @BindView(R.id.collapsing_toolbar_layout)
    CollapsingToolbarLayout collapsingToolbarLayout;

    @BindView(R.id.name_text)
    TextInputEditText nameText;

    @BindView(R.id.dob_text)
    TextInputEditText dobText;

    @BindView(R.id.about_me_layout)
    TextInputLayout aboutMeLayout;

    @BindView(R.id.about_me_text)
    TextInputEditText aboutMeText;

    @BindView(R.id.email_layout)
    TextInputLayout emailLayout;

    @BindView(R.id.email_text)
    TextInputEditText emailText;

    @BindView(R.id.phone_layout)
    TextInputLayout phoneLayout;

    @BindView(R.id.phone_text)
    TextInputEditText phoneText;

    @BindView(R.id.password_text)
    TextInputEditText passwordText;

    @BindView(R.id.school_text)
    TextInputEditText schoolText;

    @BindView(R.id.work_text)
    TextInputEditText workText;

    @BindView(R.id.remove_email_btn)
    ImageButton removeEmailBtn;

    @BindView(R.id.iam_gender)
    RadioGroup iAmGenderRadio;

    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.insta_connect)
    Button instaConnectBtn;

    @BindView(R.id.instagram_username)
    TextView instagramUsername;

    @BindView(R.id.insta_photos)
    LinearLayout instaPhotosLayout;

    @BindView(R.id.insta_connect_progress)
    RelativeLayout instaConnectProgress;

    @BindView(R.id.insta_disconnect)
    TextView instaDisconnectBtn;

    @BindView(R.id.chronometer)
    Chronometer chronometer;

    @BindView(R.id.btn_record)
    Button btnRecord;

    @BindView(R.id.btn_discard)
    Button btnDiscard;

    @BindView(R.id.btn_save)
    Button btnSave;

    @BindView(R.id.btn_delete)
    ImageButton btnDelete;

    @BindView(R.id.player_control_view)
    PlayerControlView playerControlView;

    @BindView(R.id.dummy_layout)
    LinearLayout dummyLayout;

    private ProgressDialog progressDialog;
    private PopupMenu menu;

    private UserDetails mUserDetails;
    private UserImages mUserImages;
    private UserPreference mUserPreference;
    private Session mSession;

    private ImageViewPagerAdapter viewPagerAdapter;

    private ArrayList<String> imagesUrl;

    private FacebookUtil mFacebookUtil;

    private InstagramUtil mInstagramUtil;

    private String[] months;

    /**
     * Palette of each loaded pager image, keyed by pager position and filled as the images finish
     * loading.
     */
    private SparseArray<Palette> palettes = new SparseArray<>();
    final private String TAG = "lovelockMyProfileActi";

    /**
     * The grid lays out this many rows horizontally, so one full screen of tiles is 2 x 4 = 8, the
     * page size asked of Instagram.
     */
    final private int RECYCLER_VIEW_ROW_COUNT = 2;
    final private int RECYCLER_VIEW_COL_COUNT = 4;
    private InstagramGridPhotosAdapter instagramPhotosAdapter;

    /**
     * Set by any real edit through setResult; onPause saves and syncs only while it is true, then
     * clears it.
     */
    private boolean needSync = false;
    /**
     * True while loadUserDetails fills the form, which is no edit of the user's.
     */
    private boolean loadingUserDetails = false;
    /**
     * Image picked while read permission was still being requested, kept until
     * onRequestPermissionsResult can pass it to the crop screen.
     */
    private Uri mCropImageUri;

    private RecordUtil recordUtil;

    /**
     * Request codes that onActivityResult uses to tell the email and phone results from
     * RegistrationActivity apart.
     */
    private final int REGISTER_EMAIL = 236;
    private final int CHANGE_PHONE = 672;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        // Binding must come first, because every @BindView field used below is null until then.
        ButterKnife.bind(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        recordUtil = RecordUtil.getInstance(this);
        // The record, discard, save and delete buttons, the chronometer and the player are all
        // driven by RecordUtil; this activity only forwards permission results and onDestroy to
        // it.
        recordUtil.attach(chronometer, btnRecord, btnDiscard, btnSave, btnDelete, progressBar, playerControlView, builder);

        mUserImages = UserImages.getInstance(getApplicationContext());
        mSession = Session.getInstance(getApplicationContext());
        mUserPreference = UserPreference.getInstance(getApplicationContext());
        mUserDetails = UserDetails.getInstance(getApplicationContext());
        mInstagramUtil = InstagramUtil.getInstance(getApplicationContext());
        mFacebookUtil = FacebookUtil.getInstance(getApplicationContext());

        swipeRefreshLayout.setEnabled(true);


        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.getting_details_from_facebook));

        months = getResources().getStringArray(R.array.months);
        imagesUrl = new ArrayList<>();

        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.ExpandedAppBar);
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.CollapsedAppBar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Title from stored data, before the form is filled; it shows an empty title when name or
        // age is missing.
        updateToolbarTitle(mUserDetails.getName(), mUserDetails.getAge());

        // Pull to refresh fetches the server copy; syncUserDetails stops the spinner in each of
        // its callbacks.
        swipeRefreshLayout.setOnRefreshListener(this::syncUserDetails);


        appBar.addOnOffsetChangedListener((AppBarLayout layout, int verticalOffset) -> {
            // Fades the photo frame as the app bar collapses. getY runs from 0 down to minus the
            // scroll range, so at 0 the value is 0.2/0.8 + 1 = 1.25, at half collapsed (-0.5 +
            // 0.2)/0.8 + 1 = 0.625, and fully collapsed (-1 + 0.2)/0.8 + 1 = 0.
            float percentage = (layout.getY() / appBar.getTotalScrollRange() + 0.2F) / 0.8F + 1.0f;
            frame.setAlpha(percentage);
            // Pull to refresh is allowed only while the app bar is fully expanded, so a downward
            // drag on a collapsed bar expands it rather than starting a sync.
            if (verticalOffset == 0) {
                Log.d(TAG, "swipe refresh layout enabling");
                swipeRefreshLayout.setEnabled(true);
            } else {
                Log.d(TAG, "swipe refresh layout disabling");
                swipeRefreshLayout.setEnabled(false);
            }
        });

        // imagesUrl must be filled before the adapter below is built on it; later reloads refill
        // this same list and notify the adapter.
        loadImages(mUserImages.getImages().clone());

        viewPagerAdapter = new ImageViewPagerAdapter(this, imagesUrl);
        viewPager.setAdapter(viewPagerAdapter);
        // Keeps up to four pages on each side of the current one alive, so swiping between photo
        // slots does not reload their images.
        viewPager.setOffscreenPageLimit(4);
        indicator.setViewPager(viewPager);


        // With HORIZONTAL orientation the span count of 2 is the number of rows, and the grid
        // scrolls sideways.
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, RECYCLER_VIEW_ROW_COUNT, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        instagramPhotosAdapter = new InstagramGridPhotosAdapter(this, instagramPhotos, RECYCLER_VIEW_COL_COUNT);
        recyclerView.setAdapter(instagramPhotosAdapter
        );

        // Opens the gallery at the tapped position; only the index travels in the intent.
        instagramPhotosAdapter.setOnItemClickListener((view, position) -> {
            Intent intent = new Intent(MyProfileActivity.this, InstagramGalleryAcitivity.class);
            intent.putExtra("image_number", position);
            startActivity(intent);
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Worked example: with 8 items, 4 of them visible and the first visible at index
                // 4, 4 + 4 >= 8 holds and the next page is asked for.
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                // load the next page once the end of the grid is reached
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount
                        && pastVisibleItems >= 0 && totalItemCount >= (RECYCLER_VIEW_COL_COUNT * RECYCLER_VIEW_ROW_COUNT)) {
                    // Repeated scroll events cause no duplicate fetch, because getNextImages
                    // returns while the pagination URL is null.
                    getNextImages();
                }
            }
        });

        viewPagerAdapter.setOnAddMorePhotoButtonClickListener(view -> {
            showFileChooser();
        });

        // Palette generation runs asynchronously, so the toolbar is recolored only if the page
        // whose image loaded is still the one on screen when the palette arrives.
        viewPagerAdapter.setOnImageLoadedInViewPagerListener((position, bitmap1) -> {
            if (bitmap1 == null) return;
            Palette.from(bitmap1).generate(palette -> {
                palettes.put(position, palette);
                if (viewPager.getCurrentItem() == position)
                    changeToolbarColor(position);
            });
        });


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pages whose palette is not ready yet keep the current color; the load listener
                // above recolors them once their palette is generated.
                if (palettes.get(position) != null)
                    changeToolbarColor(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // The form is filled before initListeners attaches the text watchers, so this first fill
        // triggers no onTextChanged.
        loadUserDetails();
        initListeners();

        // Runs after the grid adapter exists, since both of its branches end up updating the grid
        // or its layout.
        checkInstagramLoginDetails();
    }


    /**
     * Reads photo numbers 1 to MAX_USER_PHOTO into list positions 0 upwards, so pager position p
     * holds photo number p + 1. An empty slot stays in the list as null, which keeps that mapping.
     */
    private void loadImages(SparseArray<String> images) {
        for (int i = 1; i <= Constants.MAX_USER_PHOTO; i++) {
            imagesUrl.add(images.get(i));
        }
    }


    /**
     * Both parts must be present; otherwise the title is cleared rather than showing a partial or
     * null value.
     */
    private void updateToolbarTitle(String name, String age) {
        if (name == null || age == null) {
            collapsingToolbarLayout.setTitle("");
        } else {
            //set the name and the age
            collapsingToolbarLayout.setTitle(getString(R.string.name_age, name, age));
        }
    }


    void initListeners() {

        // A tap on an already focused field fires no focus change, so the click listener turns the
        // counter on in that case too.
        aboutMeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutMeLayout.setCounterEnabled(true);
            }
        });

        // The character counter is shown only while the about-me field has focus.
        aboutMeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                aboutMeLayout.setCounterEnabled(hasFocus);
            }
        });

        // All four text fields share this activity as watcher and editor-action listener;
        // onTextChanged rereads every field regardless of which one changed.
        nameText.addTextChangedListener(this);
        aboutMeText.addTextChangedListener(this);

        nameText.setOnEditorActionListener(this);
        aboutMeText.setOnEditorActionListener(this);

        Log.d(TAG, "provider = " + mUserDetails.getProvider());
        // Accounts from the facebook provider get no password section.
        if ("facebook".equals(mUserDetails.getProvider())) {
            findViewById(R.id.password_layout).setVisibility(View.GONE);
        }

        workText.addTextChangedListener(this);
        schoolText.addTextChangedListener(this);

        workText.setOnEditorActionListener(this);
        schoolText.setOnEditorActionListener(this);


        // Gender is saved at once, unlike text edits, which wait for onPause. An unknown id, such
        // as -1 when the group is cleared, falls back to "M".
        iAmGenderRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                hideKeyboard();
                clearFocusEditText();
                switch (checkedId) {
                    case R.id.male_cb:
                        mUserDetails.setGender("M");
                        break;
                    case R.id.female_cb:
                        mUserDetails.setGender("F");
                        break;
                    default:
                        mUserDetails.setGender("M");
                }
                mUserDetails.save();
                setResult();
            }
        });
    }

    /**
     * Drops focus from every editable text field, which also hides the about-me counter through
     * its focus listener.
     */
    private void clearFocusEditText() {
        aboutMeText.clearFocus();
        nameText.clearFocus();
        workText.clearFocus();
        schoolText.clearFocus();
    }

    @OnClick(R.id.change_password)
    void changePassword() {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }


    @OnClick(R.id.register_email_btn)
    void registerEmail() {
        String userEmail = mUserDetails.getEmail();
        boolean shouldChangeEmail = userEmail != null && !userEmail.isEmpty();
        Log.d(TAG, "the boolean value is " + shouldChangeEmail);
        startActivityForResult(new Intent(this, RegistrationActivity.class)
                .putExtra("registration_via", "email")
                .putExtra("should_change_email", shouldChangeEmail)
                .putExtra("email", mUserDetails.getEmail()), REGISTER_EMAIL);
    }

    @OnClick(R.id.register_phone)
    void changePhone() {
        // A first number is set on the account as a changed one is (MainActivity's ADD_PHONE
        // passes the same flag): only then does RegistrationActivity hand the number back.
        startActivityForResult(new Intent(this, RegistrationActivity.class)
                .putExtra("registration_via", "phone")
                .putExtra("country_code", mSession.getCountryCode())
                .putExtra("phone", mSession.getPhone())
                .putExtra("should_change_phone", true), CHANGE_PHONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideKeyboard();
        clearFocusEditText();
    }

    /**
     * Closes the keyboard only when some view holds focus, since its window token is needed to do
     * so.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    @OnClick({R.id.dob_text, R.id.dob_tv})
    public void chooseDob() {


        // Latest birth date allowed: today minus 18 years, moved back one more day by the
        // DAY_OF_WEEK step.
        Calendar minAdultAge = new GregorianCalendar();
        minAdultAge.add(Calendar.YEAR, -18);
        minAdultAge.add(Calendar.DAY_OF_WEEK, -1);
        // The picker opens on the stored birth date, or on the latest allowed date when
        // getCurrentCalendar returns null.
        Calendar minDobCalendar = Utils.Time.getCurrentCalendar(mUserDetails.getDob());
        DatePickerDialog dobPickerDialog = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                        Calendar selectedCalendar = Calendar.getInstance();
                        selectedCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);

                        // A date picked after the cutoff is refused with a toast and nothing is
                        // saved; setMaxDate below already keeps the picker from offering such
                        // dates.
                        if (selectedCalendar.getTimeInMillis() > minAdultAge.getTimeInMillis()) {
                            Toast.makeText(MyProfileActivity.this, R.string.sorry_you_are_too_young_to_use_app, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Stored form with no zero padding: year 2000, monthOfYear 2, day 7 gives
                        // "2000-3-7", while the field shows months[2] followed by "7, 2000".
                        String sqlDate = String.format(Locale.ENGLISH, "%d-%d-%d", year, monthOfYear + 1, dayOfMonth);
                        dobText.setText(String.format(Locale.ENGLISH, "%s %d, %d", months[monthOfYear], dayOfMonth, year));
                        mUserDetails.setDob(sqlDate);
                        updateToolbarTitle(mUserDetails.getName(), mUserDetails.getAge());
                        // Birth date is saved at once, and the toolbar age is refreshed from the
                        // new value before saving.
                        mUserDetails.save();
                        setResult();
                    }
                }, minDobCalendar == null ? minAdultAge : minDobCalendar);

        dobPickerDialog.showYearPickerFirst(true);
        dobPickerDialog.setMaxDate(minAdultAge);
        dobPickerDialog.show(getFragmentManager(), "DatePicker");
    }


    /**
     * Asks for the page after the one already shown and appends it to the shared grid list.
     */
    private void getNextImages() {
        if (nextInstagramPhotosPaginationUrl == null) return;

        mInstagramUtil.getNextImages(nextInstagramPhotosPaginationUrl, new InstagramUtil.OnReceiveImagesListener() {
            @Override
            public void onImagesReceived(ArrayList<InstagramUtil.Image> images, String nextPaginationUrl) {
                nextInstagramPhotosPaginationUrl = nextPaginationUrl;
                instagramPhotos.addAll(images);
                instagramPhotosAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "error on get next imagesUrlUrl = " + error);
            }

            @Override
            public void onNullParams() {
                Log.d(TAG, " on null params");
            }
        });
        // Cleared right after the request is made, so scrolling cannot fire a second request for
        // the same page; a successful reply sets the next URL, while an error or null-params reply
        // leaves pagination stopped.
        nextInstagramPhotosPaginationUrl = null;

    }

    /**
     * Shows any cached account at once, then either refreshes it from Instagram when a token is
     * stored or resets the session and shows the connect button.
     */
    private void checkInstagramLoginDetails() {

        showConnectedPlaceholders();

        if (mInstagramUtil.getAccessToken() != null) {
            fetchInstagramDetails();
        } else {
            disconnectFromInstagram();
        }

    }

    /**
     * Placeholder grid from cached data: the profile photo followed by five empty tiles, six items
     * in all. Nothing is changed when no username is cached.
     */
    private void showConnectedPlaceholders() {
        String username = mInstagramUtil.getUsername();
        String profilePhoto = mInstagramUtil.getProfilePhoto();
        if (username == null) return;

        instagramUsername.setText(getString(R.string.at_username, username));
        instaPhotosLayout.setVisibility(View.VISIBLE);
        instaConnectBtn.setVisibility(View.GONE);

        instagramPhotos.clear();

        instagramPhotos.add(new InstagramUtil.Image(profilePhoto, profilePhoto, profilePhoto));

        for (int i = 0; i < 5; i++) {
            instagramPhotos.add(new InstagramUtil.Image(null, null, null));
        }

        instagramPhotosAdapter.notifyDataSetChanged();

    }

    /**
     * Tints the collapsing toolbar from the palette of the image at the given pager position and
     * does nothing until that palette exists.
     */
    private void changeToolbarColor(int position) {
        if (palettes.get(position) == null) {
            return;
        }
        //changing the background color of the collapsing toolbar
        int color = (this.getResources().getColor(R.color.colorPrimary));
        // Prefers the dark vibrant swatch; if the palette has none it returns the primary color
        // default, and the dark muted swatch is tried next.
        int mutedColor = palettes.get(position).getDarkVibrantColor(color);
        if (mutedColor == color)
            mutedColor = palettes.get(position).getDarkMutedColor(color);
        collapsingToolbarLayout.setContentScrimColor(mutedColor);
        collapsingToolbarLayout.setBackgroundColor(mutedColor);
        // darken the toolbar color for the status bar
        float[] hsv = new float[3];
        Color.colorToHSV(mutedColor, hsv);
        // Darkens the value channel more for darker colors: V = 0.5 becomes 0.5 x (0.6 + 0.2) =
        // 0.4, while V = 1 stays 1.
        hsv[2] *= 0.6f + (0.4f * hsv[2]);
        int dark = Color.HSVToColor(hsv);
        getWindow().setStatusBarColor(dark);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow behaves like the back key.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * When CropImage reports that camera permission must be requested explicitly, the chooser
     * waits for onRequestPermissionsResult; otherwise it opens at once.
     */
    private void showFileChooser() {
        if (CropImage.isExplicitCameraPermissionRequired(this)) {
            /**
             Request permissions at run-time
             */
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            CropImage.startPickImageActivity(this);
        }
    }


    @OnClick(R.id.instagram_username)
    void openInstagramProfile() {
        String username = mInstagramUtil.getUsername();
        Uri uri = Uri.parse("http://instagram.com/_u/" + username);
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
        likeIng.setPackage("com.instagram.android");

        try {
            startActivity(likeIng);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + username)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The chooser opens after a camera grant; on denial the photo change stops with a toast.
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(this);
            } else {
                Toast.makeText(this, R.string.cancelling_required_permission_are_not_granted, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // Read permission request from onActivityResult. The crop screen opens only if the
            // first result is granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, ImageCropActivity.class);
                // mCropImageUri was stored by onActivityResult before it asked for read
                // permission.
                intent.putExtra("image_uri", mCropImageUri);
                startActivityForResult(intent, Constants.CROP_IMAGE_REQUEST);
            } else {
                Toast.makeText(this, R.string.cancelling_required_permission_are_not_granted, Toast.LENGTH_LONG).show();
            }
        }
        // Every result, including CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE, is also passed to
        // recordUtil.
        recordUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "my profile fragment on activity result");

        // First stage of a photo change: the picked image goes to ImageCropActivity, whose result
        // comes back below under CROP_IMAGE_REQUEST.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // getPickImageResultUri resolves the picked image from the chooser result, whether it
            // came from the camera or the gallery.
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage
            boolean requirePermissions = false;
            // While read permission is being requested, the crop screen is not opened here but
            // from onRequestPermissionsResult once it is granted.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                requirePermissions = true;
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            }

            if (!requirePermissions) {
                Intent intent = new Intent(this, ImageCropActivity.class);
                intent.putExtra("image_uri", imageUri);
                startActivityForResult(intent, Constants.CROP_IMAGE_REQUEST);
            }


        } else if (requestCode == Constants.CROP_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Log.d(TAG, "crop photo request result");

                // When the static bitmap is set it wins; otherwise the image is decoded from the
                // returned image_uri, and a decode failure or a missing URI shows the retry toast.
                if (bitmap != null) {
                    uploadImage(bitmap);
                } else {
                    Uri imageUri = data.getParcelableExtra("image_uri");
                    if (imageUri != null) {
                        try {
                            uploadImage(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, R.string.something_went_wrong_try_again, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.something_went_wrong_try_again, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Log.d(TAG, "crop result is null");
            }
        } else if (requestCode == REGISTER_EMAIL) {

            // Only a non-empty email returned by RegistrationActivity is shown and saved; a cancel
            // or an empty value leaves the field as it was.
            if (resultCode == RESULT_OK && data != null) {
                //handle the result
                String email = data.getStringExtra("email");
                if (email != null && !email.isEmpty()) {
                    emailText.setText(email);
                    emailLayout.setHint(getString(R.string.email_tap_to_change));
                    removeEmailBtn.setVisibility(View.GONE);

                    mUserDetails.setEmail(email);
                    mUserDetails.save();
                }
            }

        } else if (requestCode == CHANGE_PHONE) {
            // Shows the number as country code plus phone through the same string resource that
            // loadUserDetails uses.
            if (resultCode == RESULT_OK && data != null) {
                String phone = data.getStringExtra("phone");
                String countryCode = data.getStringExtra("country_code");
                // The new number goes to both UserDetails and Session, so the two stay the same.
                phoneText.setText(getString(R.string.country_code_and_phone, countryCode, phone));
                mUserDetails.setPhone(phone);
                mUserDetails.setCountryCode(countryCode);
                mUserDetails.save();

                // updated changes locally
                // also change the changes in session
                mSession.setPhone(phone);
                mSession.setCountryCode(countryCode);
                mSession.save();
            }
        }
    }


    /**
     * Uploads to the slot on screen: pager position p is photo number p + 1, so replacing the
     * first page writes photo 1, which setResult returns as main_profile_photo.
     */
    private void uploadImage(Bitmap bitmap) {
        Log.d(TAG, "current item in upload photo = " + viewPager.getCurrentItem());
        progress.setVisibility(View.VISIBLE);
        final int photoNumber = viewPager.getCurrentItem() + 1;
        Log.d(TAG, "photo number = " + photoNumber);

        // Besides the full image, 250 x 250 and 350 x 350 scaled copies are made and all three are
        // encoded with the same quality and resolution constants.
        Bitmap lightBitmap = Bitmap.createScaledBitmap(bitmap, 250, 250, true);

        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, 350, 350, true);

        mUserImages.upload(Utils.Image.getStringImage(bitmap, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION),
                Utils.Image.getStringImage(lightBitmap, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION),
                Utils.Image.getStringImage(thumbBitmap, Constants.UPLOAD_QUALITY, Constants.UPLOAD_RESOLUTION),
                photoNumber, mSession.getAccessToken(), new RequestResult() {
                    @Override
                    public void onResponse(String result) {
                        Log.d(TAG, "response = " + result);
                        // After success the list is rebuilt from the UserImages store rather than
                        // patched, so it has one entry per slot again, and the indicator is
                        // re-attached to count the pages.
                        imagesUrl.clear();
                        SparseArray<String> images = mUserImages.getImages().clone();
                        loadImages(images);
                        viewPagerAdapter.notifyDataSetChanged();
                        indicator.setViewPager(viewPager);
                        progress.setVisibility(View.GONE);

                        // A photo change counts as a profile edit, so it updates the result intent
                        // and marks the data for sync.
                        setResult();
                    }

                    @Override
                    public void onError(NetworkResponse errorResponse) {
                        progress.setVisibility(View.GONE);
                        if (errorResponse != null) {
                            Log.d(TAG, "error photo upload, status code = " + errorResponse.statusCode +
                                    ", response = " + new String(errorResponse.data));
                        } else {
                            Log.d(TAG, "error photo upload, response is null");
                        }

                        Snackbar.make(findViewById(android.R.id.content),
                                R.string.something_went_wrong_try_again,
                                Snackbar.LENGTH_LONG).setAction(R.string.try_again, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry resends the same bitmap this call received, since the
                                // parameter hides the static field of the same name.
                                uploadImage(bitmap);
                            }
                        }).show();

                    }

                    @Override
                    public void onNullParams() {
                        // Reached when UserImages lacks the access token or the photo, so the
                        // message asks the user to sign in again.
                        Log.d(TAG, "accesstoken or photo is null");
                        progress.setVisibility(View.GONE);
                        Snackbar.make(findViewById(android.R.id.content),
                                R.string.cant_upload_please_logout_and_relogin,
                                Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onCancel() {
                        progress.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Builds the photo menu for the slot on screen: an empty slot offers only add, a filled one
     * offers change and delete, and the first slot never offers delete.
     */
    public void openPhotoMenu(View v) {
        menu = new PopupMenu(this, v);
        getMenuInflater().inflate(R.menu.menu_photo_option, menu.getMenu());
        int currentItem = viewPager.getCurrentItem();
        Log.d(TAG, "photo url is null = " + (imagesUrl.get(currentItem) == null));
        if (imagesUrl.get(currentItem) != null) {
            menu.getMenu().findItem(R.id.add_photo).setVisible(false);
            menu.getMenu().findItem(R.id.delete_photo).setVisible(true);
        } else {
            menu.getMenu().findItem(R.id.add_photo).setVisible(true);
            menu.getMenu().findItem(R.id.delete_photo).setVisible(false);
            menu.getMenu().findItem(R.id.change_photo).setVisible(false);
        }

        if (viewPager.getCurrentItem() == 0) {
            menu.getMenu().findItem(R.id.delete_photo).setVisible(false);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_photo:
                    case R.id.change_photo:
                        showFileChooser();
                        return true;
                    case R.id.delete_photo:
                        // Deletion runs only after the user confirms; the dialog cannot be
                        // dismissed by tapping outside it.
                        new AlertDialog.Builder(MyProfileActivity.this)
                                .setMessage(R.string.are_you_sure_you_want_to_delete_this_photo)
                                .setPositiveButton(R.string.yes, (dialog, which) -> {
                                    deleteCurrentPhoto();
                                    dialog.dismiss();
                                })
                                .setNegativeButton(R.string.no, (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .setCancelable(false).show();
                        return true;
                }
                return false;
            }
        });
        menu.show();
    }

    /**
     * Deletes photo number currentItem + 1, then rebuilds imagesUrl from UserImages as uploadImage
     * does. Unlike an upload, it does not call setResult.
     */
    private void deleteCurrentPhoto() {

        Log.d(TAG, "current item in delete photo = " + viewPager.getCurrentItem());
        progress.setVisibility(View.VISIBLE);
        final int photoNumber = viewPager.getCurrentItem() + 1;
        Log.d(TAG, "photo number = " + photoNumber);

        mUserImages.delete(photoNumber, mSession.getAccessToken(), new RequestResult() {
            @Override
            public void onResponse(String result) {
                Log.d(TAG, "response = " + result);
                imagesUrl.clear();
                SparseArray<String> images = mUserImages.getImages().clone();
                loadImages(images);
                viewPagerAdapter.notifyDataSetChanged();
                indicator.setViewPager(viewPager);
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError(NetworkResponse errorResponse) {
                progress.setVisibility(View.GONE);
                if (errorResponse != null) {
                    Log.d(TAG, "error photo upload, status code = " + errorResponse.statusCode +
                            ", response = " + new String(errorResponse.data));
                } else {
                    Log.d(TAG, "error photo upload, response is null");
                }

                Snackbar.make(findViewById(android.R.id.content),
                        R.string.something_went_wrong_try_again,
                        Snackbar.LENGTH_LONG).setAction(R.string.try_again, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry deletes whatever slot is on screen at the time of the tap, not
                        // necessarily the one first chosen.
                        deleteCurrentPhoto();
                    }
                }).show();

            }

            @Override
            public void onNullParams() {
                Log.d(TAG, "accesstoken or photo is null");
                progress.setVisibility(View.GONE);
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.cant_upload_please_logout_and_relogin,
                        Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
                progress.setVisibility(View.GONE);
            }
        });
    }

    @OnClick(R.id.insta_connect)
    void connectToInstagram() {
        // On a received token the session is stored before fetchInstagramDetails runs, because
        // that method reads the token back from mInstagramUtil.
        InstagramUtil.requestAccessToken(this, new InstagramUtil.OnReceiveAccessTokenListener() {
            @Override
            public void onAccessTokenReceived(String accessToken) {
                mInstagramUtil.setAccessToken(accessToken);
                mInstagramUtil.saveSession();
                fetchInstagramDetails();
            }

            @Override
            public void onError() {
                Log.d(TAG, "error in get access token");
            }

            @Override
            public void onNullParams() {
                Log.d(TAG, "on null params");
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "canceled");
            }
        });
    }

    @OnClick(R.id.insta_disconnect)
    void disconnectFromInstagram() {
        // Clears every cookie held by the app's WebViews, then the stored Instagram session, and
        // swaps the photo grid for the connect button.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean b) {
            }
        });
        mInstagramUtil.clearSession();
        instaPhotosLayout.setVisibility(View.GONE);
        instaConnectBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the account details for the stored token and saves them before
     * updateInstagramDetails reads them back from mInstagramUtil.
     */
    public void fetchInstagramDetails() {
        String accessToken = mInstagramUtil.getAccessToken();
        if (accessToken == null) {
            Log.d(TAG, "access token is null");
            return;
        }

        mInstagramUtil.requestUserDetails(accessToken,
                new InstagramUtil.OnReceiveUserDetailsListener() {
                    @Override
                    public void onUserDetailsReceived(String userId, String username, String profilePhotoUrl, int mediaCount) {
                        mInstagramUtil.setUsername(username);
                        mInstagramUtil.setProfilePhoto(profilePhotoUrl);
                        mInstagramUtil.setMediaCount(mediaCount);
                        mInstagramUtil.saveSession();
                        updateInstagramDetails();
                    }

                    @Override
                    public void onError() {
                        Log.d(TAG, "error in get access token");
                    }

                    @Override
                    public void onNullParams() {
                        Log.d(TAG, "on null params");
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "canceled");
                    }
                });
    }

    /**
     * Fills the grid from the saved session: the profile photo plus seven empty tiles (8 - 1)
     * while the first page of eight loads. If the token, username or profile photo is missing, it
     * disconnects instead.
     */
    private void updateInstagramDetails() {

        String accessToken = mInstagramUtil.getAccessToken();
        String username = mInstagramUtil.getUsername();
        String profilePhoto = mInstagramUtil.getProfilePhoto();
        mInstagramUtil.getMediaCount();

        Log.d(TAG, "access token = " + accessToken + " ," +
                " username = " + username +
                " , profile photo = " + profilePhoto);

        if (accessToken == null || username == null || profilePhoto == null) {
            Log.d(TAG, "access token or username or pfoile photo is null");
            disconnectFromInstagram();
            return;
        }

        instagramUsername.setText(getString(R.string.at_username, username));
        instaPhotosLayout.setVisibility(View.VISIBLE);
        instaConnectBtn.setVisibility(View.GONE);

        instagramPhotos.clear();

        instagramPhotos.add(new InstagramUtil.Image(profilePhoto, profilePhoto, profilePhoto));

        for (int i = 0; i < (RECYCLER_VIEW_COL_COUNT * RECYCLER_VIEW_ROW_COUNT) - 1; i++) {
            instagramPhotos.add(new InstagramUtil.Image(null, null, null));
        }

        instagramPhotosAdapter.notifyDataSetChanged();

        // On arrival the placeholders are replaced by the profile photo followed by the received
        // images, and the next-page URL enables scroll loading.
        mInstagramUtil.getImages(accessToken, RECYCLER_VIEW_COL_COUNT * RECYCLER_VIEW_ROW_COUNT, new InstagramUtil.OnReceiveImagesListener() {
            @Override
            public void onImagesReceived(ArrayList<InstagramUtil.Image> images, String nextImagesUrl) {
                nextInstagramPhotosPaginationUrl = nextImagesUrl;

                instagramPhotos.clear();
                instagramPhotos.add(new InstagramUtil.Image(profilePhoto, profilePhoto, profilePhoto));
                instagramPhotos.addAll(images);
                instagramPhotosAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "error on get imagesUrl" + "" +
                        "Url = " + error);
            }

            @Override
            public void onNullParams() {
                Log.d(TAG, "on get imagesUrl on null params");
            }
        });
    }

    /**
     * Sends the stored details with the session token and stops the refresh spinner on every
     * outcome.
     */
    private void syncUserDetails() {
        Log.d(TAG, "Sync user details called");
        mUserDetails.sync(mSession.getAccessToken(), new RequestResult() {
            @Override
            public void onResponse(String result) {
                swipeRefreshLayout.setRefreshing(false);
                try {
                    Log.d(TAG, "user details response = " + result);
                    final JSONObject responseJson = new JSONObject(result);
                    // The form is reloaded only when the reply carries data_updated_at_local; any
                    // other reply changes nothing on screen.
                    if (responseJson.has("data_updated_at_local")) {
                        loadUserDetails();
                        Log.d(TAG, "user details updated at local");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onError(NetworkResponse errorResponse) {
                swipeRefreshLayout.setRefreshing(false);

                if (errorResponse != null) {
                    Log.d(TAG, "user details response code = " + errorResponse.statusCode +
                            ", user details response on error = " + new String(errorResponse.data));
                } else {
                    Log.e(TAG, "response on error is is null");
                }
            }

            @Override
            public void onNullParams() {
                swipeRefreshLayout.setRefreshing(false);
                Log.d(TAG, "user details sync on null params");
            }

            @Override
            public void onCancel() {
                swipeRefreshLayout.setRefreshing(false);
                Log.d(TAG, "user details sync cancelled");
            }
        });
    }

    @Override
    protected void onPause() {
        // Text edits reach UserDetails without a save, so pausing is the point where they are
        // written and pushed to the server; the flag is cleared so an unchanged later pause does
        // nothing.
        if (needSync) {
            mUserDetails.save();
            syncUserDetails();
            needSync = false;
        } else {
            Log.d(TAG, "no sync required");
        }
        super.onPause();
    }

    /**
     * Also called after a refresh. At that point the watchers are attached, so each setText here
     * fires onTextChanged, and a changed gender fires the radio listener. Both call setResult,
     * which then only hands the caller the values: the refreshed data is not synced back as an
     * edit.
     */
    private void loadUserDetails() {
        Log.d(TAG, "load user details");
        // Raised while the fields are filled, so setResult neither marks a sync nor requests a
        // time stamp for these changes.
        loadingUserDetails = true;

        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            SimpleDateFormat outFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
            // A missing or unparsable stored date shows "-" in place of a formatted one.
            dobText.setText(outFormat.format(inputFormat.parse(mUserDetails.getDob())));
        } catch (Exception e) {
            e.printStackTrace();
            dobText.setText("-");
        }

        String aboutMe = mUserDetails.getAboutMe();
        String work = mUserDetails.getWork();
        String email = mUserDetails.getEmail();
        String countryCode = mUserDetails.getCountryCode();
        String phone = mUserDetails.getPhone();
        String school = mUserDetails.getSchool();
        String name = mUserDetails.getName();

        updateToolbarTitle(name, mUserDetails.getAge());

        aboutMeText.setText(aboutMe == null ? "" : aboutMe);
        nameText.setText(name == null ? "" : name);
        workText.setText(work == null ? "" : work);

        // The remove-email button stays hidden in both cases; only the hint and, when an email
        // exists, the field text differ.
        if (email != null && !email.isEmpty()) {
            emailLayout.setHint(getString(R.string.email_tap_to_change));
            emailText.setText(email);
            removeEmailBtn.setVisibility(View.GONE);
        } else {
            emailLayout.setHint(getString(R.string.email_tap_to_add));
            removeEmailBtn.setVisibility(View.GONE);
        }

        // A phone is shown only when both the country code and the number are non-empty; otherwise
        // the field is cleared and the add hint is shown.
        if (countryCode != null && phone != null && !countryCode.isEmpty() && !phone.isEmpty()) {
            phoneLayout.setHint(getString(R.string.phone_tap_to_change));
            phoneText.setText(getString(R.string.country_code_and_phone, countryCode, phone));
        } else {
            phoneLayout.setHint(getString(R.string.phone_tap_to_add));
            phoneText.setText("");
        }

        schoolText.setText(school == null ? "" : school);
        // Any gender other than "M", null included, checks the female button.
        iAmGenderRadio.check("M".equals(mUserDetails.getGender()) ? R.id.male_cb : R.id.female_cb);
        loadingUserDetails = false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // About-me is stored as typed while name, school and work are trimmed, so a name of "  Ana
        // " is stored as "Ana".
        String newAboutMe, newName, age, school, work;
        newAboutMe = aboutMeText.getText().toString();
        newName = nameText.getText().toString().trim();
        age = mUserDetails.getAge();
        school = schoolText.getText().toString().trim();
        work = workText.getText().toString().trim();

        Log.d(TAG, "school:" + school + ",work:" + work);
        updateToolbarTitle(newName, age);

        // The values go into UserDetails without a save; onPause saves them when needSync is set.
        mUserDetails.setAboutMe(newAboutMe);
        mUserDetails.setName(newName);
        mUserDetails.setSchool(school);
        mUserDetails.setWork(work);

        setResult();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done key closes the keyboard and drops focus; returning true consumes the action,
        // while other actions return false and get the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
            clearFocusEditText();
            return true;
        }
        return false;
    }

    /**
     * Builds the caller's result and, for real edits, requests a server time to record as the
     * update time.
     */
    private void setResult() {
        // Any profile change goes through here. It marks the data for syncing on the next pause
        // and replaces the result intent with the current values, so the caller always receives
        // the latest state whenever the activity finishes. A fill by loadUserDetails marks
        // nothing and stamps no time.
        if (!loadingUserDetails) needSync = true;
        Intent intent = new Intent();
        intent.putExtra("name", mUserDetails.getName());
        intent.putExtra("age", mUserDetails.getAge());
        intent.putExtra("work", mUserDetails.getWork());
        intent.putExtra("school", mUserDetails.getSchool());
        intent.putExtra("gender", mUserDetails.getGender());
        // main_profile_photo is photo slot 1, the first page of the pager.
        intent.putExtra("main_profile_photo", mUserImages.getImage(1));
        setResult(RESULT_OK, intent);

        // One time request at a time: edits made while it is pending start no new one, and the
        // stamp saved is the time returned by the pending request.
        if (requestingTime || loadingUserDetails) return;
        requestingTime = true;

        Utils.Time.requestCurrentTime(this, new RequestResult() {
            @Override
            public void onResponse(String result) {
                requestingTime = false;
                mUserDetails.setUpdatedAt(result);
                mUserDetails.save();
            }

            @Override
            public void onError(NetworkResponse errorResponse) {
                requestingTime = false;
                try {
                    // If the server time fails, the local clock is used in "yyyy-MM-dd HH:mm:ss"
                    // form; if even that throws, no update time is saved.
                    String date = Utils.Time.getCurrentTime("yyyy-MM-dd HH:mm:ss");
                    if(errorResponse != null) {
                        Log.d(TAG, "error code " + errorResponse.statusCode +  ", request current time on error = " + new String(errorResponse.data));
                    }
                    Log.d(TAG, "using local time = " + date);
                    mUserDetails.setUpdatedAt(date);
                    mUserDetails.save();
                } catch (Exception e) {
                    Log.d(TAG, "exception while parsing current time = " + e.getMessage());
                }
            }

            @Override
            public void onNullParams() {
                requestingTime = false;
            }

            @Override
            public void onCancel() {
                requestingTime = false;
            }
        });

    }

    /**
     * True while a time request from setResult is pending; each of its callbacks clears it.
     */
    private boolean requestingTime = false;

    @Override
    protected void onDestroy() {
        // RecordUtil is released before the activity itself is torn down.
        recordUtil.onDestroy();
        super.onDestroy();
    }

    /**
     * Builds a FaceDetectionCrop from the first bitmap passed to execute on a background thread,
     * then hands it to the listener, if one is set, on the main thread.
     */
    class FaceDetector extends AsyncTask<Bitmap, Void, Void> {
        OnFaceDetectorListener listener;
        FaceDetectionCrop faceDetectionCrop;

        public OnFaceDetectorListener getListener() {
            return listener;
        }

        public void setListener(OnFaceDetectorListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (listener != null) {
                listener.onFaceDetected(faceDetectionCrop);
            }
            super.onPostExecute(aVoid);

        }

        @Override
        protected Void doInBackground(Bitmap... params) {
            // Only params[0] is used; any further bitmaps passed to execute are ignored.
            faceDetectionCrop = FaceDetectionCrop.initialize(MyProfileActivity.this, params[0]);
            return null;
        }
    }

    /**
     * Callback that receives the FaceDetectionCrop built by FaceDetector.
     */
    private interface OnFaceDetectorListener {
        void onFaceDetected(FaceDetectionCrop detector);
    }


}
