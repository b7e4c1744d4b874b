/*
 * Covers the own profile page and the edit screen it opens. setUp signs up a fresh user "Ann" (F,
 * at 27.7, 85.3) for each test. launchOnProfile keeps her session, launches the app, moves the
 * pager to the profile page and waits until the page is ready. Tests then act on the page or on
 * the editor from openEditor. Results are checked on screen, in UserDetails and on the server
 * through details() or slots(). The static non-private helpers can also be called from other test
 * classes in this package.
 */
package com.lannozo.lovelock.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.fragment.viewpager.MyProfileFragment;
import com.lannozo.lovelock.sharedpreference.AppPreference;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Year;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The own profile (J44-J47): the profile page as MainActivity shows it after a log-in, and the
 * edit screen it opens: text, gender, birthday and photos, checked against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    /**
     * Replaced by a new sign-up before each test, so no test sees another's edits.
     */
    private AppHost.User me;

    @Before
    public void setUp() {
        AppHost.newProcess();
        me = AppHost.signUp("Ann", "F", 27.7, 85.3, null);
    }

    /**
     * Keeps the token as LoginActivity does, launches the app (the user allowed location, camera
     * and microphone before) and shows the profile page once its photo is in.
     */
    static Activity launchOnProfile(AppHost.User user) {
        Application app = RuntimeEnvironment.getApplication();
        // Location, camera and microphone are granted before launch, so no runtime permission
        // request comes up during start-up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppHost.keepSession(user);
        AppPreference.getInstance(app).setTutorialShown(true);
        Activity main = AppHost.follow(AppHost.launchApp());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        AppHost.settle();
        // The lambda looks the page up again on each poll, waiting up to 20000 ms; the returned
        // main activity is reused to reach the page later.
        assertTrue(AppHost.waitFor(() -> profilePage(main).findViewById(R.id.edit_profile).isEnabled(), 20000));
        return main;
    }

    /**
     * The profile page's view (other pages hold views with the same ids).
     */
    static View profilePage(Activity main) {
        // Takes the first MyProfileFragment among the support fragments. If none is attached, an
        // AssertionError makes the test fail clearly, rather than a null pointer later.
        for (Fragment page : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (page instanceof MyProfileFragment) return page.getView();
        }
        throw new AssertionError("no profile page");
    }

    /**
     * The profile page's edit button, followed to the edit screen.
     */
    static MyProfileActivity openEditor(Activity main) {
        profilePage(main).findViewById(R.id.edit_profile).performClick();
        // Casting the followed activity fails with ClassCastException if the button opened any
        // other screen.
        return (MyProfileActivity) AppHost.follow(main);
    }

    static JSONObject details(AppHost.User user) throws Exception {
        // Returns the data object of /users/details for the user's token, the server's view of the
        // saved profile.
        return new JSONObject(AppHost.http("GET", "/users/details", user.token).body).getJSONObject("data");
    }

    private static String text(Activity activity, int id) {
        // Looks the id up in the whole window, unlike the overload below, which stays inside one
        // view.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void profilePageShowsTheUserAndOpensEditSettingsAndPlans() {
        // born on this day of a leap year, so that a count by day of year would be a day off
        Calendar today = Calendar.getInstance();
        // Start 22 years back and step down to the nearest leap year; the birthday is today's
        // month and day of that year. If that year is 3 years earlier, the expected age is 25.
        // Calendar.MONTH counts from zero, hence the +1, and the date is sent unpadded.
        int year = today.get(Calendar.YEAR) - 22;
        while (!Year.isLeap(year)) year--;
        AppHost.http("POST", "/users/me", me.token, "age",
                year + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH));
        Activity main = launchOnProfile(me);
        Application app = RuntimeEnvironment.getApplication();
        View page = profilePage(main);

        assertEquals("Ann, " + (today.get(Calendar.YEAR) - year), text(page, R.id.name_age_field));
        // No work has been set for this user, so the work line is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.workField).getVisibility());
        Object photoRequest = page.findViewById(R.id.profile_photo).getTag();
        // The photo view's tag is read by reflection; its error image must be the female
        // placeholder, matching the "F" given at sign-up.
        assertEquals(R.drawable.female_placeholder, (int) ReflectionHelpers.getField(photoRequest, "errorResourceId"));
        assertTrue(page.findViewById(R.id.settings).isEnabled());

        page.findViewById(R.id.settings).performClick();
        // getNextStartedActivity takes the intent off the queue, so each click is checked against
        // its own started activity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        AppHost.settle();
        page.findViewById(R.id.btn_my_lovelock_plus).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        AppHost.settle();
        assertEquals("Ann", text(openEditor(main), R.id.name_text));
    }

    @Test
    public void editedTextIsSyncedOnLeavingAndShownOnTheProfilePage() throws Exception {
        Activity main = launchOnProfile(me);
        MyProfileActivity editor = openEditor(main);

        ((EditText) editor.findViewById(R.id.name_text)).setText("Annie");
        ((EditText) editor.findViewById(R.id.about_me_text)).setText("I like maps.");
        ((EditText) editor.findViewById(R.id.work_text)).setText("Acme");
        ((EditText) editor.findViewById(R.id.school_text)).setText("Tribhuvan");
        AppHost.settle();
        // Leaving the editor with back is what syncs the edits; the server and the profile page
        // are checked only after it closes.
        editor.onBackPressed();
        AppHost.close(editor);

        JSONObject details = details(me);
        assertEquals("Annie", details.getString("display_name"));
        assertEquals("I like maps.", details.getString("about_me"));
        assertEquals("Acme", details.getString("work"));
        assertEquals("Tribhuvan", details.getString("school"));
        View page = profilePage(main);
        // The birthday is untouched here, so the age stored in UserDetails is the expected one.
        assertEquals("Annie, " + UserDetails.getInstance(main).getAge(), text(page, R.id.name_age_field));
        assertEquals("Acme", text(page, R.id.workField));
        assertEquals("Tribhuvan", text(page, R.id.educationField));
    }

    @Test
    public void pullToRefreshShowsWhatAnotherDeviceSaved() throws Exception {
        Activity main = launchOnProfile(me);
        MyProfileActivity editor = openEditor(main);
        // The change is made straight on the server with a put, so only a refresh can bring it
        // into the editor.
        AppHost.http("POST", "/users/" + me.id, me.token, "_method", "put", "display_name", "Anna", "about_me", "From the web");

        // The refresh listener is taken from SwipeRefreshLayout's field by reflection and called
        // directly, which stands for the pull gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(editor.findViewById(R.id.swipe_refresh_layout), "mListener");
        pull.onRefresh();
        AppHost.settle();

        assertEquals("Anna", text(editor, R.id.name_text));
        assertEquals("From the web", text(editor, R.id.about_me_text));
        // The refresh must update the locally kept details as well as the fields.
        assertEquals("Anna", UserDetails.getInstance(editor).getName());
    }

    @Test
    public void genderAndBirthdayAreSavedAndSynced() throws Exception {
        Activity main = launchOnProfile(me);
        MyProfileActivity editor = openEditor(main);

        editor.findViewById(R.id.male_cb).performClick();
        editor.findViewById(R.id.dob_layout).performClick();
        AppHost.settle();
        // The picker is found by its "DatePicker" tag in the platform fragment manager.
        DatePickerDialog picker = (DatePickerDialog) editor.getFragmentManager().findFragmentByTag("DatePicker");
        // Calendar.MARCH is zero-based (2). The screen then shows "March 5, 1990" while the server
        // gets "1990-3-5", with the month as 3 and no padding.
        picker.onDayOfMonthSelected(1990, Calendar.MARCH, 5);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        AppHost.settle();
        assertEquals("March 5, 1990", text(editor, R.id.dob_text));
        editor.onBackPressed();
        AppHost.close(editor);

        JSONObject details = details(me);
        assertEquals("M", details.getString("gender"));
        assertEquals("1990-3-5", details.getString("age"));
        assertEquals("Ann, " + UserDetails.getInstance(main).getAge(), text(profilePage(main), R.id.name_age_field));
    }

    @Test
    public void birthdayPickerStopsAtEighteenAndRefusesYoungerDates() throws Exception {
        MyProfileActivity editor = openEditor(launchOnProfile(me));
        String dob = UserDetails.getInstance(editor).getDob();

        editor.findViewById(R.id.dob_text).performClick();
        AppHost.settle();
        DatePickerDialog picker = (DatePickerDialog) editor.getFragmentManager().findFragmentByTag("DatePicker");
        Calendar latest = Calendar.getInstance();
        // The expected latest date is today minus 18 years minus one day; only its year and day of
        // year are compared with the picker's maximum.
        latest.add(Calendar.YEAR, -18);
        latest.add(Calendar.DAY_OF_MONTH, -1);
        Calendar max = picker.getMaxDate();
        assertEquals(latest.get(Calendar.YEAR), max.get(Calendar.YEAR));
        assertEquals(latest.get(Calendar.DAY_OF_YEAR), max.get(Calendar.DAY_OF_YEAR));

        Calendar young = Calendar.getInstance();
        young.add(Calendar.YEAR, -17);
        // A date 17 years back is given to the listener directly, past the picker's maximum. It
        // must be refused with a toast, and the stored birthday kept.
        picker.getOnDateSetListener().onDateSet(picker, young.get(Calendar.YEAR), young.get(Calendar.MONTH), young.get(Calendar.DAY_OF_MONTH));
        assertEquals(editor.getString(R.string.sorry_you_are_too_young_to_use_app), ShadowToast.getTextOfLatestToast());
        assertEquals(dob, UserDetails.getInstance(editor).getDob());
    }

    @Test
    public void photoIsAddedThroughTheCropScreenAndDeletedButNeverTheFirst() throws Exception {
        MyProfileActivity editor = openEditor(launchOnProfile(me));
        ViewPager pager = editor.findViewById(R.id.view_pager);

        // Page 1 is the empty slot holding the add button; page 0 holds the first photo.
        pager.setCurrentItem(1);
        AppHost.settle();
        findAddPhotoButton(pager).performClick();
        pickImage(editor);
        Activity crop = AppHost.follow(editor);
        // Done is clicked only once the crop view can produce a cropped image, waiting up to 10
        // seconds.
        assertTrue(AppHost.waitFor(() -> ((com.theartofdev.edmodo.cropper.CropImageView) crop.findViewById(R.id.crop_image_view)).getCroppedImage() != null, 10000));
        crop.findViewById(R.id.done_btn).performClick();
        AppHost.settle();
        AppHost.close(crop);
        // The server then lists photo numbers 1 and 2.
        assertEquals("[1, 2]", slots(me));

        openPhotoMenu(editor);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.delete_photo).isVisible());
        // The delete item is clicked through the menu's listener, and the confirmation dialog's
        // positive button removes the photo, leaving only number 1.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete_photo));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("[1]", slots(me));

        pager.setCurrentItem(0);
        openPhotoMenu(editor);
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // On the first photo, delete is hidden while change stays available.
        assertFalse(menu.getMenu().findItem(R.id.delete_photo).isVisible());
        assertTrue(menu.getMenu().findItem(R.id.change_photo).isVisible());
    }

    /**
     * Answers the image chooser that the app started with a picture in the app's cache, as the
     * gallery would.
     */
    static void pickImage(Activity activity) throws Exception {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The queued intent must be the chooser; taking it also removes it from the queue.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File file = new File(activity.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        // An 80×60 bitmap filled with one colour is written as PNG into the cache; its file URI
        // comes back as an OK result.
        bitmap.eraseColor(0xFF3F51B5);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppHost.settle();
    }

    @Test
    public void photoThatNeedsTheReadPermissionIsCroppedOnceAllowed() throws Exception {
        MyProfileActivity editor = openEditor(launchOnProfile(me));
        ViewPager pager = editor.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        AppHost.settle();
        findAddPhotoButton(pager).performClick();
        assertEquals(ImageCropActivity.class.getName(), pickImageAskingToRead(editor).getComponent().getClassName());
    }

    /**
     * Answers the image chooser with a gallery picture that only READ_EXTERNAL_STORAGE lets the app
     * read, allows that permission when the app asks for it, and returns the crop screen's intent.
     */
    static Intent pickImageAskingToRead(Activity activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(activity.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = AppHost.galleryItem(file);
        // The picked item comes from AppHost.galleryItem. It is returned as the result of the next
        // started activity, expected to be the app's chooser.
        shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        AppHost.settle();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // Each getNextStartedActivity call removes an intent, so null here means nothing else was
        // started after the permission request.
        assertNull("no crop screen before the grant", shadowOf(app).getNextStartedActivity());
        AppHost.allow(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent crop = shadowOf(app).getNextStartedActivity();
        // After the grant, the next started intent must carry the picked URI as image_uri.
        assertEquals(picked, crop.getParcelableExtra("image_uri"));
        return crop;
    }

    private static View findAddPhotoButton(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pager children need not be in page order, so each child's position is read from its
            // LayoutParams by reflection and matched against the current item.
            ViewPager.LayoutParams params = (ViewPager.LayoutParams) page.getLayoutParams();
            int position = ReflectionHelpers.getField(params, "position");
            if (position == pager.getCurrentItem()) return page.findViewById(R.id.add_photo);
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    /**
     * The Photos button over the pager (its onClick is openPhotoMenu).
     */
    private static void openPhotoMenu(Activity editor) {
        ViewGroup frame = editor.findViewById(R.id.frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            // Every Button directly under the frame is clicked, then the results are settled once.
            if (frame.getChildAt(i) instanceof Button) frame.getChildAt(i).performClick();
        }
        AppHost.settle();
    }

    private static String slots(AppHost.User user) throws Exception {
        // Builds e.g. "[1, 2]" from the number fields in the server's order; an empty list gives
        // "[]".
        JSONArray images = new JSONObject(AppHost.http("GET", "/images/user", user.token).body).getJSONArray("data");
        StringBuilder numbers = new StringBuilder("[");
        for (int i = 0; i < images.length(); i++) {
            numbers.append(i > 0 ? ", " : "").append(images.getJSONObject(i).getInt("number"));
        }
        return numbers.append("]").toString();
    }
}
