/*
 * Tests that change the account fields of the own profile and confirm each change on screen and
 * through the server. setUp signs up a fresh user, so each test edits an account with only its
 * sign-up data. E-mail and phone changes go through RegistrationActivity: type the value, tap next
 * so a code is sent, read that code with AppHost.latestCode keyed by the address or by country
 * code plus number, then verify. Password changes go through ChangePasswordActivity and are
 * checked by logging in with the password grant of /accessToken. The helpers wrap view lookups,
 * and only click settles afterwards.
 */
package com.lannozo.lovelock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The account fields of the own profile (J48-J50): e-mail and phone through RegistrationActivity
 * with the code from the outbox, and the password, with the checks their forms make.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAccountTest {

    /**
     * A fresh sign-up per test; its token, email and password are used both to drive the screens
     * and to query the server directly.
     */
    private AppHost.User me;

    @Before
    public void setUp() {
        AppHost.newProcess();
        me = AppHost.signUp("Bo", "M", 27.7, 85.3, null);
    }

    /**
     * Casts to TextView, so it also reads EditText fields; any other view type throws
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Settles after the click so server answers are handled before the next assertion. type does
     * not settle, since setting text starts no request.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    private static String newPhone() {
        // nextInt(89999999) yields 0 to 89999998, so the suffix runs from 10000000 to 99999998,
        // always eight digits. For example, 0 gives "9810000000", a ten-digit number.
        return "98" + (10000000 + new Random().nextInt(89999999));
    }

    @Test
    public void emailIsChangedWithTheCodeSentToIt() throws Exception {
        MyProfileActivity editor = MyProfileTest.openEditor(MyProfileTest.launchOnProfile(me));
        // The first eight UUID characters make the address unique, so no earlier account already
        // holds it.
        String email = "bo-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";

        editor.findViewById(R.id.email_text).performClick();
        Activity registration = AppHost.follow(editor);
        type(registration, R.id.email_field, email);
        // Next sends the code to the typed address; latestCode reads the newest one sent there.
        click(registration, R.id.nextBtn);
        type(registration, R.id.verification_code_input, AppHost.latestCode(email));
        click(registration, R.id.verify_btn);
        // A verified change finishes the registration screen. Closing it hands control back to the
        // editor, which then shows the new address.
        assertTrue(registration.isFinishing());
        AppHost.close(registration);

        assertEquals(email, text(editor, R.id.email_text));
        assertEquals(email, MyProfileTest.details(me).getString("email"));
    }

    @Test
    public void firstPhoneIsVerifiedSetOnTheAccountAndShown() throws Exception {
        MyProfileActivity editor = MyProfileTest.openEditor(MyProfileTest.launchOnProfile(me));
        // With no phone on the account, the layout's hint invites adding one.
        assertEquals(editor.getString(R.string.phone_tap_to_add), ((TextInputLayout) editor.findViewById(R.id.phone_layout)).getHint());
        String phone = newPhone();

        editor.findViewById(R.id.phone_text).performClick();
        Activity registration = AppHost.follow(editor);
        type(registration, R.id.phone_field, phone);
        click(registration, R.id.nextBtn);
        // The code is looked up under "+1" followed by the number, because the form submits the
        // number with the +1 country code already filled in.
        type(registration, R.id.verification_code_input, AppHost.latestCode("+1" + phone));
        click(registration, R.id.verify_btn);
        assertTrue(registration.isFinishing());
        AppHost.close(registration);

        // The editor shows the code and number separated by a space, while the server keeps them
        // in separate "phone" and "country_code" fields.
        assertEquals("+1 " + phone, text(editor, R.id.phone_text));
        JSONObject details = MyProfileTest.details(me);
        assertEquals(phone, details.getString("phone"));
        assertEquals("+1", details.getString("country_code"));
    }

    @Test
    public void phoneFormRefusesEmptyOrNonDigitNumbersNoCountryAndAnotherUsersNumber() {
        AppHost.User other = AppHost.signUp("Cy", "F", 27.7, 85.3, null);
        String taken = newPhone();
        // Another user claims the number directly on the server by sending a code and then
        // changing the phone with it, so the form's last submission meets a number already in use.
        AppHost.http("POST", "/phone/sendCode", null, "country_code", "+1", "phone", taken);
        AppHost.http("POST", "/phone/change", other.token, "country_code", "+1", "phone", taken,
                "verification_code", AppHost.latestCode("+1" + taken));
        Intent changePhone = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class)
                .putExtra("registration_via", "phone").putExtra("should_change_phone", true);
        // The screen is opened and closed once before the screen under test, so the picker check
        // below covers a second visit.
        AppHost.close(AppHost.start(changePhone));
        Activity registration = AppHost.start(changePhone);
        EditText phone = registration.findViewById(R.id.phone_field);
        // the second visit's picker lists each country once
        click(registration, R.id.country_code_field);
        // The country list must hold exactly as many rows as the Countries resource array, so no
        // country appears twice.
        assertEquals(registration.getResources().obtainTypedArray(R.array.Countries).length(),
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        // Dismissed so the following clicks reach the form instead of the dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // The checks run in this order: empty number, then non-digits ("98-123"), then missing
        // country, then a number the server already holds. Each step keeps the earlier checks
        // passing so only one error shows.
        click(registration, R.id.nextBtn);
        assertEquals(registration.getString(R.string.please_enter_your_phone_number), phone.getError().toString());
        type(registration, R.id.phone_field, "98-123");
        click(registration, R.id.nextBtn);
        assertEquals(registration.getString(R.string.invalid_phone_number), phone.getError().toString());
        type(registration, R.id.phone_field, taken);
        // Clearing the country puts the error on the country field, even with a valid number.
        type(registration, R.id.country_code_field, "");
        click(registration, R.id.nextBtn);
        assertEquals(registration.getString(R.string.please_select_country), ((EditText) registration.findViewById(R.id.country_code_field)).getError().toString());
        type(registration, R.id.country_code_field, "+1");
        click(registration, R.id.nextBtn);
        // This error comes from the server, after both local checks have passed.
        assertEquals(registration.getString(R.string.phone_already_registered), phone.getError().toString());
    }

    @Test
    public void passwordIsChangedAndTheNewOneLogsIn() {
        MyProfileActivity editor = MyProfileTest.openEditor(MyProfileTest.launchOnProfile(me));

        editor.findViewById(R.id.password_text).performClick();
        Activity changePassword = AppHost.follow(editor);
        type(changePassword, R.id.old_password_field, me.password);
        type(changePassword, R.id.new_password_field, "Newpass123");
        click(changePassword, R.id.confirmBtn);

        assertEquals(changePassword.getString(R.string.password_changed_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(changePassword.isFinishing());
        // The old password is now refused with 401 and the new one accepted with 200 through the
        // same password grant.
        assertEquals(401, AppHost.http("POST", "/accessToken", null, "grant_type", "password", "username", me.email, "password", me.password).status);
        assertEquals(200, AppHost.http("POST", "/accessToken", null, "grant_type", "password", "username", me.email, "password", "Newpass123").status);
    }

    @Test
    public void passwordFormChecksTheNewPasswordAndReportsAWrongOldOne() {
        // The session is kept because ChangePasswordActivity is started directly, without the
        // sign-in flow that would otherwise store it.
        AppHost.keepSession(me);
        Activity form = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class));
        TextInputLayout oldLayout = form.findViewById(R.id.old_password_field_layout);
        TextInputLayout newLayout = form.findViewById(R.id.new_password_field_layout);

        // With both fields empty, the first error lands on the old-password layout.
        click(form, R.id.confirmBtn);
        assertEquals(form.getString(R.string.password_empty), oldLayout.getError().toString());
        type(form, R.id.old_password_field, me.password);
        // Each row breaks exactly one rule and names the string resource for its error: no small
        // letter, no capital, no digit, seven characters when eight are needed, and a new password
        // equal to the old one.
        String[][] refused = {{"NEWPASS123", "password_should_contain_at_least_one_small_letter"},
                {"newpass123", "password_should_contain_at_least_one_capital_letter"},
                {"Newpassword", "password_should_contain_at_least_one_number"},
                {"Newp123", "password_should_be_at_least_eight_characters"},
                {me.password, "new_password_should_be_different_than_old_password"}};
        for (String[] attempt : refused) {
            type(form, R.id.new_password_field, attempt[0]);
            click(form, R.id.confirmBtn);
            // Resolves the resource name at runtime; a name that does not exist gives 0, and
            // getString(0) then throws.
            int message = form.getResources().getIdentifier(attempt[1], "string", form.getPackageName());
            // The attempted password is the assertion message, so a failure shows which row went
            // wrong.
            assertEquals(attempt[0], form.getString(message), newLayout.getError().toString());
        }

        // Both values pass the local checks, so the server must refuse the old one; the error goes
        // on the old-password layout, and the old password still logs in afterwards.
        type(form, R.id.old_password_field, "Wrongpass1");
        type(form, R.id.new_password_field, "Newpass123");
        click(form, R.id.confirmBtn);
        assertEquals(form.getString(R.string.your_old_password_is_incorrect), oldLayout.getError().toString());
        assertEquals(200, AppHost.http("POST", "/accessToken", null, "grant_type", "password", "username", me.email, "password", me.password).status);
    }
}
