/*
 * Robolectric tests that start three profile screens by explicit intents and check what they show,
 * what they hand back and what the server then holds, through AppHost. Each test begins from
 * AppHost.newProcess. The photo tests sign a user up, keep the session and grant the camera
 * permission. They record the user's first image path from /images/user before driving the picker
 * and crop screen, so a changed path proves the upload. cropAPickedImage runs the pick, crop, done
 * and close steps in that order, and photo() reads the path the tests compare.
 */
package com.lannozo.lovelock.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.fragment.completeProfile.FinalCompleteActivity;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screens that the code holds but nothing opens (J53 ChangeNameActivity, J54 FullProfileActivity,
 * FinalCompleteActivity), started directly as a caller would start them.
 */
@RunWith(RobolectricTestRunner.class)
public class OrphanProfileScreensTest {

    /**
     * Robolectric's application, shared by every test in the class; it builds the intents, holds
     * the UserDetails preferences and receives the permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, so no test starts from screens or sessions left by another.
        AppHost.newProcess();
    }

    @Test
    public void changeNameRefusesAnEmptyNameAndReturnsTheNewOne() {
        // The "name" extra pre-fills the field, which the first assertion checks before any
        // editing.
        Activity screen = AppHost.start(new Intent(app, ChangeNameActivity.class).putExtra("name", "Ann"));
        EditText field = screen.findViewById(R.id.name_field);
        assertEquals("Ann", field.getText().toString());

        // Only spaces: the screen treats a blank name as empty, so it trims before checking. The
        // error appears on the TextInputLayout, not the EditText, and the screen stays open.
        field.setText("   ");
        screen.findViewById(R.id.change_name_btn).performClick();
        AppHost.settle();
        assertEquals(screen.getString(R.string.please_enter_your_name),
                ((TextInputLayout) screen.findViewById(R.id.name_field_layout)).getError().toString());
        assertFalse(screen.isFinishing());

        // The surrounding spaces are trimmed before the name is returned, and the keyboard's Done
        // action submits the same way the button does, so " Annabel " comes back as "Annabel".
        field.setText(" Annabel ");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Annabel", shadowOf(screen).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void fullProfileShowsTheGenderPlaceholderAndUploadsTheMainPhoto() throws Exception {
        AppHost.User me = AppHost.signUp("Ed", "M", 27.7, 85.3, null);
        AppHost.keepSession(me);
        // With gender "M" stored, the screen picks the male placeholder drawable as the photo to
        // load.
        UserDetails.getInstance(app).setGender("M");
        // Granting the camera permission in advance lets the edit-photo tap go straight on to the
        // picker.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The path before the upload; the final assertion needs it to show that a new photo
        // replaced the first image.
        String before = photo(me);
        Activity screen = AppHost.start(new Intent(app, FullProfileActivity.class));
        // The image view's tag holds a load request whose private "model" field is read by
        // reflection; the test expects it to be the placeholder's resource id.
        Object placeholder = ReflectionHelpers.getField(screen.findViewById(R.id.profile_image).getTag(), "model");
        assertEquals(R.drawable.male_placeholder, (int) (Integer) placeholder);

        screen.findViewById(R.id.edit_photo_btn).performClick();
        cropAPickedImage(screen);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNotEquals(before, photo(me));
    }

    @Test
    public void finalCompleteShowsItsProgressWhenRegisterIsTapped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Started without a user session; only the gender extra is given.
        Activity screen = AppHost.start(new Intent(app, FinalCompleteActivity.class).putExtra("gender", "F"));
        screen.findViewById(R.id.upload_photo_btn).performClick();
        cropAPickedImage(screen);

        // After a photo is cropped, the same button now submits. No settle follows the tap, so the
        // check sees the progress view before queued work runs.
        screen.findViewById(R.id.upload_photo_btn).performClick();
        assertTrue(screen.findViewById(R.id.registration_progress).isShown());
    }

    @Test
    public void fullProfileAsksToReadThePickedImageAndUploadsACropHandedBackByUri() throws Exception {
        AppHost.User me = AppHost.signUp("Ed", "M", 27.7, 85.3, null);
        AppHost.keepSession(me);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        String before = photo(me);
        Activity screen = AppHost.start(new Intent(app, FullProfileActivity.class));
        screen.findViewById(R.id.edit_photo_btn).performClick();
        // The helper returns the crop intent the screen started; its "image_uri" extra is reused
        // below as the crop's output.
        Intent crop = MyProfileTest.pickImageAskingToRead(screen);

        // a crop screen that writes its output to a file hands back that file's URI
        FullProfileActivity.bitmap = null;
        // The result carries only the URI, and the static bitmap was cleared, so the screen has to
        // read the cropped image from that URI.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image_uri", (Uri) crop.getParcelableExtra("image_uri")));
        AppHost.settle();
        // The progress view is hidden again once the upload has finished.
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNotEquals(before, photo(me));
    }

    /**
     * The picker answered with an image, which the crop screen crops and hands back.
     */
    private static void cropAPickedImage(Activity screen) throws Exception {
        MyProfileTest.pickImage(screen);
        Activity crop = AppHost.follow(screen);
        // The crop view loads its image asynchronously, so this polls for up to 10000 ms until a
        // cropped image exists before pressing done.
        assertTrue(AppHost.waitFor(() -> ((CropImageView) crop.findViewById(R.id.crop_image_view)).getCroppedImage() != null, 10000));
        crop.findViewById(R.id.done_btn).performClick();
        // Settling before the close lets the done click's work finish first.
        AppHost.settle();
        AppHost.close(crop);
    }

    private static String photo(AppHost.User user) throws Exception {
        // Reads the path of the first entry in "data"; an empty array throws a JSONException and
        // fails the test.
        return new JSONObject(AppHost.http("GET", "/images/user", user.token).body).getJSONArray("data")
                .getJSONObject(0).getString("path");
    }
}
