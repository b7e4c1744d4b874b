/*
 * Arguments built by newInstance are read back in onCreate, and onCreateView wires the verify
 * button to verify() and the try-again text to tryAgain(). Each of those sends one request through
 * Account with a RequestResult whose callbacks re-enable the controls through hideProgress and
 * report the outcome in a toast. The latest request is kept so onDestroy can cancel it. One
 * Handler runnable drives the try-again countdown. Incoming SMS codes reach the input field
 * through a static SMSReceiver listener that is set only between onResume and onPause.
 */
package com.lannozo.lovelock.fragment.registration;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.receiver.SMSReceiver;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Log;

/**
 * Second step of the phone flow. It takes a six-character code sent to the given number and
 * verifies it, or with shouldChangePhone makes the number the signed-in user's. On success it
 * stores the number locally and tells the host activity. It also lets the user request a new
 * code after a countdown, and fills in a code that arrives by SMS while it is shown.
 */
public class PhoneVerificationFragment extends Fragment {

    private final String TAG = "lovelockPhoneVerifFrag";
    /**
     * These three are read from the arguments in onCreate; they stay null and false when the
     * fragment has no arguments.
     */
    private String countryCode;
    private String phone;
    private boolean shouldChangePhone;
    private TextInputEditText tieVerificationCode;
    private TextInputLayout tilVerificationCode;
    private Button verificationButton;
    private ProgressBar progress;
    private TextView verificationCodeInputText;
    private TextView tryAgain;
    /**
     * Only the most recent request is kept, because each verify or tryAgain overwrites it;
     * onDestroy cancels whatever it holds.
     */
    private StringRequest verificationCodeRequest;
    /**
     * Seconds left in the countdown: startCountDown resets it to 60, and each run of the runnable
     * decrements it.
     */
    private int counter;
    /**
     * The countdown step currently in use; removeCallbacks needs this exact object to stop the
     * countdown.
     */
    private Runnable runnable;
    /**
     * Bound to the looper of the thread that creates the fragment, so countdown steps run there
     * and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Set in onAttach and cleared in onDetach, so a success arriving after detaching informs no
     * one.
     */
    private OnPhoneVerifiedListener listener;
    /**
     * Non-null only between onResume and onPause, which lets onPause unregister it exactly once.
     */
    private SMSReceiver smsReceiver;

    public PhoneVerificationFragment() {
    }

    /**
     * The host must implement OnPhoneVerifiedListener or attaching throws; as in
     * EmailVerificationFragment both overloads check it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPhoneVerifiedListener) {
            listener = (OnPhoneVerifiedListener) context;
        } else {
            // Failing at attach time means the success callback never has to deal with a host of
            // the wrong type.
            throw new RuntimeException(context.toString()
                    + " must implement OnPhoneVerifiedListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnPhoneVerifiedListener) {
            listener = (OnPhoneVerifiedListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnPhoneVerifiedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The values go into the argument Bundle, which is kept when the fragment is recreated, so
     * onCreate can read them again.
     */
    public static PhoneVerificationFragment newInstance(String countryCode, String phone, boolean shouldChangePhone) {
        Bundle bundle = new Bundle();
        PhoneVerificationFragment fragment = new PhoneVerificationFragment();
        bundle.putString("country_code", countryCode);
        bundle.putString("phone", phone);
        bundle.putBoolean("should_change_phone", shouldChangePhone);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            countryCode = getArguments().getString("country_code");
            phone = getArguments().getString("phone");
            // When the flag is absent it defaults to false, which means plain verification rather
            // than a number change.
            shouldChangePhone = getArguments().getBoolean("should_change_phone", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_verfication, container, false);
        tieVerificationCode = v.findViewById(R.id.verification_code_input);
        tilVerificationCode = v.findViewById(R.id.verification_code_layout);
        verificationButton = v.findViewById(R.id.verify_btn);
        progress = v.findViewById(R.id.progress);
        verificationCodeInputText = v.findViewById(R.id.verification_code_input_msg);
        tryAgain = v.findViewById(R.id.try_again);
        verificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verify();
            }
        });
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryAgain();
            }
        });
        // The prompt shows the country code and number the code was sent to, both taken from the
        // arguments.
        verificationCodeInputText.setText(getString(R.string.please_enter_verification_code_sent_to_phone, countryCode, phone));
        return v;
    }

    /**
     * A code arriving by SMS while the screen is shown is filled in.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The listener is set through a static method; onPause sets it back to null so a paused
        // screen is not written to.
        SMSReceiver.setOnSmsReceivedListener(new SMSReceiver.OnSmsReceivedListener() {
            @Override
            public void onSmsReceived(String code) {
                // This only fills the field. The user still taps verify, which applies the length
                // check.
                tieVerificationCode.setText(code);
            }
        });
        // A new receiver is registered on every resume; this registration must be paired with the
        // unregister in onPause.
        smsReceiver = new SMSReceiver();
        getActivity().registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        SMSReceiver.setOnSmsReceivedListener(null);
        // The guard keeps a pause without a matching registration from calling unregisterReceiver,
        // which throws for a receiver that is not registered.
        if (smsReceiver != null) {
            getActivity().unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    /**
     * Counts down from 60 once per second, then enables "try again" (as in
     * EmailVerificationFragment).
     */
    private void startCountDown() {
        // Trace: the first run shows 59 at once, and the run 58 s later shows 1. The run after
        // that finds counter at 1 and enables the button, about 59 s after the start.
        counter = 60;
        tryAgain.setEnabled(false);
        // a countdown still running from an earlier start is stopped first
        handler.removeCallbacks(runnable);
        runnable = new Runnable() {

            @Override
            public void run() {
                if (counter == 1) {
                    // getString throws once the fragment is no longer attached, and a step that is
                    // still posted can run after that point.
                    try {
                        tryAgain.setEnabled(true);
                        tryAgain.setText(getString(R.string.didn_t_receive_the_code_try_again));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // No new post follows, so the countdown ends here.
                    handler.removeCallbacks(this);
                } else {
                    counter--;
                    try {
                        tryAgain.setText(getString(R.string.didn_t_receive_the_code_try_again_counter, counter));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each step schedules the next one a second later; the chain stops only at
                    // counter 1 or on removeCallbacks.
                    handler.postDelayed(this, 1000);
                }
            }
        };

        // Posted with no delay, so the first number appears immediately.
        handler.post(runnable);
    }

    /**
     * Any six characters are sent; the server answers 400 when they are not digits.
     */
    private void verify() {
        String code = tieVerificationCode.getText().toString().trim();
        Log.d(TAG, "verification code = " + code);
        // Only the length after trimming is checked. "12345 " trims to "12345" and is rejected,
        // while six letters pass and are sent.
        if (code.length() != 6) {
            tilVerificationCode.setErrorEnabled(true);
            tilVerificationCode.setError(getString(R.string.please_enter_six_digit_verificaiton_code));
            return;
        }
        tilVerificationCode.setErrorEnabled(false);

        // The controls stay disabled until one of the four callbacks calls hideProgress.
        showProgress();
        // Also disables try again for about a minute, whatever the outcome.
        startCountDown();
        RequestResult requestResult = new RequestResult() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "phone verification response = " + response);
                hideProgress();
                // Stopping the countdown on success leaves try again disabled, showing its last
                // number.
                handler.removeCallbacks(runnable);
                Toast.makeText(getActivity(), R.string.verification_successful, Toast.LENGTH_SHORT).show();
                // Stored before the listener is told, so the host reads the new number.
                UserDetails userDetails = UserDetails.getInstance(getActivity());
                userDetails.setPhone(phone);
                userDetails.setCountryCode(countryCode);
                userDetails.save();
                Session session = Session.getInstance(getActivity());
                session.setPhone(phone);
                session.setCountryCode(countryCode);
                session.save();
                // The listener is null once the fragment has been detached, so this check skips
                // the callback then.
                if (listener != null) {
                    listener.onPhoneVerified(countryCode, phone);
                }
            }

            @Override
            public void onError(NetworkResponse response) {
                hideProgress();
                // With no response there is no status code to read, so the message points to the
                // connection.
                if (response != null) {
                    switch (response.statusCode) {
                        // Here 400 means a malformed code and 404 means a wrong one; anything else
                        // is treated as a server problem.
                        case 400:
                            Toast.makeText(getActivity(), R.string.please_enter_six_digit_verificaiton_code, Toast.LENGTH_SHORT).show();
                            break;
                        case 404:
                            Toast.makeText(getActivity(), R.string.wrong_verification_code, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getActivity(), R.string.there_was_problem_connecting_to_server_try_again, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.please_check_your_internet_connection, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNullParams() {
                hideProgress();
                Toast.makeText(getActivity(), R.string.something_went_wrong_try_again, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                hideProgress();
            }
        };
        // The flag only picks the endpoint. Both calls share the same callbacks, so success stores
        // the number either way.
        if (shouldChangePhone) {
            verificationCodeRequest = Account.changePhoneWithCode(getActivity(), countryCode, phone, code, requestResult);
        } else {
            verificationCodeRequest = Account.verifyPhoneWithCode(getActivity(), countryCode, phone, code, requestResult);
        }
    }

    /**
     * Disabling the button keeps a second verify from being sent while one is still waiting for an
     * answer.
     */
    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
        verificationButton.setEnabled(false);
        tieVerificationCode.setEnabled(false);
        tilVerificationCode.setEnabled(false);
    }

    private void hideProgress() {
        progress.setVisibility(View.GONE);
        verificationButton.setEnabled(true);
        tieVerificationCode.setEnabled(true);
        tilVerificationCode.setEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending step stops the countdown from touching views after destruction. A
        // cancelled Volley request does not deliver its response to these callbacks.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (verificationCodeRequest != null) {
            verificationCodeRequest.cancel();
        }
    }

    /**
     * Implemented by the host activity. It is called on success, after the number has been saved
     * to UserDetails and Session.
     */
    public interface OnPhoneVerifiedListener {
        void onPhoneVerified(String countryCode, String phoneNumber);
    }

    /**
     * Sends a new code to the same number and restarts the countdown.
     */
    private void tryAgain() {
        // The countdown starts before the request, so try again is disabled at once, keeping the
        // user from requesting codes back to back.
        startCountDown();
        showProgress();
        // Replaces the stored request, so onDestroy will cancel this newest one.
        verificationCodeRequest = Account.requestPhoneVerificationCode(getActivity(), countryCode, phone, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "phone on response = " + response);
                hideProgress();
                Toast.makeText(getActivity(), R.string.verification_code_sent, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(NetworkResponse response) {
                hideProgress();
                if (response == null) {
                    Toast.makeText(getActivity(), R.string.please_check_your_internet_connection, Toast.LENGTH_SHORT).show();
                    return;
                }
                // On this request a 400 is reported as the number already being registered, unlike
                // in verify, where 400 means a malformed code.
                if (response.statusCode == 400) {
                    Toast.makeText(getActivity(), R.string.phone_already_registered, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.there_was_problem_connecting_to_server_try_again, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNullParams() {
                hideProgress();
                // Unlike verify, this failure asks the user to register again.
                Toast.makeText(getActivity(), R.string.something_went_wrong_please_reregister, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                hideProgress();
            }
        });
    }
}
