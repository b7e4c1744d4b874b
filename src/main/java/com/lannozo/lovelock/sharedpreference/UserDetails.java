/*
 * Caches the user's profile in the "user_details" preferences file and in one shared in-memory
 * instance, and exchanges profile and location data with the backend through Volley. sync()
 * fetches the server profile and compares its updated_at with the local one. Depending on which is
 * newer, it copies the server fields into the cache, sends the local fields back through push(),
 * or reports that no sync is needed. Every outcome reaches the caller through RequestResult.
 * getLocation() and postLocation() send bearer-authenticated requests and pass the raw reply on.
 * Setters change only memory until save() runs, and sync() also copies country code and phone into
 * Session.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UserDetails {

    /**
     * Null until the first getInstance() call, and again after destroyInstance().
     */
    private static UserDetails mUserDetails;
    private Context mContext;

    private static final String TAG = "lovelock UserDetails";

    public static final String COUNTRY_CODE = "country_code";
    private static final String PREFERENCE_NAME = "user_details";
    public static final String ID = "id";
    public static final String PHONE = "phone";
    public static final String NAME = "name";
    public static final String EMAIL = "email";
    public static final String GENDER = "gender";
    public static final String DOB = "dob";
    public static final String ABOUT_ME = "about_me";
    public static final String SCHOOL = "school";
    public static final String WORK = "work";
    /**
     * USER_DOB and AGE both hold "age": sync() reads the server's "age" field into dob, and push
     * sends dob back under the same key.
     */
    public static final String USER_DOB = "age";
    public static final String USER_NAME = "username";
    public static final String USER_MALE = "M";
    public static final String USER_FEMALE = "F";
    public static final String AGE = "age";

    public static final String FACEBOOK = "facebook";
    public static final String MALE = "MALE";
    public static final String FEMALE = "FEMALE";
    /**
     * Used when no gender is stored and again by clear(), so gender starts non-null unless set to
     * null.
     */
    public static final String GENDER_DEFAULT = "MALE";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static String COUNTRY_CODE_DEFAULT = "+1";
    public static final String UPDATED_AT = "updated_at";
    public static final String PROVIDER = "provider";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";

    /**
     * Each is null when its key is absent, except gender, which falls back to GENDER_DEFAULT.
     */
    private String id, name, lastName, countryCode, gender, dob, aboutMe, school, work,
            updatedAt, provider, userName, phone, email;


    private UserDetails(Context context) {
        mContext = context;
        SharedPreferences sharedPreferences = mContext
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        id = sharedPreferences.getString(ID, null);
        name = sharedPreferences.getString(NAME, null);
        lastName = sharedPreferences.getString(LAST_NAME, null);
        userName = sharedPreferences.getString(USER_NAME, null);
        email = sharedPreferences.getString(EMAIL, null);
        countryCode = sharedPreferences.getString(COUNTRY_CODE, null);
        phone = sharedPreferences.getString(PHONE, null);
        gender = sharedPreferences.getString(GENDER, GENDER_DEFAULT);
        dob = sharedPreferences.getString(DOB, null);
        aboutMe = sharedPreferences.getString(ABOUT_ME, null);
        school = sharedPreferences.getString(SCHOOL, null);
        work = sharedPreferences.getString(WORK, null);
        updatedAt = sharedPreferences.getString(UPDATED_AT, null);
        provider = sharedPreferences.getString(PROVIDER, null);
    }

    /**
     * Stores the application context from the first call; contexts passed on later calls are
     * ignored.
     */
    public static synchronized UserDetails getInstance(Context context) {
        if (mUserDetails == null) {
            mUserDetails = new UserDetails(context.getApplicationContext());
        }
        return mUserDetails;
    }

    public static void destroyInstance() {
        mUserDetails = null;
    }

    /**
     * gender goes back to GENDER_DEFAULT, which matches what the constructor would load from an
     * empty file.
     */
    public void clear() {
        mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply();
        name = null;
        lastName = null;
        userName = null;
        email = null;
        countryCode = null;
        phone = null;
        gender = GENDER_DEFAULT;
        dob = null;
        aboutMe = null;
        school = null;
        work = null;
        updatedAt = null;
        provider = null;
    }

    /**
     * Checks the file, not the fields. Any stored key makes this false, such as gender, which
     * save() writes whenever it is non-null.
     */
    public boolean isEmpty() {
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getAll().size() == 0;
    }

    /**
     * A null getter result removes that key instead of storing it. apply() writes to disk in the
     * background.
     */
    public void save() {
        SharedPreferences.Editor sharedPreferences = mContext
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        sharedPreferences.putString(ID, getId());
        sharedPreferences.putString(NAME, getName());
        sharedPreferences.putString(LAST_NAME, getLastName());
        sharedPreferences.putString(USER_NAME, getUserName());
        sharedPreferences.putString(EMAIL, getEmail());
        sharedPreferences.putString(COUNTRY_CODE, getCountryCode());
        sharedPreferences.putString(PHONE, getPhone());
        sharedPreferences.putString(GENDER, getGender());
        sharedPreferences.putString(DOB, getDob());
        sharedPreferences.putString(ABOUT_ME, getAboutMe());
        sharedPreferences.putString(SCHOOL, getSchool());
        sharedPreferences.putString(WORK, getWork());
        sharedPreferences.putString(UPDATED_AT, getUpdatedAt());
        sharedPreferences.putString(PROVIDER, getProvider());
        sharedPreferences.apply();
    }

    /**
     * When accessToken is null, onNullParams runs at once on the calling thread, nothing is queued
     * and null is returned. Otherwise the returned request can be cancelled by the caller, which
     * triggers onCancel.
     */
    public StringRequest  getLocation(final String accessToken, final RequestResult result){
        if (accessToken == null) {
            result.onNullParams();
            return null;
        }

        String url = mContext.getString(R.string.base_url) + "/wp-json/api/v2/locations/user";
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                result.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null error produces no callback at all.
                if (error != null) {
                    result.onError(error.networkResponse);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built fresh on each call; the token is the one captured when the request was
                // created.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }

            // The caller's onCancel runs right after Volley marks the request cancelled, on the
            // thread that called cancel().
            @Override
            public void cancel() {
                super.cancel();
                result.onCancel();
            }
        };
        MyVolleyRequest.getInstance(mContext).addToRequestQueue(sr);
        return sr;
    }

    /**
     * Nothing is returned, so this request cannot be cancelled by the caller; a null token ends
     * with onNullParams and nothing is queued.
     */
    public void sync(final String accessToken, final RequestResult result) {
        String url = mContext.getString(R.string.base_url) + "/wp-json/api/v2/users/details";
        Log.d("UserDetails java","the access token is " + url);
        if (accessToken == null) {
            result.onNullParams();
            return;
        }
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject myJson = new JSONObject(response);
                    // The "data" value is read as text and parsed again, so it must be a JSON
                    // object or its JSON text; otherwise the catch below reports onCancel.
                    JSONObject data = new JSONObject(myJson.getString("data"));

                    Log.d("UserDetails java","the access token is " + data);

                    boolean hasAnyUpdateInLocal;
                    String dataUpdatedAtServer = data.getString(UPDATED_AT);
                    String dataUpdatedAtLocal = getUpdatedAt();
                    long serverTimeStamp, localTimeStamp;
                    // A null local updated_at means the cache was never synced. Borrowing the
                    // server value lets both strings parse, and hasAnyUpdateInLocal=false then
                    // forces the server-copy branch.
                    if (dataUpdatedAtLocal == null) {
                        hasAnyUpdateInLocal = false;
                        dataUpdatedAtLocal = dataUpdatedAtServer;
                    } else {
                        hasAnyUpdateInLocal = true;
                    }
                    // Both stamps use the same pattern, so they compare directly; for example, a
                    // local stamp one second later than the server's selects the push branch.
                    serverTimeStamp = Utils.Time.getTimeInMillis("yyyy-MM-dd HH:mm:ss", dataUpdatedAtServer);
                    localTimeStamp = Utils.Time.getTimeInMillis("yyyy-MM-dd HH:mm:ss", dataUpdatedAtLocal);
                    // These writes happen before a branch is chosen, so email is taken from the
                    // server and Session gets this object's country code and phone even when the
                    // local copy wins.
                    setEmail(data.getString(EMAIL));
                    save();
                    Session session = Session.getInstance(mContext);
                    session.setCountryCode(getCountryCode());
                    session.setPhone(getPhone());
                    session.save();

                    // The copy with the newer updated_at timestamp wins
                    if (!hasAnyUpdateInLocal || (localTimeStamp < serverTimeStamp)) {
                        Log.d("lovelock", "userdetails - updating local");
                        Log.d("lovelock display name ", data.getString("display_name"));
                        Log.d("lovelock", data.getString(AGE));
                        Log.d("lovelock", data.getString(GENDER));

                        // Each getString throws on a missing key, which ends in onCancel. By then
                        // the email and Session were already saved, and earlier setters in this
                        // list have already changed memory.
                        setId(data.getString(ID));
                        setName(data.getString("display_name"));
                        setGender(data.getString(GENDER));
                        setDob(data.getString(AGE));
                        setAboutMe(data.getString(ABOUT_ME));
                        setSchool(data.getString(SCHOOL));
                        setWork(data.getString(WORK));
                        setUpdatedAt(data.getString(UPDATED_AT));
                        setProvider(data.getString(PROVIDER));
                        save();
                        // Wrapping the server data under "data_updated_at_local" tells the caller
                        // that the local cache was overwritten.
                        JSONObject serverTimeStampHolder = new JSONObject();
                        serverTimeStampHolder.put("data_updated_at_local", data);
                        result.onResponse(serverTimeStampHolder.toString());
                    } else if (localTimeStamp > serverTimeStamp) {
                        Log.d("lovelock", "userdetails - updating server");
                        HashMap<String, String> params = new HashMap<>();
                        params.put(ID, getId()  == null ? "" : getId());
                        params.put("display_name", getName() == null ? "" : getName());
                        params.put(GENDER, getGender());
                        params.put(AGE, getDob() == null ? "" : getDob());
                        params.put(ABOUT_ME, getAboutMe() == null ? "" : getAboutMe());
                        params.put(SCHOOL, getSchool() == null ? "" : getSchool());
                        params.put(WORK, getWork() == null ? "" : getWork());
                        params.put("role", "BASIC_USER");
                        params.put("_method", "put");
                        push(params, getId(), accessToken, new RequestResult() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject myJson = new JSONObject(response);
                                    JSONObject data = new JSONObject(myJson.getString("data"));
                                    // Only updated_at is copied from the reply, so the next sync()
                                    // sees equal stamps and takes the no-sync branch; this inner
                                    // data hides the outer one.
                                    setUpdatedAt(data.getString(UPDATED_AT));
                                    UserDetails.this.save();
                                    JSONObject serverTimeStampHolder = new JSONObject();
                                    serverTimeStampHolder.put("data_updated_at_server", data);
                                    result.onResponse(serverTimeStampHolder.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.d("TAG","the error on resust cancel is = " + e.getLocalizedMessage());
                                    // A reply that cannot be parsed reaches the caller as
                                    // onCancel, not onError.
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
                                Log.d("TAG","the error on resust cancel is = ");
                                result.onCancel();
                            }
                        });
                    } else {
                        JSONObject serverTimeStampHolder = new JSONObject();
                        serverTimeStampHolder.put("no_sync_required", data);
                        result.onResponse(serverTimeStampHolder.toString());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "the error for user details is = " + e.getLocalizedMessage());
                    e.printStackTrace();
                    result.onCancel();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("UserDetails java","the error on response is = " + error);
                // HTTP failures pass the raw NetworkResponse to the caller.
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
        MyVolleyRequest.getInstance(mContext).addToRequestQueue(sr);
    }

    /**
     * Sends a form-encoded POST to users/{id}. The same params map passed in is returned as the
     * body, so the request reads whatever the map holds when Volley calls getParams.
     */
    private StringRequest push(final HashMap<String, String> params, String id,
                               final String accessToken, final RequestResult result) {
        if (accessToken == null) {
            result.onNullParams();
            return null;
        }

        // id is appended as given.
        String url = mContext.getString(R.string.base_url) + "/wp-json/api/v2/users/" + id;
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                result.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                result.onError(error.networkResponse);
            }
        }) {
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
        MyVolleyRequest.getInstance(mContext).addToRequestQueue(sr);
        return sr;
    }

    /**
     * With an id, the URL becomes locations/me/{id} and the body gains _method=put; without one,
     * it is a plain POST to locations/me.
     */
    public StringRequest postLocation(final String id, final String accessToken, final double latitude,
                                      final double longitude, final RequestResult result) {
        if (accessToken == null) {
            result.onNullParams();
            return null;
        }

        String url = mContext.getString(R.string.base_url) + "/wp-json/api/v2/locations/me";
        if(id != null){
            url = url + "/" +  id;
        }
        Log.d("lovelock","url = "+ url+", id = "+id);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                result.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                result.onError(error.networkResponse);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                // Concatenation uses Double.toString, so 12.5 becomes "12.5", while 0.0001 becomes
                // "1.0E-4".
                params.put(LATITUDE, "" +  latitude);
                params.put(LONGITUDE,"" +   longitude);
                if(id != null){
                    params.put("_method", "put");
                }

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }
            // The caller's onCancel runs right after Volley marks the request cancelled.
            @Override
            public void cancel() {
                super.cancel();
                result.onCancel();
            }
        };
        MyVolleyRequest.getInstance(mContext).addToRequestQueue(sr);
        return sr;
    }

    public String getWork() {
        return work;
    }

    public String getName() {
        return name;
    }

    public String getLastName() { return lastName; }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserName() { return userName; }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCountryCode() {
        return countryCode;
    }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    public String getGender() {
        return gender;
    }

    public String getDob() {
        return dob;
    }

    /**
     * Returns "-" when dob is null or not "yyyy-MM-dd". Otherwise it returns the year difference,
     * lowered by one if today's month and day are before the birth month and day. For example,
     * someone born 30 years ago on 18 July is reported as 29 on 17 July and 30 from 18 July.
     */
    public String getAge() {
        Calendar user_age = Calendar.getInstance();
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range month rolls over instead
            // of failing. parse(String) also ignores text after a valid date.
            user_age.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(dob));
        } catch (Exception e) {
            return "-";
        }
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - user_age.get(Calendar.YEAR);
        // && binds tighter than ||, so this reads: an earlier month, or the same month with an
        // earlier day.
        if (now.get(Calendar.MONTH) < user_age.get(Calendar.MONTH)
                || now.get(Calendar.MONTH) == user_age.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < user_age.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return String.valueOf(age);
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getSchool() {
        return school;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * getAge() expects "yyyy-MM-dd" here, and sync() fills it from the server's "age" field.
     */
    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    /**
     * sync() compares this value with the server's; setting it to null makes the next sync take
     * the server copy.
     */
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
