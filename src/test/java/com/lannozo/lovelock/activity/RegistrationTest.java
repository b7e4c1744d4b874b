package com.lannozo.lovelock.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.sharedpreference.UserPreference;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up by e-mail from the intro's "Create account": the e-mail code, gender, interest, details
 * with the birthday, the photo through the crop screen, and the account it makes.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private Activity registration;
    private String email;

    @Before
    public void setUp() {
        AppHost.newProcess();
        Activity landing = AppHost.follow(AppHost.launchApp());
        landing.findViewById(R.id.create_account_btn).performClick();
        registration = AppHost.follow(landing);
        email = "new-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        setText(registration, R.id.email_field, " " + email + " ");
        registration.findViewById(R.id.nextBtn).performClick();
        AppHost.settle();
    }

    /**
     * J12: the six-digit code e-mailed verifies the address, which is kept, and the sign-up goes
     * on to the gender.
     */
    @Test
    public void emailIsVerifiedWithTheCodeFromTheOutbox() {
        assertTrue(texts().contains(registration.getString(R.string.please_enter_verification_code_sent_to_email, email)));

        verify(AppHost.latestCode(email));

        assertTrue(texts().contains(registration.getString(R.string.man)));
        assertEquals(email, UserDetails.getInstance(registration).getEmail());
    }

    /**
     * J12: "try again" sends a new code, then stays off for a minute while it counts down; the
     * new code verifies.
     */
    @Test
    public void resendSendsANewCodeAndCountsDown() throws Exception {
        TextView tryAgain = registration.findViewById(R.id.try_again);

        tryAgain.performClick();
        AppHost.settle();

        assertEquals(2, new JSONArray(AppHost.http("GET", AppHost.BASE + "/outbox?to=" + email, null).body).length());
        assertFalse(tryAgain.isEnabled());
        assertEquals(registration.getString(R.string.didn_t_receive_the_code_try_again_counter, 59), tryAgain.getText().toString());
        for (int second = 0; second < 59; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(tryAgain.isEnabled());
        assertEquals(registration.getString(R.string.didn_t_receive_the_code_try_again), tryAgain.getText().toString());

        verify(AppHost.latestCode(email));
        assertTrue(texts().contains(registration.getString(R.string.man)));
    }

    /**
     * J12: a code that is not the one e-mailed is refused, and the sign-up stays on the code.
     */
    @Test
    public void wrongCodeIsRefused() {
        String code = AppHost.latestCode(email);

        verify(code.equals("000000") ? "111111" : "000000");

        assertEquals(registration.getString(R.string.wrong_verification_code), ShadowToast.getTextOfLatestToast());
        assertTrue(registration.findViewById(R.id.verify_btn).isShown());
        assertNull(UserDetails.getInstance(registration).getEmail());
    }

    /**
     * J13: gender, interest, names, password and the birthday from the picker go on to the photo
     * screen.
     */
    @Test
    public void basicsGoOnToThePhotoScreen() {
        verify(AppHost.latestCode(email));

        Activity photo = basics(R.id.male, R.id.relationship, 2000, 2, 7);

        assertEquals(FinalRegistrationActivity.class, photo.getClass());
        Intent extras = photo.getIntent();
        assertEquals("M", extras.getStringExtra("gender"));
        assertEquals("RELATIONSHIP", extras.getStringExtra("interested_in"));
        assertEquals("2000-3-7", extras.getStringExtra("dob"));
        assertEquals(email, extras.getStringExtra("email"));
        assertTrue(texts().contains("March 7, 2000"));
    }

    /**
     * J13: the picker offers no birthday under 18 years and a day ago; one handed on anyway is
     * refused as too young, and the details stop at the missing birthday.
     */
    @Test
    public void tooYoungBirthdayIsRefused() {
        verify(AppHost.latestCode(email));
        registration.findViewById(R.id.female).performClick();
        AppHost.settle();
        registration.findViewById(R.id.friendship).performClick();
        AppHost.settle();
        fillDetails();
        DatePickerDialog picker = openPicker();
        LocalDate young = LocalDate.now().minusYears(18);

        assertTrue(picker.isOutOfRange(young.getYear(), young.getMonthValue() - 1, young.getDayOfMonth()));
        picker.getOnDateSetListener().onDateSet(picker, young.getYear(), young.getMonthValue() - 1, young.getDayOfMonth());
        assertEquals(registration.getString(R.string.sorry_you_are_too_young_to_use_app), ShadowToast.getTextOfLatestToast());
        picker.dismiss();
        registration.findViewById(R.id.create_account).performClick();

        assertEquals(registration.getString(R.string.please_enter_your_birthday),
                ((TextInputLayout) registration.findViewById(R.id.dob_field_layout)).getError().toString());
        assertNull(shadowOf(registration).getNextStartedActivity());
    }

    /**
     * J14: the cropped photo, then "Register", makes the account with the details, interest and
     * photo, and logs in to it.
     */
    @Test
    public void photoAndRegisterMakeTheAccountAndLogIn() throws Exception {
        verify(AppHost.latestCode(email));
        Activity photo = basics(R.id.female, R.id.casual_meetups, 2001, 10, 30);
        Activity crop = pickPhoto(photo, image(120, 80));
        crop.findViewById(R.id.done_btn).performClick();
        AppHost.settle();
        returnResult(photo, crop);
        assertEquals(photo.getString(R.string.register), ((TextView) photo.findViewById(R.id.upload_photo_btn)).getText().toString());

        photo.findViewById(R.id.upload_photo_btn).performClick();
        AppHost.settle();

        assertEquals(MainActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
        String token = Session.getInstance(photo).getAccessToken();
        JSONObject details = new JSONObject(AppHost.http("GET", "/users/details", token).body).getJSONObject("data");
        assertEquals("Eve Stone eve F 2001-11-30", details.getString("first_name") + " " + details.getString("last_name")
                + " " + details.getString("username") + " " + details.getString("gender") + " " + details.getString("age"));
        assertEquals("CASUAL_MEETUP", new JSONObject(AppHost.http("GET", "/settings/me", token).body).getJSONObject("data").getString("interested_in"));
        assertEquals("CASUAL_MEETUP", UserPreference.getInstance(photo).getInterestedIn());
        assertEquals(200, AppHost.http("GET", "/users/check", token).status);
    }

    /**
     * J15: the crop screen, after a turn, cuts a square of the picked photo, which the photo
     * screen then shows.
     */
    @Test
    public void cropHandsASquareOfThePhotoToThePhotoScreen() {
        verify(AppHost.latestCode(email));
        Activity photo = basics(R.id.female, R.id.friendship, 1999, 0, 1);
        Activity crop = pickPhoto(photo, image(120, 80));

        crop.findViewById(R.id.rotate_btn).performClick();
        crop.findViewById(R.id.done_btn).performClick();
        AppHost.settle();
        returnResult(photo, crop);

        Bitmap cropped = FinalRegistrationActivity.bitmap;
        assertEquals(80, cropped.getWidth());
        assertEquals(80, cropped.getHeight());
        assertEquals(cropped, ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.profile_photo)).getDrawable()).getBitmap());
    }

    /**
     * J15: a picked photo that needs the storage permission is cropped once that is allowed.
     */
    @Test
    public void photoNeedingTheStoragePermissionIsCroppedOnceAllowed() {
        verify(AppHost.latestCode(email));
        Activity photo = basics(R.id.female, R.id.friendship, 1999, 0, 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        photo.findViewById(R.id.upload_photo_btn).performClick();
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(AppHost.galleryItem(image(120, 80))));
        assertEquals(photo, AppHost.follow(photo));

        AppHost.allow(photo, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity crop = AppHost.follow(photo);
        AppHost.waitFor(() -> ((CropImageView) crop.findViewById(R.id.crop_image_view)).getCroppedImage() != null, 5000);
        crop.findViewById(R.id.done_btn).performClick();
        AppHost.settle();
        returnResult(photo, crop);
        assertEquals(photo.getString(R.string.register), ((TextView) photo.findViewById(R.id.upload_photo_btn)).getText().toString());
    }

    /**
     * J15: a picked photo that cannot be read closes the crop screen with a message, and the
     * photo screen still asks for a photo.
     */
    @Test
    public void unreadablePhotoIsReported() {
        verify(AppHost.latestCode(email));
        Activity photo = basics(R.id.male, R.id.friendship, 1990, 5, 15);
        Activity crop = pickPhoto(photo, new File(photo.getCacheDir(), "gone.png"));
        returnResult(photo, crop);

        assertEquals(crop.getString(R.string.failed_to_load_image_try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertEquals(photo.getString(R.string.upload_photo), ((TextView) photo.findViewById(R.id.upload_photo_btn)).getText().toString());
    }

    private void verify(String code) {
        setText(registration, R.id.verification_code_input, code);
        registration.findViewById(R.id.verify_btn).performClick();
        AppHost.settle();
    }

    /**
     * From the gender to the photo screen, with the birthday picked in the picker (month from 0).
     */
    private Activity basics(int gender, int interest, int year, int month, int day) {
        registration.findViewById(gender).performClick();
        AppHost.settle();
        registration.findViewById(interest).performClick();
        AppHost.settle();
        fillDetails();
        DatePickerDialog picker = openPicker();
        picker.onYearSelected(year);
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        AppHost.settle();
        registration.findViewById(R.id.create_account).performClick();
        return AppHost.follow(registration);
    }

    private void fillDetails() {
        setText(registration, R.id.name_field, "Eve");
        setText(registration, R.id.last_name_field, "Stone");
        setText(registration, R.id.userName_field, "eve");
        setText(registration, R.id.password_field, "Secret123");
    }

    private DatePickerDialog openPicker() {
        registration.findViewById(R.id.dob_field).performClick();
        AppHost.settle();
        return (DatePickerDialog) registration.getFragmentManager().findFragmentByTag("DatePicker");
    }

    /**
     * On the photo screen: the button opens the picker (the camera and storage allowed before),
     * the file is picked, and the crop screen opens on it.
     */
    private static Activity pickPhoto(Activity photo, File file) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        photo.findViewById(R.id.upload_photo_btn).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        shadowOf(photo).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Activity crop = AppHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(ImageCropActivity.class, crop.getClass());
        CropImageView view = crop.findViewById(R.id.crop_image_view);
        AppHost.waitFor(() -> crop.isFinishing() || view.getCroppedImage() != null, 5000);
        return crop;
    }

    /**
     * A PNG of one colour.
     */
    private static File image(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, 0xE91E63);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    private List<String> texts() {
        return AppHost.texts(registration);
    }

    private static void setText(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Hands the result of a finished screen to the one that started it for a result, as the host
     * does.
     */
    private static void returnResult(Activity caller, Activity finished) {
        AppHost.waitFor(finished::isFinishing, 5000);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppHost.settle();
    }
}
