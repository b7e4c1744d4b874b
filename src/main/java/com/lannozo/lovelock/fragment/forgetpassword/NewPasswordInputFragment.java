/*
 * Runs the final step of a password reset: the user enters a verification code and a new password,
 * both are checked locally, and then they are sent with the stored email to
 * Account.resetPasswordWithCode. On success the host activity is told through
 * OnPasswordChangedListener, which the host must implement or onAttach throws. The try-again link
 * asks Account to resend the code and, only when that succeeds, starts a one-second Handler
 * countdown that keeps the link disabled until it ends. The latest network request and the
 * countdown runnable are kept in fields so onDestroy can cancel both.
 */
package com.lannozo.lovelock.fragment.forgetpassword;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.lannozo.lovelock.receiver.SMSReceiver;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

public class NewPasswordInputFragment extends Fragment {
    private static final int REQUEST_SMS_PERMISSION = 456;

    /**
     * Bound to the thread that creates the fragment; the countdown runnable reposts itself here
     * once per second.
     */
    private Handler handler = new Handler();
    @BindView(R.id.verification_code_input_msg)
    TextView verificationCodeInputText;
    @BindView(R.id.verification_code_input)
    TextInputEditText tieVerificationCode;
    @BindView(R.id.verification_code_layout)
    TextInputLayout tilVerificationCode;
    @BindView(R.id.password_field)
    TextInputEditText passwordField;
    @BindView(R.id.password_field_layout)
    TextInputLayout passwordFieldLayout;
    @BindView(R.id.progress)
    ProgressBar progress;
    @BindView(R.id.confirmBtn)
    Button confirmBtn;
    @BindView(R.id.try_again)
    TextView tryAgain;

    /**
     * Holds whichever request was started last, a reset or a resend, so onDestroy can cancel it.
     */
    private StringRequest resetPasswordRequest;
    private String email;
    private String code;
    /**
     * Kept in fields at click time so the success callback can hand the same password to the
     * listener.
     */
    private String password;
    private OnPasswordChangedListener listener;
    private Runnable runnable;
    private int counter;
    private final String TAG = "lovelockNewPassFrag";

    /**
     * Stays true when the fragment has no arguments, so the toolbar shows by default.
     */
    private boolean showToolbar = true;

    public NewPasswordInputFragment() {}

    /**
     * Checks the host here and in the Activity overload, so the listener is set whichever overload
     * the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPasswordChangedListener) {
            listener = (OnPasswordChangedListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement OnPasswordChangedListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnPasswordChangedListener) {
            listener = (OnPasswordChangedListener) activity;
        }
        else {
            throw new RuntimeException(activity.toString() + " must implement OnPasswordChangedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so later callbacks do not reach an activity the fragment has left.
        listener = null;
    }

    public static NewPasswordInputFragment newInstance(String email, boolean showToolbar) {
        NewPasswordInputFragment fragment = new NewPasswordInputFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putBoolean("show_toolbar", showToolbar);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstance(email, true).
     */
    public static NewPasswordInputFragment newInstance(String email) {
        NewPasswordInputFragment fragment = new NewPasswordInputFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putBoolean("show_toolbar", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, email stays null and is shown and sent as null.
        if (getArguments() != null) {
            email = getArguments().getString("email");
            showToolbar = getArguments().getBoolean("show_toolbar");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_password_input, container, false);
        // Must run before any bound field is used, including verificationCodeInputText two lines
        // below.
        ButterKnife.bind(this, view);

        // The toolbar is not a bound field, so it is looked up directly and only its visibility is
        // set.
        View toolbar = view.findViewById(R.id.toolbar);
        toolbar.setVisibility(showToolbar ? View.VISIBLE : View.GONE);

        verificationCodeInputText.setText(email);

        return view;
    }

    /**
     * Trace: counter starts at 60 and the first run happens at once, showing 59. Each later run a
     * second apart lowers it by one, so 1 is reached after 58 seconds. The run after that, about
     * 59 seconds from the start, re-enables the link and does not repost.
     */
    private void startCountDown() {
        counter = 60;
        tryAgain.setEnabled(false);
        runnable = new Runnable() {
            @Override
            public void run() {
                if (counter == 1) {
                    // getString throws if the fragment has been detached while the countdown is
                    // still posted; catching it stops the runnable from crashing the app.
                    try {
                        tryAgain.setEnabled(true);
                        tryAgain.setText(getString(R.string.didn_t_receive_the_code_try_again));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    handler.removeCallbacks(this);
                } else {
                    counter--;
                    try {
                        tryAgain.setText(getString(R.string.didn_t_receive_the_code_try_again_counter, counter));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    // Reposting is what keeps the countdown going; leaving this out stops it after
                    // one tick.
                    handler.postDelayed(this, 1000);
                }
            }
        };

        handler.removeCallbacks(runnable);
        handler.post(runnable);
    }

    @OnClick(R.id.confirmBtn)
    public void resetPassword() {
        // The code is trimmed but the password is not, so spaces count toward the password rules
        // and are sent as typed.
        code = tieVerificationCode.getText().toString().trim();
        password = passwordField.getText().toString();

        Log.d(TAG, "verification code length = " + code.length());

        // Only the length is checked, not whether the characters are digits. For example, "12345 "
        // trims to five characters and fails, while "abcdef" passes.
        if (code.length() != 6) {
            tilVerificationCode.setErrorEnabled(true);
            tilVerificationCode.setError(getString(R.string.please_enter_six_digit_verificaiton_code));
            return;
        }
        else tilVerificationCode.setErrorEnabled(false);

        // Rules are checked in order and only the first one that fails is shown. For example,
        // "abcdefg1" fails the capital-letter rule even though it is long enough, and "Ab1" passes
        // the first three rules but fails the length rule.
        if (password.isEmpty()) {
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.password_empty));
            return;
        } else if (!Utils.Password.hasAtLeastOneLowerCase(password)) {
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.password_should_contain_at_least_one_small_letter));
            return;
        } else if (!Utils.Password.hasAtLeastOneUpperCase(password)) {
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.password_should_contain_at_least_one_capital_letter));
            return;
        } else if (!Utils.Password.hasAtLeastOneDigit(password)) {
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.password_should_contain_at_least_one_number));
            return;
        } else if (password.length() < 8) {
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.password_should_be_at_least_eight_characters));
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getCurrentFocus can be null when no view holds focus, and then there is no window token
        // to hide the keyboard from.
        if (imm != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Disabling the inputs and the button stops a second submit while the request is running;
        // every callback below calls hideProgress to undo this.
        showProgress();

        resetPasswordRequest = Account.resetPasswordWithCode(getActivity(), email, password, code, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "phone verification response (change) = " + response);
                hideProgress();
                Toast.makeText(getActivity(), R.string.verification_successful, Toast.LENGTH_SHORT).show();
                // Passes the email and the new password to the host, which decides what comes
                // next.
                listener.onPasswordChange(email, password);
            }

            @Override
            public void onError(NetworkResponse response) {
                hideProgress();
                if (response != null) {
                    // 400 reuses the six-digit-code message, 404 means a wrong code, and any other
                    // status gets a general server message.
                    switch (response.statusCode) {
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
                }
                else {
                    Toast.makeText(getActivity(), R.string.please_check_your_internet_connection, Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "the response is :" + response);
                }
            }

            @Override
            public void onNullParams() {
                hideProgress();
                Toast.makeText(getActivity(), R.string.something_went_wrong_please_reverify_email_with_verification_code, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                // A cancelled request only restores the controls, with no message.
                hideProgress();
            }
        });
    }

    /**
     * Disables the same controls that hideProgress enables, so the two calls must stay paired.
     */
    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
        passwordField.setEnabled(false);
        tilVerificationCode.setEnabled(false);
        tieVerificationCode.setEnabled(false);
        confirmBtn.setEnabled(false);
    }

    private void hideProgress() {
        progress.setVisibility(View.GONE);
        passwordField.setEnabled(true);
        tieVerificationCode.setEnabled(true);
        tilVerificationCode.setEnabled(true);
        confirmBtn.setEnabled(true);
    }

    @OnClick(R.id.try_again)
    void tryAgain() {
        showProgress();

        resetPasswordRequest = Account.requestResetPasswordVerificationCode(getActivity(), email, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "phone on response  = " + response);
                hideProgress();
                Toast.makeText(getActivity(), R.string.verification_code_sent, Toast.LENGTH_SHORT).show();
                startCountDown();
            }

            @Override
            public void onError(NetworkResponse response) {
                hideProgress();
                // A null response returns early because the status-code switch below would
                // dereference it.
                if (response == null) {
                    Toast.makeText(getActivity(), R.string.please_check_your_internet_connection, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d(TAG, "response = " + response.statusCode);
                // 400 and 500 have their own messages, and any other status is shown as a
                // connection problem.
                switch (response.statusCode) {
                    case 400:
                        Toast.makeText(getActivity(), R.string.phone_already_registered, Toast.LENGTH_SHORT).show();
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the runnable stops a countdown that is still ticking from touching views after
        // destruction.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (resetPasswordRequest != null) resetPasswordRequest.cancel();
        // Clears the SMS listener that SMSReceiver holds globally, so it no longer points at this
        // fragment.
        SMSReceiver.setOnSmsReceivedListener(null);
    }

    /**
     * Implemented by the host activity and called once a reset succeeds.
     */
    public interface OnPasswordChangedListener {
        void onPasswordChange(String email, String password);
    }
}
