/*
 * Holds the user's search and privacy settings in fields backed by a private SharedPreferences
 * file, with a default used for any missing key, and reconciles them with the server's settings
 * record. One shared instance, built from the application context, loads every field when it is
 * created. Setters change memory only until save writes all fields. sync fetches the server
 * record, compares "updated_at" stamps, and then either pulls the server values into the fields,
 * pushes the local fields through push, or reports that nothing changed. The key in the JSON it
 * hands back says which path ran. Each key constant serves both as the preference key and as the
 * JSON field name.
 */
package com.lannozo.lovelock.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.MyVolleyRequest;
import com.lannozo.lovelock.utility.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserPreference {

    private static final String PREFERENCE_NAME = "user_preferences";

    public static final String ID = "id";
    /**
     * Distance radius, stored as a whole number and defaulting to 10.
     */
    public static final String SEARCH_DISTANCE_IN_MILE = "search_distance";  public static final int SEARCH_DISTANCE_IN_MILE_DEFAULT = 10;


    /**
     * Allowed values are MI and KM; MI is the default.
     */
    public static final String DISTANCE_UNIT = "distance_in";
                public static final String MI = "MI";
                public static final String KM = "KM";
                public static final String DISTANCE_UNIT_DEFAULT = MI;

    /**
     * The age range defaults to 18 through 25.
     */
    public static final String MIN_AGE = "show_ages_min"; public static final int MIN_AGE_DEFAULT = 18;
    public static final String MAX_AGE = "show_ages_max"; public static final int MAX_AGE_DEFAULT = 25;

    /**
     * Allowed values are RELATIONSHIP, FRIENDSHIP and CASUAL_MEETUP.
     */
    public static final String INTERESTED_IN = "interested_in";  public static final String INTERESTED_IN_DEFAULT = "RELATIONSHIP";
                public static final String RELATIONSHIP = "RELATIONSHIP";
                public static final String FRIENDSHIP = "FRIENDSHIP";
                public static final String CASUAL_MEETUP = "CASUAL_MEETUP";


    /**
     * Allowed values are M, F and BO; the default is F.
     */
    public static final String DATE_WITH = "date_with"; public static final String DATE_WITH_DEFAULT = "F";
                public static final String MALE = "M";
                public static final String FEMALE = "F";
                public static final String BOTH = "BO";


    /**
     * Stored locally as booleans but exchanged with the server as the integers 1 and 0.
     */
    public static final String SHOW_MY_DISTANCE = "privacy_show_distance"; public static final boolean SHOW_MY_DISTANCE_DEFAULT = true;
    public static final String SHOW_MY_AGE = "privacy_show_age"; public static final boolean SHOW_MY_AGE_DEFAULT = true;

    /**
     * Last-change stamp in "yyyy-MM-dd HH:mm:ss" form, used only to decide the direction of a
     * sync.
     */
    private static final String UPDATED_AT = "updated_at";


    private int searchDistanceInMile;
    private String distanceUnit;
    private int minAge;
    private int maxAge;
    private String interestedIn;
    private String dateWith;
    private boolean showMyDistance;
    private boolean showMyAge;

    /**
     * Null until a sync stores the server's stamp.
     */
    private String updatedAt;


    private Context mContext;

    private static UserPreference mUserPreference;

    // Calling this will guarantee that the object is instantiated
    // only when it's needed. Therefore no instance is created until
    // it's needed to be created.
    // Synchronized: to ensure that only one thread accesses the resource at a time.
    public static synchronized UserPreference getInstance(Context context){
        if(mUserPreference == null){
            mUserPreference = new UserPreference(context.getApplicationContext());
        }

        return mUserPreference;
    }

    public static void destroyInstance(){
        mUserPreference = null;
    }

    private UserPreference(Context context){
        mContext = context;

        // retrieving search preference info saved from last update
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        searchDistanceInMile = sharedPreferences.getInt(SEARCH_DISTANCE_IN_MILE, SEARCH_DISTANCE_IN_MILE_DEFAULT);
        distanceUnit = sharedPreferences.getString(DISTANCE_UNIT, DISTANCE_UNIT_DEFAULT);
        minAge = sharedPreferences.getInt(MIN_AGE, MIN_AGE_DEFAULT);
        maxAge = sharedPreferences.getInt(MAX_AGE, MAX_AGE_DEFAULT);
        interestedIn = sharedPreferences.getString(INTERESTED_IN, INTERESTED_IN_DEFAULT);
        dateWith = sharedPreferences.getString(DATE_WITH, DATE_WITH_DEFAULT);
        showMyDistance = sharedPreferences.getBoolean(SHOW_MY_DISTANCE, SHOW_MY_DISTANCE_DEFAULT);
        showMyAge = sharedPreferences.getBoolean(SHOW_MY_AGE, SHOW_MY_AGE_DEFAULT);
        // No stamp means the settings were never synced, and sync then always pulls from the
        // server.
        updatedAt = sharedPreferences.getString(UPDATED_AT, null);
    }

    public void save(){
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(SEARCH_DISTANCE_IN_MILE, getSearchDistanceInMile());
        editor.putString(DISTANCE_UNIT, getDistanceUnit());
        editor.putInt(MIN_AGE, getMinAge());
        editor.putInt(MAX_AGE, getMaxAge());
        editor.putString(INTERESTED_IN, getInterestedIn());
        editor.putString(DATE_WITH, getDateWith());
        editor.putBoolean(SHOW_MY_DISTANCE, isShowMyDistance());
        editor.putBoolean(SHOW_MY_AGE, isShowMyAge());
        // Android treats putString with null as a removal, so a null stamp leaves no key and loads
        // back as null.
        editor.putString(UPDATED_AT, getUpdatedAt());
        editor.apply();
    }

    /**
     * Empties the file and resets the fields, so a later save cannot write the old values back.
     */
    public void clear(){

        mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().clear().apply();

        searchDistanceInMile = SEARCH_DISTANCE_IN_MILE_DEFAULT;
        distanceUnit = null;
        minAge = MIN_AGE_DEFAULT;
        maxAge = MAX_AGE_DEFAULT;
        interestedIn = INTERESTED_IN_DEFAULT;
        dateWith = DATE_WITH_DEFAULT;
        showMyDistance = SHOW_MY_DISTANCE_DEFAULT;
        showMyAge = SHOW_MY_AGE_DEFAULT;
        updatedAt = null;
    }

    /**
     * True only while the file holds no keys. The constructor never writes, so a fresh instance
     * that holds only defaults still reports empty until save runs.
     */
    public boolean isEmpty(){
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getAll().size() == 0;
    }

    /**
     * A null accessToken calls onNullParams and sends no request.
     */
    public void sync(final String accessToken, final RequestResult result){
        String url = mContext.getString(R.string.base_url) + "/wp-json/api/v2/settings/me";

        if(accessToken == null){
            result.onNullParams();
            return;
        }

        StringRequest stringRequest =new StringRequest(Request.Method.GET, url,  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{

                    JSONObject entireResponse = new JSONObject(response);
                    final JSONObject data = new JSONObject(entireResponse.getString("data"));

                    String updatedAtServer = data.getString(UPDATED_AT);
                    String updatedAtLocal = getUpdatedAt();

                    boolean pullFromServer;
                    // Copying the server stamp gives the second parse a value; the flag alone then
                    // forces the pull.
                    if (updatedAtLocal == null){
                        pullFromServer = true;
                        updatedAtLocal = updatedAtServer;
                    }
                    else {
                        pullFromServer = false;
                    }

                    // Both stamps are parsed with the same pattern so that they compare as
                    // milliseconds. For example, local 1000 and server 2000 pulls, local 3000 and
                    // server 2000 pushes, and equal values report no_sync_required.
                    long timeInMilliSecondServer = Utils.Time.getTimeInMillis("yyyy-MM-dd HH:mm:ss", updatedAtServer);
                    long timeInMilliSecondLocal = Utils.Time.getTimeInMillis("yyyy-MM-dd HH:mm:ss", updatedAtLocal);

                    // update local information from server
                    if (pullFromServer || timeInMilliSecondLocal < timeInMilliSecondServer){
                        Log.d("lovelock", "updating local");

                        setSearchDistanceInMile(data.getInt(SEARCH_DISTANCE_IN_MILE));
                        setDistanceUnit(data.getString(DISTANCE_UNIT));
                        setMinAge(data.getInt(MIN_AGE));
                        setMaxAge(data.getInt(MAX_AGE));
                        setInterestedIn(data.getString(INTERESTED_IN));
                        setDateWith(data.getString(DATE_WITH));
                        // The server sends the privacy flags as integers, and only 1 counts as
                        // true.
                        setShowMyDistance(data.getInt(SHOW_MY_DISTANCE) == 1);
                        setShowMyAge(data.getInt(SHOW_MY_AGE) == 1);
                        setUpdatedAt(data.getString(UPDATED_AT));

                        // The server values, including its stamp, are persisted before the caller
                        // is told, so the next sync finds equal stamps.
                        UserPreference.this.save();

                        JSONObject resultResponse = new JSONObject();
                        resultResponse.put("data_updated_at_local", data);
                        result.onResponse(resultResponse.toString());
                    }
                    else if(timeInMilliSecondLocal > timeInMilliSecondServer){ // push local information to server
                        Log.d("lovelock", "updating server");
                        HashMap<String, String> params = new HashMap<>();

                        params.put(SEARCH_DISTANCE_IN_MILE, "" + searchDistanceInMile);
                        params.put(DISTANCE_UNIT, distanceUnit);
                        params.put(MIN_AGE, "" + minAge);
                        params.put(MAX_AGE, "" + maxAge);
                        params.put(INTERESTED_IN, interestedIn);
                        params.put(DATE_WITH, dateWith);
                        params.put(SHOW_MY_DISTANCE, showMyDistance ? "1" : "0");
                        params.put(SHOW_MY_AGE, showMyAge ? "1" : "0");
                        // Sent together with the POST as a method-override field set to put.
                        params.put("_method", "put");

                        // The push URL is built from the id in the fetched record.
                        final String userId = data.getString(ID);

                        push(params, userId, accessToken, new RequestResult() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject entireResponse = new JSONObject(response);
                                    final JSONObject dataResponse = new JSONObject(entireResponse.getString("data"));

                                    // Only the server's new stamp is taken from the reply; the
                                    // other fields already match what was pushed.
                                    setUpdatedAt(dataResponse.getString(UPDATED_AT));

                                    UserPreference.this.save();

                                    JSONObject resultResponse = new JSONObject();
                                    resultResponse.put("data_updated_at_server", dataResponse);
                                    result.onResponse(resultResponse.toString());
                                } catch (Exception e) {
                                    result.onCancel();
                                }
                            }

                            @Override
                            public void onError(NetworkResponse networkResponse) {
                                result.onError(networkResponse);
                            }

                            @Override
                            public void onNullParams() {
                                result.onNullParams();
                            }

                            @Override
                            public void onCancel() {
                                result.onCancel();
                            }
                        });
                    }
                    else{
                        JSONObject resultResponse = new JSONObject();
                        resultResponse.put("no_sync_required", data);
                        result.onResponse(resultResponse.toString());
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                    result.onCancel();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                result.onError(error.networkResponse);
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

    /**
     * Posts the given map as form fields to settings/ plus id, and passes the raw reply or the
     * network error straight to the caller.
     */
    private void push(final HashMap<String, String> params, String id, final String accessToken, final RequestResult result){

        String url = mContext.getString(R.string.base_url) + "/wp-json/api/v2/settings/" + id;

        StringRequest stringRequest =new StringRequest(Request.Method.POST, url,  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                result.onResponse(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                result.onError(error.networkResponse);
            }
        }){

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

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

    public int getSearchDistanceInMile() {
        return searchDistanceInMile;
    }

    /**
     * Setters make no range checks; a minimum age above the maximum is stored as given.
     */
    public void setSearchDistanceInMile(int searchDistanceInMile) {
        this.searchDistanceInMile = searchDistanceInMile;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public String getInterestedIn() {
        return interestedIn;
    }

    public void setInterestedIn(String interestedIn) {
        this.interestedIn = interestedIn;
    }

    public String getDateWith() {
        return dateWith;
    }

    public void setDateWith(String dateWith) {
        this.dateWith = dateWith;
    }

    public boolean isShowMyDistance() {
        return showMyDistance;
    }

    public void setShowMyDistance(boolean showMyDistance) {
        this.showMyDistance = showMyDistance;
    }

    public boolean isShowMyAge() {
        return showMyAge;
    }

    public void setShowMyAge(boolean showMyAge) {
        this.showMyAge = showMyAge;
    }

    /**
     * Set by sync from the server's stamp.
     */
    public String getUpdatedAt(){return updatedAt;}

    public void setUpdatedAt(String updatedAt){this.updatedAt = updatedAt;}

}
