package com.lannozo.lovelock.utility;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.api.lovelock.Key;
import com.lannozo.lovelock.api.lovelock.Link;
import com.lannozo.lovelock.api.lovelock.Value;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * The account calls: tokens, sign-up, the profile check, e-mail, phone and password codes, the
 * FCM token and deleting the account. Each posts form fields to base_url plus a Link path and
 * hands the raw body to the RequestResult; callers read the body and branch on the status.
 * Inputs a call needs that are null end in onNullParams, with no request queued.
 */
public class Account {

    private static final String TAG = "lovelockAccount";

    /**
     * Password grant. The body carries access_token at its top level; 400 or 401 means wrong
     * credentials.
     */
    public static StringRequest login(Context context, String email, String password, RequestResult requestResult) {
        if (email == null || password == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.GRANT_TYPE, Value.PASSWORD);
        params.put(Key.USERNAME, email);
        params.put(Key.PASSWORD, password);
        return send(context, Request.Method.POST, Link.ISSUE_TOKEN, params, false, requestResult);
    }

    /**
     * Exchanges a Facebook access token for the backend's token; the backend finds or makes the
     * user of that Facebook account.
     */
    public static StringRequest loginWithFb(Context context, String fbAccessToken, RequestResult requestResult) {
        if (fbAccessToken == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.GRANT_TYPE, Value.FACEBOOK_LOGIN);
        params.put(Key.FACEBOOK_ACCESS_TOKEN, fbAccessToken);
        return send(context, Request.Method.POST, Link.ISSUE_TOKEN, params, false, requestResult);
    }

    /**
     * Revokes the session's token; 401 when the backend no longer knows it.
     */
    public static StringRequest logout(Context context, RequestResult requestResult) {
        String token = Session.getInstance(context).getAccessToken();
        if (token == null) {
            requestResult.onNullParams();
            return null;
        }
        return send(context, Request.Method.POST, Link.LOGOUT + token, new HashMap<String, String>(), false, requestResult);
    }

    /**
     * 400 when the user exists already, 404 when the e-mail was not verified first. Null images
     * are left out.
     */
    public static StringRequest register(Context context, String firstName, String lastName, String userName,
                                         String email, String password, String dob, String gender,
                                         String interestedIn, String imageOrig, String image250,
                                         String image350, RequestResult requestResult) {
        if (email == null || password == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.NAME, firstName);
        params.put(Key.LAST_NAME, lastName);
        params.put(Key.USERNAME, userName);
        params.put(Key.EMAIL, email);
        params.put(Key.PASSWORD, password);
        params.put(Key.DOB, dob);
        params.put(Key.GENDER, gender);
        params.put(Key.INTERESTED_IN, interestedIn);
        params.put(Key.IMAGE_ORIG, imageOrig);
        params.put(Key.IMAGE_250, image250);
        params.put(Key.IMAGE_350, image350);
        return send(context, Request.Method.POST, Link.USER_REGISTER, params, false, requestResult);
    }

    /**
     * Sends the completed profile steps as they are; 404 when the e-mail was not verified.
     */
    public static StringRequest updateData(Context context, Map<String, String> values, RequestResult requestResult) {
        if (values == null) {
            requestResult.onNullParams();
            return null;
        }
        return send(context, Request.Method.POST, Link.USER_UPDATE, values, true, requestResult);
    }

    /**
     * 2xx when the profile is complete, else 404 with {"activity": [missing steps]}.
     */
    public static StringRequest checkUserDetails(Context context, RequestResult requestResult) {
        return send(context, Request.Method.GET, Link.CHECK_USER, null, true, requestResult);
    }

    /**
     * 401 here means the stored session is no longer accepted.
     */
    public static StringRequest updateFCMToken(Context context, String token, RequestResult requestResult) {
        if (token == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.FCM_REGISTRATION_TOKEN, token);
        return send(context, Request.Method.POST, Link.UPDATE_FCM_TOKEN, params, true, requestResult);
    }

    /**
     * mode is Value.SOFT (hidden, data kept) or Value.HARD (everything removed).
     */
    public static StringRequest delete(Context context, String mode, RequestResult requestResult) {
        if (mode == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.METHOD, Value.DELETE);
        params.put(Key.DELETE_TYPE, mode);
        return send(context, Request.Method.POST, Link.USER_UPDATE, params, true, requestResult);
    }

    /**
     * 400 when the new password has the wrong format, 404 when the old one is wrong.
     */
    public static StringRequest changePassword(Context context, String oldPassword, String newPassword, RequestResult requestResult) {
        if (oldPassword == null || newPassword == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.OLD_PASSWORD, oldPassword);
        params.put(Key.PASSWORD, newPassword);
        return send(context, Request.Method.POST, Link.PASSWORD_CHANGE, params, true, requestResult);
    }

    /**
     * 400 when the e-mail is malformed or already registered.
     */
    public static StringRequest requestEmailVerificationCode(Context context, String email, RequestResult requestResult) {
        if (email == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.EMAIL, email);
        return send(context, Request.Method.POST, Link.EMAIL_SEND_CODE, params, false, requestResult);
    }

    /**
     * 400 when the code is not six digits, 404 when it is wrong.
     */
    public static StringRequest verifyEmailWithCode(Context context, String email, String code, RequestResult requestResult) {
        if (email == null || code == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.EMAIL, email);
        params.put(Key.VERIFICATION_CODE, code);
        return send(context, Request.Method.POST, Link.EMAIL_VERIFY_CODE, params, false, requestResult);
    }

    /**
     * As verifyEmailWithCode, and the signed-in user's e-mail becomes this one.
     */
    public static StringRequest verifyEmailWithCodeForEmailChange(Context context, String email, String code, RequestResult requestResult) {
        if (email == null || code == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.EMAIL, email);
        params.put(Key.VERIFICATION_CODE, code);
        return send(context, Request.Method.POST, Link.EMAIL_CHANGE_VERIFY_CODE, params, true, requestResult);
    }

    /**
     * countryCode like "+977", phone the digits. 400 when the phone is already registered.
     */
    public static StringRequest requestPhoneVerificationCode(Context context, String countryCode, String phone, RequestResult requestResult) {
        if (countryCode == null || phone == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.COUNTRY_CODE, countryCode);
        params.put(Key.PHONE, phone);
        return send(context, Request.Method.POST, Link.PHONE_SEND_CODE, params, false, requestResult);
    }

    /**
     * 400 when the phone is malformed or the code not six digits, 404 when the code is wrong.
     */
    public static StringRequest verifyPhoneWithCode(Context context, String countryCode, String phone, String code, RequestResult requestResult) {
        if (countryCode == null || phone == null || code == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.COUNTRY_CODE, countryCode);
        params.put(Key.PHONE, phone);
        params.put(Key.VERIFICATION_CODE, code);
        return send(context, Request.Method.POST, Link.PHONE_VERIFY_CODE, params, false, requestResult);
    }

    /**
     * As verifyPhoneWithCode, and the signed-in user's phone becomes this one; 400 also when it
     * is another user's.
     */
    public static StringRequest changePhoneWithCode(Context context, String countryCode, String phone, String code, RequestResult requestResult) {
        if (countryCode == null || phone == null || code == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.COUNTRY_CODE, countryCode);
        params.put(Key.PHONE, phone);
        params.put(Key.VERIFICATION_CODE, code);
        return send(context, Request.Method.POST, Link.PHONE_CHANGE, params, true, requestResult);
    }

    /**
     * 404 when no user has this e-mail.
     */
    public static StringRequest requestResetPasswordVerificationCode(Context context, String email, RequestResult requestResult) {
        if (email == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.EMAIL, email);
        return send(context, Request.Method.POST, Link.PASSWORD_FORGET, params, false, requestResult);
    }

    /**
     * 400 when the code or the new password has the wrong format, 404 when the code is wrong.
     */
    public static StringRequest resetPasswordWithCode(Context context, String email, String password, String code, RequestResult requestResult) {
        if (email == null || password == null || code == null) {
            requestResult.onNullParams();
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Key.EMAIL, email);
        params.put(Key.PASSWORD, password);
        params.put(Key.VERIFICATION_CODE, code);
        return send(context, Request.Method.POST, Link.PASSWORD_RESET, params, false, requestResult);
    }

    /**
     * Queues the request and returns it so the caller can cancel it; cancelling also calls
     * onCancel. Null values are left out of the form, because Volley refuses them. An authorised
     * call without a session token ends in onNullParams.
     */
    private static StringRequest send(Context context, int method, String path, final Map<String, String> params,
                                      boolean authorised, final RequestResult requestResult) {
        final String accessToken = Session.getInstance(context).getAccessToken();
        if (authorised && accessToken == null) {
            requestResult.onNullParams();
            return null;
        }
        String url = context.getString(R.string.base_url) + path;

        StringRequest stringRequest = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                requestResult.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no response arrived, for example on a timeout.
                Log.e(TAG, "request error = " + error);
                requestResult.onError(error.networkResponse);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if (params == null) {
                    return null;
                }
                Map<String, String> form = new HashMap<>();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        form.put(entry.getKey(), entry.getValue());
                    }
                }
                return form;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put(Key.ACCEPT, Value.APPLICATION_SLASH_JSON);
                if (authorised) {
                    headers.put(Key.AUTHORIZATION, "Bearer " + accessToken);
                }
                return headers;
            }

            @Override
            public void cancel() {
                super.cancel();
                requestResult.onCancel();
            }
        };

        MyVolleyRequest.getInstance(context).addToRequestQueue(stringRequest);

        return stringRequest;
    }
}
