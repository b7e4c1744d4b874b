/*
 * Checks an email address and asks the server to send a verification code to it, as the first step
 * of resetting a password. newInstance puts the toolbar setting into the arguments, onCreate reads
 * it, and onCreateView applies it after ButterKnife binds the views. next validates the address,
 * locks the form through showProgress and sends the request; each callback unlocks the form with
 * hideProgress. On success the fragment is swapped for NewPasswordInputFragment with the same
 * address and toolbar setting, and onDestroy cancels any request still pending.
 */
package com.lannozo.lovelock.fragment.forgetpassword;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.adapter.CountryListAdapter;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

public class EmailInputFragment extends Fragment {

    private final String TAG = "lovelockEmailInputFrag";

    /**
     * Argument key shared by newInstance and onCreate.
     */
    public static final String SHOW_TOOLBAR = "show_toolbar";

    @BindView(R.id.email_field)
    TextInputEditText emailField;

    @BindView(R.id.email_field_layout)
    TextInputLayout emailFieldLayout;

    @BindView(R.id.nextBtn)
    Button nextBtn;
    @BindView(R.id.progress)
    ProgressBar progress;
    private CountryListAdapter adapter;
    private StringRequest resetPasswordRequest;
    /**
     * Without arguments the toolbar is shown.
     */
    private boolean showToolbar = true;

    public static EmailInputFragment newInstance(boolean showToolbar) {
        Bundle args = new Bundle();
        EmailInputFragment fragment = new EmailInputFragment();
        args.putBoolean(SHOW_TOOLBAR, showToolbar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            showToolbar = getArguments().getBoolean(SHOW_TOOLBAR);
        }
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_input, container, false);
        // Binding fills the annotated fields, which are null until this runs, so update and next
        // need the view to exist.
        ButterKnife.bind(this, view);

        view.findViewById(R.id.toolbar).setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Prefills the field; call it only after onCreateView, since emailField is bound there.
     */
    public void update(String email) {
        emailField.setText(email);
    }

    @OnClick(R.id.nextBtn)
    void next() {
        // Checks run in order and stop at the first failure: empty input, then a malformed
        // address, then an address equal to the one already stored for this user; each shows its
        // message on the layout.
        emailFieldLayout.setErrorEnabled(false);
        final String email = emailField.getText().toString().trim();

        if (email.isEmpty()) {
            emailFieldLayout.setErrorEnabled(true);
            emailFieldLayout.setError(getString(R.string.please_enter_your_email));
        }
        else if (!Utils.Email.isValidEmail(email)) {
            emailFieldLayout.setErrorEnabled(true);
            emailFieldLayout.setError(getString(R.string.invalid_email));
        }
        else if (email.equals(UserDetails.getInstance(getActivity()).getEmail())) {
            emailFieldLayout.setErrorEnabled(true);
            emailFieldLayout.setError(getString(R.string.this_email_is_already_associated_with_your_account));
        }
        else {
            // The keyboard is hidden only when the service exists and some view has focus, because
            // the window token comes from that focused view.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // Locking the field and button before sending prevents a second submit while a request
            // is pending.
            showProgress();
            resetPasswordRequest = Account.requestResetPasswordVerificationCode(getActivity(), email, new RequestResult() {
                @Override
                public void onResponse(String result) {
                    Log.d(TAG, "reset password response = " + result);
                    hideProgress();
                    Toast.makeText(getActivity(), R.string.verification_code_sent, Toast.LENGTH_SHORT).show();

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    // The next step gets the trimmed address so it works on the same account;
                    // without addToBackStack, Back does not return to this screen.
                    fragmentTransaction.replace(R.id.forget_password_container, NewPasswordInputFragment.newInstance(email, showToolbar));
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();
                }

                @Override
                public void onError(NetworkResponse response) {
                    hideProgress();
                    // A null response is treated as no connection. With a response, 404 and 400
                    // get their own messages and any other status gets a generic server error; the
                    // 400 message is set on the edit text itself rather than on the layout.
                    if (response != null) {
                        Log.d(TAG, "response = " + response.statusCode);
                        switch (response.statusCode) {
                            case 404:
                                Toast.makeText(getActivity(), R.string.phone_number_not_registered, Toast.LENGTH_SHORT).show();
                                break;
                            case 400:
                                emailField.setError(getString(R.string.email_already_registered));
                                break;
                            default:
                                Toast.makeText(getActivity(), R.string.there_was_problem_connecting_to_server_try_again, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(getActivity(), R.string.please_check_your_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onNullParams() {
                    // Unlocks the form and tells the user to register again.
                    hideProgress();
                    Toast.makeText(getActivity(), R.string.something_went_wrong_please_reregister, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() {
                    // A cancelled request only unlocks the form, with no message.
                    hideProgress();
                }
            });
        }
    }

    /**
     * showProgress and hideProgress toggle the same three views together, so the form is either
     * fully locked with the spinner showing or fully usable.
     */
    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
        emailField.setEnabled(false);
        nextBtn.setEnabled(false);
    }

    private void hideProgress() {
        progress.setVisibility(View.GONE);
        emailField.setEnabled(true);
        nextBtn.setEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // resetPasswordRequest is null if next never sent a request; otherwise the pending request
        // is cancelled when the fragment is destroyed.
        if (resetPasswordRequest != null) {
            resetPasswordRequest.cancel();
        }
    }
}
