/*
 * Shows a user's profile: a swipeable photo pager under a collapsing toolbar, a name and age
 * title, an optional distance, about/work/school sections and an optional voice clip, plus a menu
 * action to report the user. onCreate reads the launching intent's extras and fills what it can at
 * once. loadOtherDetails then fetches the full record over Volley and appends the remaining photos
 * and text. As each photo bitmap loads, a Palette is computed and cached by page position, and the
 * current page's palette colors the toolbar and status bar. The like button ends the activity with
 * a result the caller can read, and onDestroy releases the voice player.
 */
package com.lannozo.lovelock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.adapter.ImageViewPagerAdapter;
import com.lannozo.lovelock.adapter.objects.SwipeUser;
import com.lannozo.lovelock.customview.SquareFrameLayout;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserPreference;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.MyVolleyRequest;
import com.lannozo.lovelock.utility.voice.PlaybackUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity {

    @BindView(R.id.app_bar_layout) AppBarLayout appBar;
    @BindView(R.id.collapsing_toolbar_layout) CollapsingToolbarLayout collapsingToolbarLayout;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.indicator) CircleIndicator indicator;
    @BindView(R.id.view_pager) ViewPager viewPager;
    @BindView(R.id.about_me) TextView aboutMeText;
    @BindView(R.id.work) TextView workText;
    @BindView(R.id.school) TextView schoolText;
    @BindView(R.id.distance) TextView distanceText;
    @BindView(R.id.frame) SquareFrameLayout frame;
    @BindView(R.id.progress_bar) ProgressBar progressBar;
    @BindView(R.id.about_me_layout) LinearLayout aboutMeLayout;
    @BindView(R.id.work_layout) LinearLayout workLayout;
    @BindView(R.id.school_layout) LinearLayout schoolLayout;
    @BindView(R.id.like_btn) FloatingActionButton likeBtn;
    @BindView(R.id.player_control_view) PlayerControlView playerControlView;

    private ImageViewPagerAdapter viewPagerAdapter;
    /**
     * Photo URLs in pager order; the first entry may come from the intent extras, and the rest are
     * appended after the server response.
     */
    private ArrayList<String> imagesUrl;
    /**
     * Palettes keyed by pager position, filled asynchronously as images load; a missing entry
     * means that page has no palette yet, so the toolbar keeps its current color.
     */
    private SparseArray<Palette> palettes = new SparseArray<>();
    /**
     * Profile id from the extras, used both in the fetch URL and as the reported user's id in the
     * report dialog.
     */
    private String id;
    private PlaybackUtil playbackUtil;

    final String TAG = "lovelockUserProficti";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);
        // Must follow setContentView because the generated binding looks views up in the window's
        // decor view.
        ButterKnife.bind(this);

        // Obtained before any fetch so loadOtherDetails can hand it a voice track; onDestroy
        // releases it.
        playbackUtil = PlaybackUtil.getInstance(this);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.ExpandedAppBar);
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.CollapsedAppBar);

        appBar.addOnOffsetChangedListener((appBarLayout, i) -> {
            // fade the image frame as the app bar collapses
            float visibleRange = 0.8f;
            // getY() runs from 0 when expanded to minus the total scroll range when collapsed, so
            // this value runs from 0.25 to -1 and alpha from 1.25 to 0. Example: at half collapse
            // (-0.5 + 0.2) / 0.8 = -0.375, giving alpha 0.625; alpha only drops below 1 after the
            // first fifth of the collapse.
            float collapsingRange = (appBarLayout.getY() / appBar.getTotalScrollRange() + 0.2f) / visibleRange;
            frame.setAlpha(collapsingRange + 1f);
        });

        imagesUrl = new ArrayList<>();

        // The adapter is built before the extras are read because both loadDetails overloads add
        // to imagesUrl and notify it.
        viewPagerAdapter = new ImageViewPagerAdapter(this, imagesUrl);
        viewPager.setAdapter(viewPagerAdapter);
        // Keeps up to four pages on either side alive, which covers every photo, since at most
        // five URLs are ever added.
        viewPager.setOffscreenPageLimit(4);

        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            // A missing location_distance selects the short form, which hides the like button and
            // distance; any other value, even an empty one, selects the full form.
            if (extras.getString("location_distance") == null) {
                id = extras.getString("user_id");
                String display_name = extras.getString("display_name");
                String photoPath = extras.getString("image_path");
                loadDetails(id, display_name, photoPath);
            } else {
                id = extras.getString("user_id");
                String display_name = extras.getString("display_name");
                String age = extras.getString("user_age");
                String gender = extras.getString("user_gender");
                String distance = extras.getString("location_distance");
                String photoPath = extras.getString("image_path");
                loadDetails(id, display_name, age, gender, distance, photoPath);
            }
        } else {
            // Without extras there is no user id to fetch, so the screen closes.
            Log.d(TAG, "get intent is null");
            finish();
        }

        // Palette generation is asynchronous; its callback caches the result and recolors only if
        // that page is still showing, so a late result for another page doesn't overwrite the
        // current colors.
        viewPagerAdapter.setOnImageLoadedInViewPagerListener((position, bitmap) -> {
            if (bitmap == null) return;
            Palette.from(bitmap).generate(palette -> {
                palettes.put(position, palette);
                if (viewPager.getCurrentItem() == position)
                    changeToolbarColor(position);
            });
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Recolors only from a cached palette; if none exists yet, the image-loaded callback
            // above applies it when it arrives.
            @Override public void onPageSelected(int position) {
                if (palettes.get(position) != null)
                    changeToolbarColor(position);
            }

            @Override public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Short form for callers that pass no age or distance; the title shows the name alone until
     * the server response supplies an age.
     */
    private void loadDetails(String id, String display_name, String photoPath) {
        // hide like button and distance
        likeBtn.setVisibility(View.GONE);
        distanceText.setVisibility(View.GONE);

        if (photoPath != null) {
            imagesUrl.add(photoPath);
            viewPagerAdapter.notifyDataSetChanged();
        }

        // age is null here, so the title is just the name.
        updateToolbarTitle(display_name, null);

        loadOtherDetails(id);
    }

    /**
     * Full form: shows the intent's photo, title and distance at once, then fetches the rest.
     * location_distance is a mileage as text and is non-null here because onCreate chose this form
     * on that basis.
     */
    private void loadDetails(String id, String display_name, String age, String gender, String location_distance, String photoPath) {

        Log.d(TAG, "first photo = " + photoPath);

        if (photoPath != null) {
            imagesUrl.add(photoPath);
            viewPagerAdapter.notifyDataSetChanged();
        }

        updateToolbarTitle(display_name, age);

        UserPreference userPreference = UserPreference.getInstance(this);

        // An empty string hides the distance; unparseable text lands in the catch below and hides
        // it too.
        if (location_distance.isEmpty()) {
            distanceText.setVisibility(View.GONE);
        } else {
            try {
                if ("MI".equals(userPreference.getDistanceUnit())) {
                    // Rounded to a whole count for the plural lookup. For example "3.4" becomes 3
                    // mi, and "0.3" becomes 0, which uses the separate zero-distance string.
                    int mileCount = (int) Math.round(Double.parseDouble(location_distance));
                    if (mileCount == 0)
                        distanceText.setText(getString(R.string.distance_mi_zero_away));
                    else
                        distanceText.setText(getResources().getQuantityString(R.plurals.distance_mi_away, mileCount, mileCount));
                } else {
                    // miles to kilometres
                    int kmCount = (int) Math.round(Double.parseDouble(location_distance) * 1.609344);
                    // Example: "3.4" miles is 5.47 km, rounded to 5; anything under about 0.31
                    // miles rounds to 0 km and shows the zero string.
                    if (kmCount == 0)
                        distanceText.setText(getString(R.string.distance_km_zero_away));
                    else
                        distanceText.setText(getResources().getQuantityString(R.plurals.distance_km_away, kmCount, kmCount));
                }
                distanceText.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                distanceText.setVisibility(View.GONE);
            }
        }

        loadOtherDetails(id);
    }

    /**
     * Fetches the full profile with a GET that carries the session's bearer token, queued on the
     * shared Volley queue. The three text sections are hidden first, and each is shown again only
     * if the response has a non-empty value. The progress bar is hidden on every exit: success,
     * parse failure, null response or network error.
     */
    private void loadOtherDetails(String id) {

        progressBar.setVisibility(View.VISIBLE);

        aboutMeLayout.setVisibility(View.GONE);
        workLayout.setVisibility(View.GONE);
        schoolLayout.setVisibility(View.GONE);

        // Read once here and captured by getHeaders below, which builds the headers on each call.
        final String accessToken = Session.getInstance(this).getAccessToken();

        final String url = getString(R.string.base_url) + "/wp-json/api/v2/swipe/getUser/" + id;

        Log.d(TAG, "response uid = " + url);

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    Log.d(TAG, "response = " + response);
                    if (response != null) {
                        try {
                            JSONObject rootObj = new JSONObject(response);
                            // The reads below use getString and getJSONArray, which throw
                            // JSONException when a key is missing. The catch then only hides the
                            // progress bar, leaving in place whatever was set before the failing
                            // key.
                            rootObj = rootObj.getJSONObject("data");

                            String display_name = rootObj.getString("display_name");
                            String user_age = rootObj.getString("user_age");
                            rootObj.getString("user_gender");
                            String aboutMe = rootObj.getString("user_about_me");
                            String work = rootObj.getString("user_work");
                            String school = rootObj.getString("user_school");
                            String voiceTrack = rootObj.getString("sounds");

                            JSONArray jsonArrayPaths = rootObj.getJSONArray("images");
                            int arrayLength = jsonArrayPaths.length();
                            // opt(0) is null for an empty "images" array; the rest is still shown.
                            Log.d(TAG, "the array length is " + arrayLength + " " + jsonArrayPaths.opt(0));


                            // The player is initialized and its layout shown only for a non-empty
                            // sounds value.
                            if (voiceTrack != null && !voiceTrack.isEmpty()) {
                                playbackUtil.initializePlayer(playerControlView, voiceTrack);
                                findViewById(R.id.player_control_view_layout).setVisibility(View.VISIBLE);
                            } else
                                findViewById(R.id.player_control_view_layout).setVisibility(View.GONE);


                            // Replaces the intent-based title with the server's name and age.
                            updateToolbarTitle(display_name, user_age);


                            if (aboutMe == null || aboutMe.isEmpty())
                                aboutMeLayout.setVisibility(View.GONE);
                            else {
                                aboutMeText.setText(aboutMe);
                                aboutMeLayout.setVisibility(View.VISIBLE);
                            }

                            if (work == null || work.isEmpty())
                                workLayout.setVisibility(View.GONE);
                            else {
                                workText.setText(work);
                                workLayout.setVisibility(View.VISIBLE);
                            }

                            if (school == null || school.isEmpty())
                                schoolLayout.setVisibility(View.GONE);
                            else {
                                schoolText.setText(school);
                                schoolLayout.setVisibility(View.VISIBLE);
                            }

                            // Five slots indexed by each image's 1-based number field. Numbers
                            // outside 1 to 5 are dropped, and a repeated number keeps the last
                            // path. Example: numbers 3 and 1 fill slots 2 and 0.
                            String[] photoPath = new String[5];
                            JSONArray jsonArray = rootObj.getJSONArray("images");
                            Log.d(TAG, "the array length is " + jsonArray.length() + " " + jsonArray.opt(0));
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject arrayObj = jsonArray.getJSONObject(i);
                                int num = arrayObj.getInt("number") - 1;
                                String path = arrayObj.getString("path");

                                if (num >= 0 && num < photoPath.length) {
                                    Log.d(TAG, "the image position " + i + " are here  " + num + " dkfjkd " + path);
                                    photoPath[num] = path;
                                }
                            }
                            // the first photo was already added from the intent extras, if it had one
                            for (int i = imagesUrl.isEmpty() ? 0 : 1; i < photoPath.length; i++) {
                                // Empty slots are skipped, so gaps in the numbering close up. With
                                // an intent photo and images numbered 1 and 3, the pager holds
                                // [intent photo, path 3]; without one, it holds [path 1, path 3].
                                if (photoPath[i] != null)
                                    imagesUrl.add(photoPath[i]);
                            }

                            viewPagerAdapter.notifyDataSetChanged();

                            // The dot indicator is attached only when there is more than one page
                            // to move between.
                            if (imagesUrl.size() > 1)
                                indicator.setViewPager(viewPager);
                            progressBar.setVisibility(View.GONE);
                        } catch (Exception e) {
                            progressBar.setVisibility(View.GONE);
                            Log.e(TAG, "the error message is " + e.getMessage());
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Log.d(TAG, "response is null");
                    }
                },
                error -> {
                    // Volley leaves networkResponse null for failures with no HTTP reply, such as
                    // a timeout or no connection, so the body is read only when it exists.
                    if (error != null && error.networkResponse != null)
                        Log.d(TAG, "error = " + new String(error.networkResponse.data));
                    else
                        Log.d(TAG, "error or network response is null ");

                    progressBar.setVisibility(View.GONE);
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Accept", "application/json");
                map.put("Authorization", "Bearer " + accessToken);
                return map;
            }
        };
        MyVolleyRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * No usable age shows the name alone, which may be null. A usable age with no name shows an
     * empty title. Both together give the formatted name_age string.
     */
    private void updateToolbarTitle(String display_name, String age) {
        if (display_name == null || age == null || age.isEmpty()) {
            if (age == null || age.isEmpty())
                collapsingToolbarLayout.setTitle(display_name);
            else
                collapsingToolbarLayout.setTitle("");
        } else {
            collapsingToolbarLayout.setTitle(getString(R.string.name_age, display_name, age));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_profile_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and behaves like Back.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.report_user:
                showReportDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the report dialog: radio reasons where only rb_report_reason6 enables free text, and
     * a Report button that checks for a reason, shows a non-cancelable progress dialog and sends
     * the report through SwipeUser.reportUser for this profile's id.
     */
    private void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_report_user, null);
        final RadioGroup rgReportReason = view.findViewById(R.id.rg_report_reason);
        final EditText etReportReason = view.findViewById(R.id.et_report_reason_other);

        rgReportReason.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_report_reason6)
                    etReportReason.setEnabled(true);
                else {
                    // Leaving the free-text option disables and clears the field, so an earlier
                    // typed reason isn't sent with a different choice.
                    etReportReason.setEnabled(false);
                    etReportReason.setText("");
                }
            }
        });

        builder.setView(view);

        final AlertDialog reportDialog = builder.setTitle(getString(R.string.report_anonymously))
                .setPositiveButton(getString(R.string.report),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {


                                String reportMessage;
                                // Option 6 sends the typed text; any other option sends the chosen
                                // button's label. No option chosen is an empty reason.
                                if (rgReportReason.getCheckedRadioButtonId() == R.id.rb_report_reason6)
                                    reportMessage = etReportReason.getText().toString();
                                else if (rgReportReason.getCheckedRadioButtonId() == -1)
                                    reportMessage = "";
                                else
                                    reportMessage = ((RadioButton) view.findViewById(rgReportReason.getCheckedRadioButtonId())).getText().toString();

                                // Covers both no selection and an empty typed reason; the request
                                // is then not sent.
                                if (reportMessage.isEmpty()) {
                                    Toast.makeText(UserProfileActivity.this, "You must have Report reason.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                Log.d(TAG, "report mesagege = " + reportMessage);

                                // Not cancelable, so it stays until one of the four callbacks
                                // below dismisses it, and each of them does.
                                final ProgressDialog dialog = new ProgressDialog(UserProfileActivity.this);
                                dialog.setMessage(getString(R.string.reporting_user));
                                dialog.setCancelable(false);
                                dialog.show();

                                SwipeUser.reportUser(UserProfileActivity.this, UserProfileActivity.this.id, reportMessage, new RequestResult() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.d(TAG, "response report user = " + response);
                                        dialog.dismiss();
                                        Toast.makeText(UserProfileActivity.this, R.string.reported_user_successfully, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onError(NetworkResponse error) {
                                        dialog.dismiss();
                                        // A non-null error means the server answered with a
                                        // failure; a null one gets the connectivity message
                                        // instead.
                                        if (error != null) {
                                            Log.e(TAG, "error response report user = " + error);
                                            Toast.makeText(UserProfileActivity.this, getString(R.string.something_went_wrong_try_again), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Log.e(TAG, "error response report user is null");
                                            Toast.makeText(UserProfileActivity.this, getString(R.string.please_check_your_internet_connection), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onNullParams() {
                                        dialog.dismiss();
                                        Log.e(TAG, "on null params report user");
                                        Toast.makeText(UserProfileActivity.this, R.string.please_reopen_user_profile_and_report_again, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onCancel() {
                                        dialog.dismiss();
                                        Log.e(TAG, "on cancel report user");
                                    }
                                });
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create();
        reportDialog.setCancelable(true);

        reportDialog.show();
    }

    /**
     * Bound through the generated view binding. The caller receives RESULT_OK with like_user set
     * to true and decides what to do with it.
     */
    @OnClick(R.id.like_btn)
    void finishActivityAndLikeUser() {
        setResult(RESULT_OK, new Intent().putExtra("like_user", true));
        finish();
    }

    /**
     * Prefers the palette's dark vibrant color, then dark muted, then the primary color. A vibrant
     * result that happens to equal the primary color is also passed over for dark muted.
     */
    private void changeToolbarColor(int position) {
        if (palettes.get(position) == null)
            return;

        final int default_color = getResources().getColor(R.color.colorPrimary);
        int toolbar_color = palettes.get(position).getDarkVibrantColor(default_color);
        if (toolbar_color == default_color)
            toolbar_color = palettes.get(position).getDarkMutedColor(default_color);
        collapsingToolbarLayout.setContentScrimColor(toolbar_color);
        collapsingToolbarLayout.setBackgroundColor(toolbar_color);
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(toolbar_color, hsv);

        // darken the status bar colour relative to the toolbar
        float scale = 0.4f;
        // Brightness V is multiplied by 0.6 + 0.4 * V, so darker colors darken more: V 0.5 becomes
        // 0.5 * 0.8 = 0.4, V 1.0 is unchanged and V 0 stays 0.
        hsv[2] *= ((1 - scale) + scale * hsv[2]);

        int titleBar = Color.HSVToColor(hsv);

        getWindow().setStatusBarColor(titleBar);
    }

    @Override
    protected void onDestroy() {
        // Releases the voice player before the activity is torn down.
        playbackUtil.onDestroy();
        super.onDestroy();
    }
}
