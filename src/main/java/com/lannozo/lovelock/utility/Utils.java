package com.lannozo.lovelock.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.api.lovelock.Link;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.Session;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Small static helpers, grouped by what they work on.
 */
public class Utils {

    public static class Email {

        public static boolean isValidEmail(String email) {
            return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }

    /**
     * Each check uses its pattern from Constants.
     */
    public static class Password {

        public static boolean hasAtLeastOneLowerCase(String password) {
            return Pattern.matches(Constants.PASSWORD_PATTERN_AT_LEAST_ONE_LOWERCASE, password);
        }

        public static boolean hasAtLeastOneUpperCase(String password) {
            return Pattern.matches(Constants.PASSWORD_PATTERN_AT_LEAST_ONE_UPPERCASE, password);
        }

        public static boolean hasAtLeastOneDigit(String password) {
            return Pattern.matches(Constants.PASSWORD_PATTERN_AT_LEAST_ONE_DIGIT, password);
        }
    }

    public static class Text {

        public interface OnTextClickListener {
            /**
             * position is the index of the clicked text in the array given to
             * setOnTextClickListener.
             */
            void onTextClicked(String clickedText, int position);
        }

        /**
         * Shows fullText in the view and makes the first occurrence of each clickable text a link
         * that calls the listener. A clickable text that fullText does not contain is skipped.
         */
        public static void setOnTextClickListener(TextView textView, String fullText, final String[] clickableTexts,
                                                  final OnTextClickListener listener) {
            SpannableString spannableString = new SpannableString(fullText);
            for (int i = 0; i < clickableTexts.length; i++) {
                final String clickableText = clickableTexts[i];
                final int position = i;
                int start = fullText.indexOf(clickableText);
                if (start < 0) continue;
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        listener.onTextClicked(clickableText, position);
                    }
                }, start, start + clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spannableString);
            // Without a movement method the spans show but do not take clicks.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static class Image {

        /**
         * Scales the bitmap down so that neither side is over maxResolution (keeping its
         * proportions), compresses it as JPEG at the given quality and returns the bytes as Base64
         * on one line, the form the image fields of the server take.
         */
        public static String getStringImage(Bitmap bitmap, int quality, int maxResolution) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width > maxResolution || height > maxResolution) {
                float scale = Math.min((float) maxResolution / width, (float) maxResolution / height);
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)), true);
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
        }
    }

    public static class Network {

        public static boolean isConnected(Context context) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return false;
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    public static class Null {

        /**
         * True when at least one of the values is null.
         */
        public static boolean checkIfAny(Object... objects) {
            for (Object object : objects) {
                if (object == null) return true;
            }
            return false;
        }
    }

    public static class Size {

        public static int pxToDp(Context context, int px) {
            return Math.round(px / context.getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Timestamps are compared with the server's updated_at values, which are UTC in
     * "yyyy-MM-dd HH:mm:ss", so these format and parse in UTC.
     */
    public static class Time {

        /**
         * Parses a birth date "yyyy-MM-dd" into a calendar of the device's zone. Returns null when
         * the date is null or does not parse.
         */
        public static Calendar getCurrentCalendar(String date) {
            if (date == null) return null;
            try {
                Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(parsed);
                return calendar;
            } catch (ParseException e) {
                return null;
            }
        }

        /**
         * The device's current time in UTC, formatted with the pattern.
         */
        public static String getCurrentTime(String pattern) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(new Date());
        }

        /**
         * Reads a UTC time written with the pattern.
         */
        public static long getTimeInMillis(String pattern, String time) throws ParseException {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(time).getTime();
        }

        /**
         * Asks the server for its clock. The server answers {"data":{"time":"yyyy-MM-dd HH:mm:ss"}}
         * and onResponse receives the bare time, which callers store as updated_at. An answer
         * without that time is reported like a failed request, as onError(null), so callers fall
         * back to the device clock. With no token, onNullParams() is called and nothing is sent.
         */
        public static void requestCurrentTime(Context context, final RequestResult result) {
            final String accessToken = Session.getInstance(context).getAccessToken();
            if (accessToken == null) {
                result.onNullParams();
                return;
            }

            String url = context.getString(R.string.base_url) + Link.TIME_GET;
            StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String time;
                    try {
                        time = new JSONObject(response).getJSONObject("data").getString("time");
                    } catch (Exception e) {
                        Log.e("Utils", "time response = " + response);
                        result.onError(null);
                        return;
                    }
                    result.onResponse(time);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // networkResponse is null when no HTTP response arrived.
                    result.onError(error.networkResponse);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
            };
            MyVolleyRequest.getInstance(context).addToRequestQueue(sr);
        }
    }
}
