/*
 * Lets the user enter the six-character code sent to an address and checks it with the server. On
 * success it stores the address in the saved user details and notifies the host activity through
 * OnEmailVerifiedListener. The change-email flag from the arguments picks which verify call is
 * made, and both branches handle results the same way. A Handler-driven countdown keeps the resend
 * link disabled for about a minute after each verify or resend attempt; resending reuses the same
 * code-request call as the email input screen. onDestroy stops any pending request and the
 * countdown, and the ButterKnife binding in onCreateView fills the view fields.
 */
package com.lannozo.lovelock.fragment.registration;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Log;

public class EmailVerificationFragment extends Fragment {


    private final String TAG = "lovelockEmailVerifFrag";
    private String email;
    @BindView(R.id.verification_code_input)
    TextInputEditText tieVerificationCode;
    @BindView(R.id.verification_code_layout)
    TextInputLayout tilVerificationCode;
    private StringRequest verificationCodeRequest;
    @BindView(R.id.verify_btn)
    Button verificationButton;
    @BindView(R.id.progress)
    ProgressBar progress;
    @BindView(R.id.verification_code_input_msg)
    TextView verificationCodeInputText;
    @BindView(R.id.try_again)
    TextView tryAgain;
    /**
     * Seconds left on the resend countdown; only startCountDown sets it and only the runnable
     * lowers it.
     */
    private int counter;
    /**
     * The current countdown tick, kept so it can be removed on a restart, on success and in
     * onDestroy.
     */
    private Runnable runnable;
    /**
     * Created with the fragment, so it posts to the looper of the thread that builds the fragment,
     * normally the main thread where the views live.
     */
    private Handler handler = new Handler();
    /**
     * The host activity, set in onAttach and cleared in onDetach; the network callbacks check it
     * for null before use.
     */
    private OnEmailVerifiedListener listener;
    private boolean shouldChangeEmail;


    public EmailVerificationFragment() {
    }

    /**
     * Newer platforms call this Context overload, which in turn calls the Activity one, while
     * older platforms call only the Activity one. The check therefore appears in both, and either
     * throws at attach time if the host lacks OnEmailVerifiedListener.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        if (context instanceof OnEmailVerifiedListener) {
            listener = (OnEmailVerifiedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnEmailVerifiedListener) {
            listener = (OnEmailVerifiedListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a network callback that arrives late does not report to a host that is gone.
        listener = null;
    }

    public static EmailVerificationFragment newInstance(String email,boolean shouldChangeEmail) {
        Bundle bundle = new Bundle();
        EmailVerificationFragment fragment = new EmailVerificationFragment();
        bundle.putString("email", email);
        bundle.putBoolean("should_change_email",shouldChangeEmail);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            email = bundle.getString("email");
            shouldChangeEmail = bundle.getBoolean("should_change_email", false);
        }
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_verfication, container, false);
        // Fills every @BindView field and wires the two @OnClick methods; nothing may touch those
        // views before this line.
        ButterKnife.bind(this, v);
        // Formats the address into the prompt, so email must already be set from the arguments in
        // onCreate.
        verificationCodeInputText.setText(getString(R.string.please_enter_verification_code_sent_to_email, email));
        return v;
    }


    /**
     * Restarts a 60-step countdown. The first tick runs at once and shows 59, and each later tick,
     * one second apart, lowers the count by one. When a tick finds the counter at 1, about 59
     * seconds in, it re-enables the try-again link and stops posting.
     */
    private void startCountDown() {
        counter = 60;
        tryAgain.setEnabled(false);
        // a countdown still running from an earlier start is stopped first
        handler.removeCallbacks(runnable);
        runnable = new Runnable() {

            @Override
            public void run() {
                if (counter == 1) {
                    // getString throws if the fragment is no longer attached; the catch keeps a
                    // late tick from crashing the app.
                    try {
                        tryAgain.setEnabled(true);
                        tryAgain.setText(getString(R.string.didn_t_receive_the_code_try_again));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // No further post is made on this path, so the chain ends here.
                    handler.removeCallbacks(this);
                } else {
                    counter--;
                    try {
                        tryAgain.setText(getString(R.string.didn_t_receive_the_code_try_again_counter, counter));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Posting itself again is what schedules the next one-second tick.
                    handler.postDelayed(this, 1000);
                }
            }
        };

        handler.post(runnable);
    }


    @OnClick(R.id.verify_btn)
    void verify() {
        String code = tieVerificationCode.getText().toString().trim();
        Log.d(TAG, "verification code = " + code);
        // Only the length after trimming is checked, exactly six characters; the content is left
        // for the server to judge.
        if (code.length() != 6) {
            tilVerificationCode.setErrorEnabled(true);
            tilVerificationCode.setError(getString(R.string.please_enter_six_digit_verificaiton_code));
            return;
        }
        tilVerificationCode.setErrorEnabled(false);

        showProgress();
        // Verifying also restarts the resend countdown, so the try-again link stays disabled while
        // the code is being checked.
        startCountDown();
        // The flag chooses the server call; apart from the log text, the two callback sets below
        // behave identically.
        if (shouldChangeEmail) {
            verificationCodeRequest = Account.verifyEmailWithCodeForEmailChange(getActivity(), email, code,new RequestResult() {

                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "email verification response 123 = " + response);
                    hideProgress();
                    // The countdown stops once the code is accepted, and the link keeps whatever
                    // text it last showed.
                    handler.removeCallbacks(runnable);
                    Toast.makeText(getActivity(), R.string.email_updated, Toast.LENGTH_SHORT).show();
                    // The verified address becomes the stored user email, the value
                    // EmailInputFragment compares new addresses against.
                    UserDetails.getInstance(getActivity()).setEmail(email);
                    UserDetails.getInstance(getActivity()).save();
                    if (listener != null) {
                        listener.onEmailVerified(email);
                    }
                }

                @Override
                public void onError(NetworkResponse response) {
                    hideProgress();
                    if (response != null) {
                        // A 400 is shown as a malformed code and a 404 as a wrong one; 500 and any
                        // other status share the server toast.
                        switch (response.statusCode) {
                            case 400:
                                Toast.makeText(getActivity(), R.string.please_enter_six_digit_verificaiton_code, Toast.LENGTH_SHORT).show();
                                break;
                            case 404:
                                Toast.makeText(getActivity(), R.string.wrong_verification_code, Toast.LENGTH_SHORT).show();
                                break;
                            case 500:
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
            });

        } else {

            // Registration path; its responses are handled exactly like those of the email-change
            // branch above.
            verificationCodeRequest = Account.verifyEmailWithCode(getActivity(), email, code, new RequestResult() {

                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "email verification response = " + response);
                    hideProgress();
                    handler.removeCallbacks(runnable);
                    Toast.makeText(getActivity(), R.string.email_updated, Toast.LENGTH_SHORT).show();
                    UserDetails.getInstance(getActivity()).setEmail(email);
                    UserDetails.getInstance(getActivity()).save();
                    if (listener != null) {
                        listener.onEmailVerified(email);
                    }
                }

                @Override
                public void onError(NetworkResponse response) {
                    hideProgress();
                    if (response != null) {
                        switch (response.statusCode) {
                            case 400:
                                Toast.makeText(getActivity(), R.string.please_enter_six_digit_verificaiton_code, Toast.LENGTH_SHORT).show();
                                break;
                            case 404:
                                Toast.makeText(getActivity(), R.string.wrong_verification_code, Toast.LENGTH_SHORT).show();
                                break;
                            case 500:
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
            });
        }
    }

    /**
     * Locks the code field and the verify button only; the try-again link's enabled state is left
     * to the countdown.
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

    /**
     * Stops the countdown and cancels any pending request so neither touches views after the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (verificationCodeRequest != null) {
            verificationCodeRequest.cancel();
        }
    }

    /**
     * Implemented by the host activity, which receives the address that was just verified and
     * saved.
     */
    public interface OnEmailVerifiedListener {
        void onEmailVerified(String email);
    }

    /**
     * Restarts the countdown before asking for a new code, so the link is disabled again at once;
     * a successful resend does not stop the countdown.
     */
    @OnClick(R.id.try_again)
    void tryAgain() {
        startCountDown();
        showProgress();
        verificationCodeRequest = Account.requestEmailVerificationCode(getActivity(), email, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "email on response  = " + response);
                hideProgress();
                Toast.makeText(getActivity(), R.string.verification_code_sent, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onError(NetworkResponse response) {
                hideProgress();
                // no response means the request never reached the server
                if (response == null) {
                    Toast.makeText(getActivity(), R.string.please_check_your_internet_connection, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d(TAG, "response = " + response.statusCode);
                // Here a 400 means the address is already registered and a 500 a server fault; any
                // other status falls back to the connectivity message.
                switch (response.statusCode) {
                    case 400:
                        Toast.makeText(getActivity(), R.string.email_already_registered, Toast.LENGTH_SHORT).show();
                        break;
                    case 500:
                        Toast.makeText(getActivity(), R.string.there_was_problem_connecting_to_server_try_again, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(getActivity(), R.string.please_check_your_internet_connection, Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onNullParams() {
                hideProgress();
                Toast.makeText(getActivity(), R.string.something_went_wrong_please_reregister, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                hideProgress();
            }
        });


    }
}
