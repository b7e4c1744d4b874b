/*
 * Drives a user whose profile is incomplete from the main screen's dialog through every step of
 * CompleteProfileActivity2, then checks what the server and the device stored. The first test
 * walks the whole chain: e-mail and its code, gender and birthday, interest, then a photo through
 * camera, storage permission and crop, and finally the deck on MainActivity. The second test
 * starts the steps screen directly with only the interest step and covers both a stored update and
 * a refused one. Each test starts from setUp, which prepares a new process and marks the tutorial
 * as shown.
 */
package com.lannozo.lovelock.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.fragment.viewpager.SwipeFragment;
import com.lannozo.lovelock.sharedpreference.AppPreference;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.sharedpreference.UserPreference;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Random;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A profile the server reports incomplete (the 404 of the profile check): the dialog over the
 * main screen, and completing it step by step in CompleteProfileActivity2.
 */
@RunWith(RobolectricTestRunner.class)
public class CompleteProfileTest {

    private Application app;

    @Before
    public void setUp() {
        AppHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Marks the tutorial as already shown, keeping it out of the screens the tests drive.
        AppPreference.getInstance(app).setTutorialShown(true);
        // Location is granted up front, while camera and storage are granted mid-test through
        // AppHost.allow so the order of those requests can be checked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void facebookUserCompletesTheProfileAndReachesTheDeck() throws Exception {
        Random random = new Random();
        // nextDouble lies in [0, 1), so the latitude falls in [-50, 50) and the longitude in
        // [-170, 170), away from the poles and the date line.
        double latitude = -50 + random.nextDouble() * 100;
        double longitude = -170 + random.nextDouble() * 340;
        AppHost.signUp("Ana", "F", latitude, longitude, null);
        String token = new JSONObject(AppHost.http("POST", "/accessToken", null, "grant_type", "facebook_login",
                "fb_token", "fb-" + UUID.randomUUID()).body).getString("access_token");
        AppHost.http("POST", "/locations/me", token, "latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude));
        // The token is saved to the session before launch, so the app starts logged in and reaches
        // the profile check.
        Session.getInstance(app).setAccessToken(token);
        Session.getInstance(app).save();

        Activity main = AppHost.launchApp();
        // While the dialog is up, the main screen's container holds no fragment.
        assertNull("the chain stops at the profile check", main.getFragmentManager().findFragmentById(R.id.coordinate_layout));
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.please_complete_your_profile)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_complete_profile).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CompleteProfileActivity2.class.getName(), started.getComponent().getClassName());
        // A second started activity would mean the button opened the steps screen twice.
        assertNull("the screen is opened once", shadowOf(app).getNextStartedActivity());
        Activity steps = AppHost.start(started);

        String email = "ana-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        ((EditText) steps.findViewById(R.id.email_field)).setText(" " + email + " ");
        steps.findViewById(R.id.nextBtn).performClick();
        AppHost.settle();
        assertTrue(AppHost.texts(steps).contains(steps.getString(R.string.please_enter_verification_code_sent_to_email, email)));
        // after two wrong codes in a row the countdown still goes down by one a second
        for (String wrong : new String[]{"000000", "111111"}) {
            ((EditText) steps.findViewById(R.id.verification_code_input)).setText(wrong);
            steps.findViewById(R.id.verify_btn).performClick();
            AppHost.settle();
        }
        // Idling exactly one second after the two failed codes must show 58 on the try-again text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(steps.getString(R.string.didn_t_receive_the_code_try_again_counter, 58),
                ((TextView) steps.findViewById(R.id.try_again)).getText().toString());
        ((EditText) steps.findViewById(R.id.verification_code_input)).setText(AppHost.latestCode(email));
        steps.findViewById(R.id.verify_btn).performClick();
        AppHost.settle();

        steps.findViewById(R.id.male).performClick();
        AppHost.settle();
        steps.findViewById(R.id.dob_field).performClick();
        AppHost.settle();
        DatePickerDialog picker = (DatePickerDialog) steps.getFragmentManager().findFragmentByTag("DatePicker");
        // The picker's month is zero-based: 2 stands for March, which the server later reports as
        // "2000-3-7", with no zero padding.
        picker.onDayOfMonthSelected(2000, 2, 7);
        picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
        AppHost.settle();
        steps.findViewById(R.id.create_account).performClick();
        AppHost.settle();

        steps.findViewById(R.id.friendship).performClick();
        AppHost.settle();

        steps.findViewById(R.id.upload_photo_btn).performClick();
        AppHost.settle();
        // the camera is asked for first; allowing it opens the picker
        AppHost.allow(steps, Manifest.permission.CAMERA);
        // Answers the request the picker screen was started with, handing back the gallery picture
        // from picture().
        shadowOf(steps).receiveResult(shadowOf(steps).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picture()));
        AppHost.settle();
        // the picture opens only with the storage permission: it is asked for before the crop
        assertEquals(steps, AppHost.follow(steps));
        AppHost.allow(steps, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity crop = AppHost.follow(steps);
        assertEquals(ImageCropActivity.class, crop.getClass());
        crop.findViewById(R.id.done_btn).performClick();
        AppHost.settle();
        // The crop screen's result is passed back by hand, because Robolectric does not route
        // results between activities.
        shadowOf(steps).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        AppHost.settle();
        // A second tap on the same button, now that a cropped picture is set, is what finishes the
        // steps.
        steps.findViewById(R.id.upload_photo_btn).performClick();
        AppHost.settle();

        Activity screen = AppHost.follow(steps);
        assertTrue("the steps close", steps.isFinishing());
        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(screen.getFragmentManager().findFragmentById(R.id.coordinate_layout) instanceof SwipeFragment);
        assertTrue(AppHost.texts(screen).toString(), AppHost.texts(screen).toString().contains("Ana"));
        // A 200 here, against the 404 that marks an incomplete profile, shows the server now
        // counts the profile as complete.
        assertEquals(200, AppHost.http("GET", "/users/check", token).status);
        JSONObject details = new JSONObject(AppHost.http("GET", "/users/details", token).body).getJSONObject("data");
        assertEquals(email, details.getString("email"));
        assertEquals("M", details.getString("gender"));
        assertEquals("2000-3-7", details.getString("age"));
        assertEquals("FRIENDSHIP", new JSONObject(AppHost.http("GET", "/settings/me", token).body)
                .getJSONObject("data").getString("interested_in"));
    }

    /**
     * Only the interest is missing: the saved birthday and gender stay. An update the server
     * refuses is reported, and the main screen, which checks the profile again, opens.
     */
    @Test
    public void onlyTheMissingStepIsStoredAndARefusedUpdateGoesBack() {
        AppHost.keepSession(AppHost.signUp("Bo", "M", 27.7, 85.3, null));
        UserDetails.getInstance(app).setGender("M");
        UserDetails.getInstance(app).setDob("2000-3-7");
        // The "activity_json" extra lists the steps to show; "[\"setting\"]" leaves only the
        // interest step, and the same intent is reused for the refused case below.
        Intent interestOnly = new Intent(app, CompleteProfileActivity2.class).putExtra("activity_json", "[\"setting\"]");
        AppHost.start(interestOnly).findViewById(R.id.friendship).performClick();
        AppHost.settle();
        // All three values are joined into one string, so a single failure message shows gender,
        // birthday and interest together.
        assertEquals("M 2000-3-7 FRIENDSHIP", UserDetails.getInstance(app).getGender() + " "
                + UserDetails.getInstance(app).getDob() + " " + UserPreference.getInstance(app).getInterestedIn());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Replacing the token makes the server refuse the next interest update.
        Session.getInstance(app).setAccessToken("no-longer-valid");
        Activity steps = AppHost.start(interestOnly);
        steps.findViewById(R.id.relationship).performClick();
        AppHost.settle();
        assertEquals(app.getString(R.string.there_was_problem_connecting_to_server_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(steps.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A picture the gallery hands back, one that needs the storage permission.
     */
    private Uri picture() throws Exception {
        // A 120 by 120 solid magenta bitmap is enough for the crop screen to open.
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        File file = new File(app.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect; try-with-resources
            // closes the stream before the file is handed on.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return AppHost.galleryItem(file);
    }
}
