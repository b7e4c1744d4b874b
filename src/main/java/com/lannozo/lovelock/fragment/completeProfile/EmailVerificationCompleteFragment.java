/*
 * Lets the user enter the six-digit code sent to their email, checks it with
 * Account.verifyEmailWithCode, and on success stores the email in UserDetails and hands it to the
 * host activity through OnEmailVerifiedListener. The email arrives as the "email" argument that
 * newInstance puts in the bundle and onCreate reads back, so the fragment has to be built through
 * newInstance for the prompt and both requests to carry it. Tapping verify or "try again" starts a
 * 60-step countdown on the Handler that keeps the try-again text disabled, and stores the new
 * request in verificationCodeRequest. onDestroy stops the countdown and cancels that request.
 * showProgress and hideProgress lock and unlock the input while a request is running.
 */
package com.lannozo.lovelock.fragment.completeProfile;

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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EmailVerificationCompleteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EmailVerificationCompleteFragment extends Fragment {
    private final String TAG = "lovelockEmailVerifFrag";
    /**
     * The view fields are filled by ButterKnife.bind in onCreateView and are null before that
     * call.
     */
    @BindView(R.id.verification_code_input)
    TextInputEditText tieVerificationCode;
    @BindView(R.id.verification_code_layout)
    TextInputLayout tilVerificationCode;
    @BindView(R.id.verify_btn)
    Button verificationButton;
    @BindView(R.id.progress)
    ProgressBar progress;
    @BindView(R.id.verification_code_input_msg)
    TextView verificationCodeInputText;
    @BindView(R.id.try_again)
    TextView tryAgain;
    /**
     * Read from the arguments in onCreate; it is shown in the prompt and sent with both requests.
     */
    private String email;
    /**
     * Set in onAttach and cleared in onDetach, which is why the success callback checks it for
     * null before use.
     */
    private OnEmailVerifiedListener listener;
    /**
     * Posts the countdown ticks on the looper of the thread that creates the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Seconds left in the countdown, running from 60 down to 1.
     */
    private int counter;
    /**
     * The current countdown task, kept so that it can be removed when a new countdown starts, on
     * success, or in onDestroy.
     */
    private Runnable runnable;
    /**
     * Holds only the most recent verify or resend request, and that is the one onDestroy cancels.
     */
    private StringRequest verificationCodeRequest;
    private boolean loggedInFromFb = false;
    private boolean loggedInFromBackend = false;
    private boolean settingsOnly;

    public EmailVerificationCompleteFragment() {
        // Required empty public constructor
    }

    /**
     * The host must implement OnEmailVerifiedListener, otherwise attaching throws and the fragment
     * cannot be shown.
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

    /**
     * This is the older overload that platform versions before onAttach(Context) call, and it
     * applies the same rule to the host.
     */
    @SuppressWarnings("deprecation")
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
        // Dropping the reference keeps a response that arrives after detach from calling into a
        // detached activity.
        listener = null;
    }

    /**
     * this method will return a new instance of the fragment for the given email
     *
     */
    public static EmailVerificationCompleteFragment newInstance(String email) {
        // Arguments live in a Bundle so the email survives when the framework recreates the
        // fragment with its empty constructor.
        Bundle args = new Bundle();
        EmailVerificationCompleteFragment fragment = new EmailVerificationCompleteFragment();
        args.putString("email", email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Arguments are null when the plain constructor was used, and in that case email stays
        // null.
        if (getArguments() != null) {
            email = getArguments().getString("email");
        }
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_verfication, container, false);
        ButterKnife.bind(this, rootView);
        // set the message to the input text
        verificationCodeInputText.setText(getString(R.string.please_enter_verification_code_sent_to_email, email));
        return rootView;
    }

    /**
     * this method will set object for the handler to countdown from 60 and show the message on the text view
     *
     */
    private void startCountDown() {
        // Worked example of the countdown: the first tick runs at once, lowers 60 to 59 and shows
        // 59. Each later tick lowers the count again and reposts itself 1000 ms later. When a tick
        // finds the counter at 1, about 59 seconds in, it re-enables try-again and stops
        // reposting.
        counter = 60;
        // Keeps the user from asking for another code until the countdown ends.
        tryAgain.setEnabled(false);
        // a countdown still running from an earlier start is stopped first
        handler.removeCallbacks(runnable);
        runnable = new Runnable() {
            @Override
            public void run() {
                // getString needs the fragment attached, so each call is wrapped in a try to keep
                // a tick that fires after detach from crashing the Handler.
                if (counter == 1) {
                    try {
                        tryAgain.setEnabled(true);
                        tryAgain.setText(getString(R.string.didn_t_receive_the_code_try_again));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // No repost here ends the chain, and removeCallbacks also drops any queued
                    // copy of this task.
                    handler.removeCallbacks(this);
                } else {
                    counter--;
                    try {
                        tryAgain.setText(getString(R.string.didn_t_receive_the_code_try_again_counter, counter));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    handler.postDelayed(this, 1000);
                }
            }
        };
        // Posting right away, rather than after a delay, makes the first number appear at once.
        handler.post(runnable);
    }

    /**
     * this method will run on the verify btn click
     *
     */
    @OnClick(R.id.verify_btn)
    void verify() {
        // Trimming means surrounding spaces are not counted. Only the length is checked here, so
        // any six characters pass through to the server.
        String code = tieVerificationCode.getText().toString().trim();
        Log.d(TAG, "verification code length = " + code.length());
        if (code.length() == 6) {
            tilVerificationCode.setErrorEnabled(false);
            // The input is locked before the request is sent, so a second tap cannot send the code
            // again while the first is still running.
            showProgress();
            startCountDown();

            // make the verification for the email
            verificationCodeRequest = Account.verifyEmailWithCode(getActivity(), email, code, new RequestResult() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "email verification response = " + response);
                    hideProgress();
                    // The code was accepted, so the countdown is stopped and try-again stays as it
                    // is.
                    handler.removeCallbacks(runnable);
                    Toast.makeText(getActivity(), R.string.email_updated, Toast.LENGTH_SHORT).show();
                    // The email is saved before the listener is told, so the host already finds it
                    // stored.
                    UserDetails.getInstance(getActivity()).setEmail(email);
                    UserDetails.getInstance(getActivity()).save();
                    if (listener != null) {
                        Log.d(TAG, "the listener us " + listener);
                        listener.onEmailVerified(email);
                    }
                }

                @Override
                public void onError(NetworkResponse response) {
                    // On failure the countdown keeps running, and try-again stays disabled until
                    // it reaches 1.
                    hideProgress();
                    if (response != null) {
                        // The server status picks the message: 404 means a wrong code, 400 means a
                        // malformed code, and any other status gets a generic server message. A
                        // null response means no HTTP reply came back at all.
                        switch (response.statusCode) {
                            case 404:
                                Toast.makeText(getActivity(), R.string.wrong_verification_code, Toast.LENGTH_SHORT).show();
                                break;
                            case 400:
                                Toast.makeText(getActivity(), R.string.please_enter_six_digit_verificaiton_code, Toast.LENGTH_SHORT).show();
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
            });
        } else {
            // The field error is shown inline instead of sending a request.
            tilVerificationCode.setErrorEnabled(true);
            tilVerificationCode.setError(getString(R.string.please_enter_six_digit_verificaiton_code));
        }
    }

    /**
     * Shows the spinner and disables the button and input so the code cannot be changed or resent
     * while waiting.
     */
    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
        verificationButton.setEnabled(false);
        tieVerificationCode.setEnabled(false);
        tilVerificationCode.setEnabled(false);
    }

    /**
     * Undoes showProgress, and every callback of both requests calls it.
     */
    private void hideProgress() {
        progress.setVisibility(View.GONE);
        verificationButton.setEnabled(true);
        tieVerificationCode.setEnabled(true);
        tilVerificationCode.setEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removing the task stops ticks that would otherwise touch views after the fragment is
            // gone.
            handler.removeCallbacks(runnable);
        }
        if (verificationCodeRequest != null) {
            // In Volley, a cancelled request does not deliver its response, so no callback runs
            // against the destroyed fragment.
            verificationCodeRequest.cancel();
        }
    }

    /**
     * will run on the try again btn click.
     * */
    @OnClick(R.id.try_again)
    void tryAgain() {
        // The countdown is restarted before the resend, so try-again stays disabled while the new
        // code is on its way.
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
                if (response == null) {
                    Toast.makeText(getActivity(), R.string.please_check_your_internet_connection, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d(TAG, "response = " + response.statusCode);
                // For the resend, 400 is read as the email already being registered, 500 as a
                // server problem, and any other status as a connection problem.
                switch (response.statusCode) {
                    case 500:
                        Toast.makeText(getActivity(), R.string.there_was_problem_connecting_to_server_try_again, Toast.LENGTH_SHORT).show();
                        break;
                    case 400:
                        Toast.makeText(getActivity(), R.string.email_already_registered, Toast.LENGTH_SHORT).show();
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

    // an interface to get the email call back
    public interface OnEmailVerifiedListener {
        void onEmailVerified(String email);
    }
}
