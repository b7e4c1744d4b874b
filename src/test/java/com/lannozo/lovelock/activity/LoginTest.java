package com.lannozo.lovelock.activity;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.sharedpreference.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log-in by e-mail and password from the intro, its errors, the forgotten password and the terms
 * pages the log-in screen links to. Users are signed up over HTTP first.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private AppHost.User user;
    private Activity landing;
    private Activity login;

    @Before
    public void setUp() {
        AppHost.newProcess();
        user = AppHost.signUp("Lena", "F", 27.7, 85.3, null);
        landing = AppHost.follow(AppHost.launchApp());
        landing.findViewById(R.id.login_btn).performClick();
        login = AppHost.follow(landing);
    }

    /**
     * J09: the token the backend issues is kept in the session, and the app goes on to
     * MainActivity, closing the intro and the log-in.
     */
    @Test
    public void logInWithEmailAndPasswordOpensTheApp() throws Exception {
        logIn(user.email, user.password);

        assertOpensMain(login);
        assertTrue(landing.isFinishing());
        assertEquals(user.email, Session.getInstance(login).getEmail());
    }

    /**
     * J09: a malformed e-mail is refused on the screen; a wrong password is refused by the backend
     * (401) and shown as invalid credentials.
     */
    @Test
    public void malformedEmailAndWrongPasswordAreRefused() {
        logIn("lena@", user.password);
        assertEquals(login.getString(R.string.invalid_email), error(R.id.email_field_layout));

        logIn(user.email, "Wrong1234");
        assertEquals(login.getString(R.string.invalid_credentials), error(R.id.password_field_layout));
        assertFalse(login.isFinishing());
        assertNull(Session.getInstance(login).getAccessToken());
    }

    /**
     * J09: when the server cannot be reached, a snackbar offers to try again, which logs in once
     * it can. The JVM's proxy settings send the app's calls to a closed port meanwhile.
     */
    @Test
    public void unreachableServerOffersToTryAgain() throws Exception {
        String proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("http.proxyPort", "1");
        try {
            logIn(user.email, user.password);
        } finally {
            System.clearProperty("http.nonProxyHosts");
            System.setProperty("http.proxyPort", proxyPort);
        }
        assertTrue(AppHost.texts(login).contains(login.getString(R.string.cannot_connect_to_server)));

        login.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        AppHost.settle();

        assertOpensMain(login);
    }

    /**
     * J09: an answer that holds no token is no log-in: the screen stays and offers to try again.
     */
    @Test
    public void answerWithoutATokenLogsNobodyIn() throws Exception {
        AppHost.answer("{}", "/accessToken");
        logIn(user.email, user.password);

        assertTrue(AppHost.texts(login).contains(login.getString(R.string.cannot_connect_to_server)));
        assertFalse(login.isFinishing());
        assertNull(Session.getInstance(login).getAccessToken());
    }

    /**
     * J11: the code e-mailed for the account sets a new password; the log-in screen then holds the
     * e-mail and the new password, which log in.
     */
    @Test
    public void forgottenPasswordIsResetWithTheEmailedCode() throws Exception {
        Activity forget = openForgetPassword();

        setText(forget, R.id.verification_code_input, AppHost.latestCode(user.email));
        setText(forget, R.id.password_field, "Renewed456");
        forget.findViewById(R.id.confirmBtn).performClick();
        AppHost.settle();
        returnResult(login, forget);

        assertEquals(user.email, ((TextView) login.findViewById(R.id.email_field)).getText().toString());
        assertEquals("Renewed456", ((TextView) login.findViewById(R.id.password_field)).getText().toString());
        login.findViewById(R.id.login_btn).performClick();
        AppHost.settle();
        assertOpensMain(login);
    }

    /**
     * J11: a code that is not the one e-mailed is refused, and the screen stays.
     */
    @Test
    public void wrongResetCodeIsRefused() {
        Activity forget = openForgetPassword();
        String code = AppHost.latestCode(user.email);

        setText(forget, R.id.verification_code_input, code.equals("000000") ? "111111" : "000000");
        setText(forget, R.id.password_field, "Renewed456");
        forget.findViewById(R.id.confirmBtn).performClick();
        AppHost.settle();

        assertEquals(forget.getString(R.string.wrong_verification_code), ShadowToast.getTextOfLatestToast());
        assertFalse(forget.isFinishing());
    }

    /**
     * J18: the terms and the privacy policy in the log-in screen's note open their pages, which
     * the backend replacement serves.
     */
    @Test
    public void termsAndPrivacyLinksOpenTheirPages() {
        TextView note = login.findViewById(R.id.login_tnc);
        Spanned text = (Spanned) note.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[][] expected = {{login.getString(R.string.terms_and_conditions), login.getString(R.string.terms_and_conditions_link)},
                {login.getString(R.string.privacy_policy), login.getString(R.string.privacy_link)}};

        for (int i = 0; i < links.length; i++) {
            assertEquals(expected[i][0], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            links[i].onClick(note);
            Activity page = AppHost.follow(login);

            assertEquals(WebViewActivity.class, page.getClass());
            assertEquals(expected[i][0], page.getTitle().toString());
            String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
            assertEquals(expected[i][1], url);
            AppHost.Response served = AppHost.http("GET", url, null);
            assertEquals(200, served.status);
            assertTrue(served.body.contains(expected[i][0]));
            page.finish();
        }
    }

    private void logIn(String email, String password) {
        setText(login, R.id.email_field, email);
        setText(login, R.id.password_field, password);
        login.findViewById(R.id.login_btn).performClick();
        AppHost.settle();
    }

    /**
     * From the log-in screen to the new-password step: the e-mail is typed and a code sent.
     */
    private Activity openForgetPassword() {
        login.findViewById(R.id.forgot_password_btn).performClick();
        Activity forget = AppHost.follow(login);
        assertEquals(ForgetPasswordActivity.class, forget.getClass());
        setText(forget, R.id.email_field, user.email);
        forget.findViewById(R.id.nextBtn).performClick();
        AppHost.settle();
        return forget;
    }

    private void assertOpensMain(Activity screen) throws Exception {
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        AppHost.Response details = AppHost.http("GET", "/users/details", Session.getInstance(screen).getAccessToken());
        assertEquals(200, details.status);
        assertEquals(user.email, new JSONObject(details.body).getJSONObject("data").getString("email"));
    }

    private String error(int layoutId) {
        CharSequence error = ((TextInputLayout) login.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    private static void setText(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Hands the result of a finished screen to the one that started it for a result, as the host
     * does.
     */
    private static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppHost.settle();
    }
}
