/*
 * Keeps the user's photo paths in numbered slots, mirrored into a private SharedPreferences file,
 * and changes them through the server's images endpoint. One shared instance, built from the
 * application context, loads the stored slots when it is created. setImage changes only memory
 * until save writes each slot as IMAGE + SEPARATOR + number. upload, delete and download queue
 * Volley requests through MyVolleyRequest, update the slots on success and persist them. Callers
 * learn the outcome through RequestResult: onNullParams for missing input, onResponse, onError
 * with the network response, or onCancel.
 */
package com.lannozo.lovelock.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.utility.Constants;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.MyVolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserImages {

    /**
     * Name of the private preference file that holds only the image slots.
     */
    private static String PREFERENCE_NAME = "user_images";

    /**
     * Prefix for slot keys; with SEPARATOR, slot 3 is stored under "image_3".
     */
    public static String IMAGE = "image";

    public static String SEPARATOR = "_";

    public static final String IMAGE_NUMBER = "number";
    public static final String IMAGE_TYPE = "type";
    public static final String MAIN_PROFILE_PHOTO = "main_profile_photo";

    private Context mContext;

    /**
     * Slot number to image path; the slots loaded from the file start at 1.
     */
    private SparseArray<String> images = new SparseArray<>();

    /**
     * Held until destroyInstance; the next getInstance then builds a new instance that reloads
     * from the file.
     */
    private static UserImages mUserImages;

    public static synchronized UserImages getInstance(Context context){
        if(mUserImages == null){
            // Keeps the application context rather than the caller's, so the long-lived instance
            // does not hold a short-lived context.
            mUserImages = new UserImages(context.getApplicationContext());
        }

        return mUserImages;
    }

    public static void destroyInstance(){
        mUserImages = null;
    }

    private UserImages(Context context){
        mContext = context;

        // retrieving images saved in shared preference
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String imageKey;
        // Only slots 1 through Constants.MAX_USER_PHOTO are read, so a stored key outside that
        // range is never loaded.
        for(int i = 1; i <= Constants.MAX_USER_PHOTO ; i++){
            imageKey = IMAGE + SEPARATOR + i;
            if(sharedPreferences.contains(imageKey)){
                // A key that exists but holds null is skipped, so that slot stays empty.
                String image = sharedPreferences.getString(imageKey, null);
                if(image != null) {
                    images.put(i, image);
                }
            }
        }
    }

    public String getImage(int number){
        return images.get(number);
    }


    /**
     * Returns the live map, not a copy, so changes made through it are written by the next save.
     */
    public SparseArray<String> getImages() {
        return images;
    }

    public void setImage(int number, String image){
        images.put(number, image);
    }

    /**
     * Writes every slot in the map but never removes keys, so an emptied slot must be removed from
     * the file separately, as deleteImage does.
     */
    public void save(){
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        for(int i = 0; i < images.size(); i++){
            int number = images.keyAt(i);
            String image = images.get(number);
            editor.putString(IMAGE + SEPARATOR + number, image);
        }
        editor.apply();
    }

    /**
     * Empties both memory and the file, so a later save cannot bring the old slots back.
     */
    public void clear(){
        images.clear();
        mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Returns the queued request so the caller can cancel it, or null when imageOrig or
     * accessToken is null; in that case onNullParams has already been called.
     */
    public StringRequest upload(final String imageOrig, final String image250, final String image350, final int imageNumber, final String accessToken, final RequestResult requestResult){

        String url = mContext.getString(R.string.base_url) + "/wp-json/api/v2/images";

        if(imageOrig == null || accessToken == null){
            requestResult.onNullParams();
            return null;
        }

        StringRequest stringRequest =new StringRequest(Request.Method.POST, url,  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{

                    JSONObject entireResponse = new JSONObject(response);
                    // The "data" value is read as a string and parsed again, which accepts a
                    // nested JSON object.
                    JSONObject dataObject = new JSONObject(entireResponse.getString("data"));
                    String path = dataObject.getString("path");
                    // The slot that is stored comes from the server's reply, not from imageNumber.
                    int number = dataObject.getInt("number");

                    // save uploaded image path in shared preference
                    setImage(number, path);
                    save();

                    requestResult.onResponse(response);

                }
                catch(Exception ex){
                    ex.printStackTrace();
                    requestResult.onCancel();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestResult.onError(error.networkResponse);
                error.printStackTrace();

            }
        }){
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {

                        Map<String, String> params = new HashMap<>();
                        params.put("image_orig", imageOrig);
                        params.put("image_250", image250);
                        params.put("image_350", image350);
                        params.put("number", "" + imageNumber);
                        // Every upload is labelled as a JPEG, whatever the image data is.
                        params.put("type", "image/jpg");

                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Accept", "application/json");
                        headers.put("Authorization", "Bearer " + accessToken);

                        return headers;
                    }

                    // Cancelling the returned request also notifies the caller through onCancel.
                    @Override
                    public void cancel() {
                        super.cancel();
                        requestResult.onCancel();
                    }
        };

        MyVolleyRequest.getInstance(mContext).addToRequestQueue(stringRequest);

        return stringRequest;
    }


    /**
     * On success, drops the slot from memory and from the file before calling back. Unlike upload,
     * this performs no null check on accessToken.
     */
    public StringRequest delete(final int imageNumber, final String accessToken, final RequestResult requestResult){

        // Volley sends no body with a DELETE, so the number goes in the query string.
        String url = mContext.getString(R.string.base_url) + "/wp-json/api/v2/images?number=" + imageNumber;

        Log.d("TAG", "the image number is " + imageNumber);
        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // deleteImage removes the key from the file itself, because save only rewrites the
                // slots that remain.
                deleteImage(imageNumber);
                save();

                requestResult.onResponse(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestResult.onError(error.networkResponse);
                error.printStackTrace();
            }
        }){

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<>();
                    params.put("number", "" + imageNumber);

                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", "Bearer " + accessToken);

                    return headers;
                }

                @Override
                public void cancel() {
                    super.cancel();
                    requestResult.onCancel();
                }
            };

        MyVolleyRequest.getInstance(mContext).addToRequestQueue(stringRequest);

        return stringRequest;
    }

    /**
     * Removes one slot in memory and its key in the file.
     */
    private void deleteImage(int imageNumber){
        images.remove(imageNumber);
        mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().remove(IMAGE + SEPARATOR + imageNumber).apply();
    }

    // download images into local storage
    public void download(final String accessToken, final RequestResult requestResult){

        String url = mContext.getString(R.string.base_url) + "/wp-json/api/v2/images/user";

        if(accessToken == null){
            requestResult.onNullParams();
            return;
        }

        StringRequest stringRequest =new StringRequest(Request.Method.GET, url,  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{

                    // The "data" value is parsed as an array of objects, each holding a path and a
                    // number.
                    JSONObject entireResponse = new JSONObject(response);
                    JSONArray dataImages = new JSONArray(entireResponse.getString("data"));

                    // Clear images first
                    clear();

                    for(int i = 0 ; i < dataImages.length(); i++){
                        JSONObject dataImage = (JSONObject)dataImages.get(i);
                        String path = dataImage.getString("path");
                        int number = dataImage.getInt("number");
                        setImage(number, path);
                    }

                    // Each slot is written only after the whole array has been applied.
                    save();

                    requestResult.onResponse(response);

                }
                catch(Exception ex){
                    ex.printStackTrace();
                    requestResult.onCancel();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestResult.onError(error.networkResponse);
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", "Bearer " + accessToken);

                return headers;
            }
        };

        MyVolleyRequest.getInstance(mContext).addToRequestQueue(stringRequest);

    }
}
