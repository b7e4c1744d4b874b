/*
 * Walks the user through the profile steps named in a JSON list from the launching intent, then
 * sends the collected answers to the server. requiredFields works as a queue, and its head decides
 * which fragment handleRegistration puts into R.id.complete_profile. Each fragment reports back
 * through one of the four listener methods, which drop the head, add the step's answers to
 * postValues and call handleRegistration again. Once the queue is empty, postValues goes to
 * Account.updateData, and on success or error MainActivity is started and this activity finishes.
 */
package com.lannozo.lovelock.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.fragment.completeProfile.AddImageCompleteFragment;
import com.lannozo.lovelock.fragment.completeProfile.EmailInputCompleteFragment;
import com.lannozo.lovelock.fragment.completeProfile.EmailVerificationCompleteFragment;
import com.lannozo.lovelock.fragment.completeProfile.FullDetailsCompleteFragment;
import com.lannozo.lovelock.fragment.completeProfile.GenderChooseCompleteFragment;
import com.lannozo.lovelock.fragment.completeProfile.InterestedInCompleteFragment;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.sharedpreference.UserPreference;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CompleteProfileActivity2 extends AppCompatActivity implements
        EmailVerificationCompleteFragment.OnEmailVerifiedListener,
        FullDetailsCompleteFragment.OnUserDetailsVerified,
        InterestedInCompleteFragment.OnUserSettingListener,
        AddImageCompleteFragment.OnAddImageListener {
    private String TAG = "lovelock CompleteProfile2";
    private List<String> activities = new ArrayList<>();
    private Session mSession;
    private UserDetails mUserDetails;
    private UserPreference mUserPreference;
    private boolean emailVerification = false;
    private boolean userDetails = false;
    private boolean settings = false;
    private boolean userImage = false;
    private boolean loggedInFromFb = false;
    private boolean loggedInFromBackend = false;
    private boolean settingsOnly = false;
    /**
     * Step names still to be shown, in the order received; index 0 is the step on screen. Each
     * listener removes index 0, so it relies on the head being the step that just reported.
     */
    private ArrayList<String> requiredFields = new ArrayList<>();
    /**
     * Answers gathered across steps and sent together by Account.updateData. Keys come only from
     * steps that finished, so a step missing from the list adds nothing here.
     */
    private Map<String, String> postValues = new HashMap<>();
    /**
     * Counts finished steps; it is only read in log messages.
     */
    private int checkPoint = 0;

    /**
     * Set only when the image step is shown; onActivityResult uses it to pass results on.
     */
    private AddImageCompleteFragment fragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complete_profile);
        mSession = Session.getInstance(getApplicationContext());
        mUserPreference = UserPreference.getInstance(getApplicationContext());
        mUserDetails = UserDetails.getInstance(getApplicationContext());
        // Expected to be a JSON array of step names, for example ["user_detail","image"].
        String response = getIntent().getStringExtra("activity_json");
        try {
            JSONArray jsonArray = new JSONArray(response);
            for(int i = 0; i < jsonArray.length(); i++){
                this.requiredFields.add(jsonArray.getString(i));
                Log.d(TAG, " the arry length is "+jsonArray.get(i));

            }
            Log.d(TAG, " the arry length is "+this.requiredFields.size());
            handleRegistration();
        } catch (JSONException e) {
            // If parsing throws, only the trace is printed and handleRegistration never runs, so
            // no step fragment is shown.
            e.printStackTrace();
        }

    }

    private void handleRegistration(){
        Log.d(TAG, "it is here in handle registration "+this.requiredFields.size());
        for(int i = 0; i < this.requiredFields.size(); i++){
            Log.d(TAG, "the details are outside " + checkPoint+ " re" + requiredFields.size() + this.requiredFields.get(i)+" ");
        }

        // An empty list, including one that was empty from the start, goes straight to the upload
        // with whatever postValues holds, possibly nothing.
        if (this.requiredFields.size() != 0){
            String currentFields = this.requiredFields.get(0);
            for(int i = 0; i < this.requiredFields.size(); i++){
                Log.d(TAG, "the details are  " + checkPoint+ " re" + requiredFields.size() + this.requiredFields.get(i) + " " + currentFields );
            }
            // Example: with ["user_detail","image"] this first shows GenderChooseCompleteFragment.
            // After onUserDetailsVerified the list is ["image"] and the image fragment gets the
            // stored gender. After onAddImageListener the list is empty and the else branch
            // uploads.
            switch (currentFields){
                case "email_verification":
                    // Unlike the other three steps, the email step's transaction is not added to
                    // the back stack.
                    FragmentTransaction emailFragment = getFragmentManager().beginTransaction();
                    emailFragment.replace(R.id.complete_profile, EmailInputCompleteFragment.newInstance());
                    emailFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    emailFragment.commit();
                    break;

                case "user_detail":
                    FragmentTransaction userDetailFragment = getFragmentManager().beginTransaction();
                    userDetailFragment.replace(R.id.complete_profile, GenderChooseCompleteFragment.newInstance());
                    userDetailFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    userDetailFragment.addToBackStack(null);
                    userDetailFragment.commit();

                    break;

                case "setting":
                    Log.d(TAG, "yes it is in settings ");
                    FragmentTransaction interestedFragment = getFragmentManager().beginTransaction();
                    interestedFragment.replace(R.id.complete_profile, InterestedInCompleteFragment.newInstance());
                    interestedFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    interestedFragment.addToBackStack(null);
                    interestedFragment.commit();
                    break;

                case "image":
                    FragmentTransaction imageFragment = getFragmentManager().beginTransaction();
                    // The gender comes from an earlier user_detail step; if that step was not in
                    // the list or comes later, null is passed.
                    fragment = AddImageCompleteFragment.newInstance(postValues.get("gender"));
                    imageFragment.replace(R.id.complete_profile, fragment);
                    imageFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    imageFragment.addToBackStack(null);
                    imageFragment.commit();

                    break;
                // An unrecognized name leaves the current screen in place and is not removed here.
                default:
                    break;


            }
        }else{
            // Both callbacks below end by replacing this screen with MainActivity.
            Account.updateData(CompleteProfileActivity2.this, postValues, new RequestResult() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "registration response = " + response);
                    // Only the values of steps that were in the list are stored; the others keep
                    // what is saved.
                    if (postValues.containsKey("age")) {
                        // The value stored under age is saved as the date of birth.
                        mUserDetails.setDob(postValues.get("age"));
                        mUserDetails.setGender(postValues.get("gender"));
                    }
                    if (postValues.containsKey("interested_in")) {
                        mUserPreference.setInterestedIn(postValues.get("interested_in"));
                    }
                    mUserPreference.save();
                    mSession.save();
                    Toast.makeText(CompleteProfileActivity2.this, R.string.registration_successful, Toast.LENGTH_SHORT).show();
                    Toast.makeText(CompleteProfileActivity2.this, R.string.login_successful, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(CompleteProfileActivity2.this, MainActivity.class));
                    finish();
                }

                @Override
                public void onError(NetworkResponse networkResponse) {
                    if (networkResponse != null) {
                        Log.e(TAG, "registration error response = " + new String(networkResponse.data));
                        // 400 and 404 get their own messages, any other status gets the
                        // server-problem message, and a null response is reported as no
                        // connection.
                        switch (networkResponse.statusCode) {
                            case 400:
                                Toast.makeText(CompleteProfileActivity2.this, R.string.something_went_wrong_try_again, Toast.LENGTH_SHORT).show();
                                break;
                            case 404:
                                Toast.makeText(CompleteProfileActivity2.this, R.string.email_has_not_been_verified_reregister, Toast.LENGTH_SHORT).show();
                                break;
                            default: {
                                Toast.makeText(CompleteProfileActivity2.this, R.string.there_was_problem_connecting_to_server_try_again, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(CompleteProfileActivity2.this, R.string.please_check_your_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                    // The steps are used up, so the main screen, which checks the profile again,
                    // offers them anew.
                    startActivity(new Intent(CompleteProfileActivity2.this, MainActivity.class));
                    finish();
                }

                // These two do nothing, so the current step screen stays up.
                @Override
                public void onNullParams() {

                }

                @Override
                public void onCancel() {

                }
            });
        }



    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    private void startEmailVerification(String email){

    }


    @Override
    public void onEmailVerified(String email) {
        Log.d(TAG, "email on response for complete activity = " + this.checkPoint + this.requiredFields.get(0));
        // Like the other three listeners, this drops the finished step, records its result and
        // moves on; the email is sent under the key email.
        this.requiredFields.remove(0);
        postValues.put("email", email);
        checkPoint ++;
        handleRegistration();

    }

    @Override
    public void onUserDetailsVerified(String gender, String age) {
        Log.d(TAG, "USER DETAILS VERIFICATION = gender and dob are= " + gender + age);
        this.requiredFields.remove(0);
        postValues.put("age", age);
        postValues.put("gender", gender);
        checkPoint++;
        handleRegistration();

    }

    @Override
    public void onUserSettingListener(String interestedIn) {
        Log.d(TAG, "on user setting listener is checkpoint= " + checkPoint + " required " + this.requiredFields.size());
        this.requiredFields.remove(0);
        postValues.put("interested_in", interestedIn);
        checkPoint ++;
        Log.d(TAG, "on user setting listener is checkpoint1= " + checkPoint+ " required " + this.requiredFields.size());
        handleRegistration();
        Log.d(TAG, "on user setting listener is checkpointf= " + checkPoint);
    }

    @Override
    public void onAddImageListener(String stringImage, String image_250, String image_350) {
        Log.d(TAG, "response for add image = stringImage= " + stringImage + " image250 = " + image_250
                + " image350= " + image_350);
        // The step is used up even when no photo came back. A null stringImage adds no image keys;
        // with a photo, the three encodings go out with number 1 and type image/jpg.
        this.requiredFields.remove(0);
        if(stringImage != null ){
            postValues.put("image_orig", stringImage);
            postValues.put("image_250", image_250);
            postValues.put("image_350", image_350);
            postValues.put("number", "1");
            postValues.put("type", "image/jpg");
        }
        checkPoint++;
        handleRegistration();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the image fragment only after the image step has created it; from then on
        // every result is passed on, whatever its request code.
        if(null !=fragment){
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, so a press either pops a step off the back stack or
        // finishes, and the lines below still run. Any back press therefore leaves the flow for a
        // new MainActivity task, with the collected answers unsent.
        super.onBackPressed();
        moveTaskToBack(false);
        Toast.makeText(getApplicationContext(), "Add details Canceled", Toast.LENGTH_LONG).show();
        Intent homeIntent = new Intent(this, MainActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(homeIntent);
        finish();

    }


}
