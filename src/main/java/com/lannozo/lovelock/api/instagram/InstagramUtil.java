/*
 * Keeps one Instagram session per process. The constructor loads the token, username, photo URL
 * and media count from preferences; the setters change only the fields, and saveSession or
 * clearSession write them back. requestAccessToken runs the browser sign-in inside a dialog and
 * hands the token to its listener. requestUserDetails, getImages and getNextImages build API URLs
 * and queue Volley string requests through MyVolleyRequest, then parse the JSON in the response
 * callback and report through the listener interfaces. getImages also passes on the next page's
 * URL, which getNextImages takes.
 */
package com.lannozo.lovelock.api.instagram;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.MyVolleyRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide Instagram session (token, username, profile photo and media count), kept in the
 * "instagram_session" preferences file, and the Instagram calls made with it. Paths are relative to
 * the instagram_base_url string resource.
 */
public class InstagramUtil {

    private static final String TAG = "lovelock InstagramUtil";

    private static final String PREFERENCE_NAME = "instagram_session";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String USERNAME = "username";
    private static final String PROFILE_PHOTO = "profile_photo";
    private static final String MEDIA_COUNT = "media_count";

    /**
     * One instance per process: getInstance creates it lazily under the class lock, and
     * destroyInstance clears it.
     */
    private static InstagramUtil mInstagramUtil;
    private Context mContext;

    private String accessToken, username, profilePhoto;
    private int mediaCount;

    private InstagramUtil(Context context) {
        // The application context is kept instead of the given one, so a static instance never
        // holds an activity alive.
        mContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = mContext
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        accessToken = sharedPreferences.getString(ACCESS_TOKEN, null);
        username = sharedPreferences.getString(USERNAME, null);
        profilePhoto = sharedPreferences.getString(PROFILE_PHOTO, null);
        // With nothing saved yet, or after clearSession, the strings read as null and the count as
        // 0.
        mediaCount = sharedPreferences.getInt(MEDIA_COUNT, 0);
    }

    /**
     * Keeps the context from the first call. Later contexts are ignored.
     */
    public static synchronized InstagramUtil getInstance(Context context) {
        if (mInstagramUtil == null) {
            mInstagramUtil = new InstagramUtil(context);
        }
        return mInstagramUtil;
    }

    /**
     * Drops the instance but leaves the preferences alone, so the next getInstance reloads the
     * saved session with whatever context it is then given.
     */
    public static void destroyInstance() {
        mInstagramUtil = null;
    }

    /**
     * Writes every field in one batch. A null value removes its key.
     */
    public void saveSession() {
        // apply writes in the background and returns at once; it stores the fields as they are
        // now, so any setters have to run before this.
        mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(ACCESS_TOKEN, accessToken)
                .putString(USERNAME, username)
                .putString(PROFILE_PHOTO, profilePhoto)
                .putInt(MEDIA_COUNT, mediaCount)
                .apply();
    }

    /**
     * Empties the fields and the whole preference file.
     */
    public void clearSession() {
        // clear empties every key in the file, not only the four that saveSession writes.
        mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        accessToken = null;
        username = null;
        profilePhoto = null;
        mediaCount = 0;
    }

    /**
     * Opens Instagram's sign-in page in a web view dialog. The page redirects to
     * instagram_redirect_uri with the token in the fragment (#access_token=...); that redirect is
     * caught here and never loaded. A redirect without a token (the user refused) or a page that
     * fails to load calls onError(), closing the dialog calls onCancel(). A null activity calls
     * onNullParams(). The token is only handed over, not saved.
     */
    public static void requestAccessToken(Activity activity, final OnReceiveAccessTokenListener listener) {
        if (activity == null) {
            listener.onNullParams();
            return;
        }

        final String redirectUri = activity.getString(R.string.instagram_redirect_uri);
        // Builds <base>/oauth/authorize?redirect_uri=<encoded>&response_type=token.
        // response_type=token asks for the implicit flow, in which the token comes back in the
        // redirect URL itself rather than through a code exchange.
        String url = activity.getString(R.string.instagram_base_url) + "/oauth/authorize?redirect_uri="
                + Uri.encode(redirectUri) + "&response_type=token";

        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(R.string.instagram);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL, such as the sign-in form's own pages, is left to the web view to
                // load.
                if (!url.startsWith(redirectUri)) {
                    return false;
                }
                String token = null;
                String fragment = Uri.parse(url).getFragment();
                if (fragment != null) {
                    // The fragment is split into key=value pairs: "access_token=abc&x=1" yields
                    // "abc". If the key appears twice, the last one wins.
                    for (String pair : fragment.split("&")) {
                        if (pair.startsWith(ACCESS_TOKEN + "=")) {
                            // Adding 1 to the key's length skips the "=" too, so a bare
                            // "access_token=" leaves an empty string, which counts as no token
                            // below.
                            token = pair.substring(ACCESS_TOKEN.length() + 1);
                        }
                    }
                }
                // dismiss, unlike cancel, does not call the cancel listener.
                dialog.dismiss();
                if (token == null || token.isEmpty()) {
                    Log.d(TAG, "redirect without access token: " + url);
                    listener.onError();
                } else {
                    listener.onAccessTokenReceived(token);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The dialog is dismissed before the error is reported, so the cancel listener
                // stays silent and the caller hears onError alone, never onCancel as well.
                Log.d(TAG, "sign-in page error " + errorCode + ": " + description);
                dialog.dismiss();
                listener.onError();
            }
        });
        // Only a cancel of the dialog, such as the back key, reaches this; the dismiss calls in
        // the web view client do not.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onCancel();
            }
        });
        dialog.setContentView(webView);
        dialog.show();
        // The dialog is widened to fill the screen, so the sign-in page has room.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Loading starts only after the client and the dialog are set up, so the first redirect or
        // error is already caught.
        webView.loadUrl(url);
    }

    /**
     * With no token, onNullParams() is called and nothing is queued. A response that can't be read
     * and an error answer both call onError().
     */
    public void requestUserDetails(String accessToken, final OnReceiveUserDetailsListener listener) {
        if (accessToken == null) {
            listener.onNullParams();
            return;
        }

        // Builds <base>/v1/users/self?access_token=<encoded token>; encoding keeps characters such
        // as + or & in the token from breaking the query.
        String url = mContext.getString(R.string.instagram_base_url) + "/v1/users/self?access_token="
                + Uri.encode(accessToken);
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String userId, username, profilePhotoUrl;
                int mediaCount;
                try {
                    // A missing key or a wrong type throws JSONException, so the listener gets
                    // either all four values or onError, never a partial set.
                    JSONObject data = new JSONObject(response).getJSONObject("data");
                    userId = data.getString("id");
                    username = data.getString("username");
                    profilePhotoUrl = data.getString("profile_picture");
                    mediaCount = data.getJSONObject("counts").getInt("media");
                } catch (JSONException e) {
                    Log.e(TAG, "user details unreadable: " + e.getMessage());
                    listener.onError();
                    return;
                }
                listener.onUserDetailsReceived(userId, username, profilePhotoUrl, mediaCount);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "user details error: " + errorText(error));
                listener.onError();
            }
        }) {
            @Override
            public void cancel() {
                // Cancelling the request through Volley also tells the listener; in this method
                // only this path calls onCancel.
                super.cancel();
                listener.onCancel();
            }
        };
        // The request runs asynchronously, so this method returns before any listener call.
        MyVolleyRequest.getInstance(mContext).addToRequestQueue(sr);
    }

    /**
     * The newest count photos. The listener gets them with the URL of the next page, null on the
     * last page. With no token, onNullParams() is called and nothing is queued.
     */
    public void getImages(String accessToken, int count, OnReceiveImagesListener listener) {
        if (accessToken == null) {
            listener.onNullParams();
            return;
        }
        // For a count of 12 this asks for
        // <base>/v1/users/self/media/recent?access_token=<encoded>&count=12.
        requestImages(mContext.getString(R.string.instagram_base_url) + "/v1/users/self/media/recent?access_token="
                + Uri.encode(accessToken) + "&count=" + count, listener);
    }

    /**
     * The page at a URL handed over by an earlier onImagesReceived. A null URL calls
     * onNullParams().
     */
    public void getNextImages(String paginationUrl, OnReceiveImagesListener listener) {
        if (paginationUrl == null) {
            listener.onNullParams();
            return;
        }
        // The URL is used as given, with no token added, so it has to be a whole next_url from an
        // earlier page.
        requestImages(paginationUrl, listener);
    }

    private void requestImages(String url, final OnReceiveImagesListener listener) {
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ArrayList<Image> images = new ArrayList<>();
                String nextUrl;
                try {
                    JSONObject entireResponse = new JSONObject(response);
                    JSONArray data = entireResponse.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        // Each item has to carry thumbnail, low_resolution and standard_resolution
                        // URLs; one missing size fails the whole page through onError.
                        JSONObject sizes = data.getJSONObject(i).getJSONObject("images");
                        images.add(new Image(sizes.getJSONObject("thumbnail").getString("url"),
                                sizes.getJSONObject("low_resolution").getString("url"),
                                sizes.getJSONObject("standard_resolution").getString("url")));
                    }
                    JSONObject pagination = entireResponse.optJSONObject("pagination");
                    // When next_url is missing, the null fallback comes back, which marks the last
                    // page; the pagination object may also be absent altogether.
                    nextUrl = pagination == null ? null : pagination.optString("next_url", null);
                } catch (JSONException e) {
                    // This listener takes a message, unlike the user-details one, so the parse
                    // error's text is passed on.
                    listener.onError(e.getMessage());
                    return;
                }
                listener.onImagesReceived(images, nextUrl);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(errorText(error));
            }
        });
        MyVolleyRequest.getInstance(mContext).addToRequestQueue(sr);
    }

    /**
     * The answer's body, or the error's own text when no answer arrived.
     */
    private static String errorText(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            // The body bytes are decoded with the platform's default charset, which on Android is
            // UTF-8.
            return new String(error.networkResponse.data);
        }
        // With no response at all (a timeout or no connection), the error's class name and message
        // are returned instead.
        return error.toString();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    /**
     * One photo in three sizes (150, 320 and 640 pixels wide). Any URL may be null (an empty
     * cell).
     */
    public static class Image {
        private String lowResolution, standardResolution;

        public Image(String thumbnail, String lowResolution, String standardResolution) {
            this.lowResolution = lowResolution;
            this.standardResolution = standardResolution;
        }

        public String getLowResolution() {
            return lowResolution;
        }

        public String getStandardResolution() {
            return standardResolution;
        }
    }

    public interface OnReceiveAccessTokenListener {
        void onAccessTokenReceived(String accessToken);

        void onError();

        void onNullParams();

        void onCancel();
    }

    public interface OnReceiveUserDetailsListener {
        void onUserDetailsReceived(String userId, String username, String profilePhotoUrl, int mediaCount);

        void onError();

        void onNullParams();

        void onCancel();
    }

    /**
     * No onCancel here: the image requests don't override cancel, so a cancelled page load reports
     * nothing.
     */
    public interface OnReceiveImagesListener {
        void onImagesReceived(ArrayList<Image> images, String nextPaginationUrl);

        void onError(String error);

        void onNullParams();
    }
}
