/*
 * Collects an email address for registration or an email change, checks it locally, asks the
 * server to send a verification code to it, and on success swaps the registration container over
 * to the code-entry screen. The address and a change-email flag arrive as fragment arguments from
 * newInstance and are read in onCreate. The address prefills the field in onCreateView, and the
 * flag is passed unchanged to the next fragment. Only one code request is tracked at a time;
 * onDestroy cancels it, and the input controls stay disabled while it is pending.
 */
package com.lannozo.lovelock.fragment.registration;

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

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

public class EmailInputFragment extends Fragment {

    private final String TAG = "lovelockEmailInputFrag";
    private String email;
    private StringRequest emailVerificationRequest;
    private TextInputEditText emailField;
    private Button nextBtn;
    private ProgressBar progress;
    private TextInputLayout emailFieldLayout;
    private boolean shouldChangeEmail;

    /**
     * Packs the optional prefill address and the flag into arguments so they survive the framework
     * recreating the fragment; the keys must match the ones read in onCreate.
     */
    public static EmailInputFragment newInstance(String email,boolean shouldChangeEmail) {
        Bundle bundle = new Bundle();
        EmailInputFragment fragment = new EmailInputFragment();
        bundle.putString("email", email);
        bundle.putBoolean("should_change_email",shouldChangeEmail);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // Null when no address was passed, which leaves the field empty in onCreateView.
            email = bundle.getString("email", null);
            shouldChangeEmail = bundle.getBoolean("should_change_email", false);
        }
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_email_input, container, false);
        emailField = v.findViewById(R.id.email_field);
        emailFieldLayout = v.findViewById(R.id.email_field_layout);

        if (email != null) {
            emailField.setText(email);
            // Puts the cursor after the prefilled text, for example at position 13 for a
            // 13-character address, so typing appends to it.
            emailField.setSelection(email.length());
        }
        nextBtn = v.findViewById(R.id.nextBtn);
        progress = v.findViewById(R.id.progress);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        return v;
    }

    /**
     * Runs three checks in turn and stops at the first failure, showing its message under the
     * field; only an address that passes all of them is sent to the server.
     */
    private void next() {
        // reset
        emailFieldLayout.setErrorEnabled(false);
        // This trimmed local copy shadows the field, and it is the value that gets sent and later
        // handed to the verification screen, not the prefilled one.
        String email = emailField.getText().toString().trim();
        if (email.isEmpty()) {
            emailFieldLayout.setErrorEnabled(true);
            emailFieldLayout.setError(getString(R.string.please_enter_your_email));
            return;
        }
        if (!Utils.Email.isValidEmail(email)) {
            emailFieldLayout.setErrorEnabled(true);
            emailFieldLayout.setError(getString(R.string.invalid_email));
            return;
        }
        // Rejects the address already saved for the current user; the comparison is exact after
        // trimming, so an address that differs only in letter case still passes.
        if(email.equals(UserDetails.getInstance(getActivity()).getEmail())){
            emailFieldLayout.setErrorEnabled(true);
            emailFieldLayout.setError(getString(R.string.this_email_is_already_associated_with_your_account));
            return;
        }

        // The keyboard is hidden only when some view has focus, because the window token comes
        // from that focused view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Disables the field and the button until a callback calls hideProgress, so a second tap
        // cannot start another request while one is pending.
        showProgress();
        emailVerificationRequest = Account.requestEmailVerificationCode(getActivity(), email, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "email on response  = " + response);
                hideProgress();
                Toast.makeText(getActivity(), R.string.verification_code_sent, Toast.LENGTH_SHORT).show();
                // Replaces rather than adds, so the input screen leaves the container; no
                // back-stack entry is recorded here.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Replace whatever is in the registration container with the verification fragment
                transaction.replace(R.id.registration_container, EmailVerificationFragment.newInstance(email,shouldChangeEmail));
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // Commit the transaction
                transaction.commit();
            }

            @Override
            public void onError(NetworkResponse response) {
                hideProgress();
                if (response != null) {

                    Log.d(TAG, "response = " + response.statusCode);
                    // A 400 means the server refused the address as taken; any other status,
                    // including 500, gets the generic server toast.
                    switch (response.statusCode) {
                        case 400:
                            emailFieldLayout.setErrorEnabled(true);
                            emailFieldLayout.setError(getString(R.string.someone_has_taken_this_email));
                            break;
                        case 500:
                        default:
                            Toast.makeText(getActivity(), R.string.there_was_problem_connecting_to_server_try_again, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    // A null response means no HTTP status came back at all, which is treated as a
                    // connectivity problem.
                    Toast.makeText(getActivity(), R.string.please_check_your_internet_connection, Toast.LENGTH_SHORT).show();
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
        // Cancels any request still in flight when the fragment goes away, so Volley does not
        // deliver its result afterwards.
        if (emailVerificationRequest != null) {
            emailVerificationRequest.cancel();
        }
    }

    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
        emailField.setEnabled(false);
        emailFieldLayout.setEnabled(false);
        nextBtn.setEnabled(false);
    }

    private void hideProgress() {
        progress.setVisibility(View.GONE);
        emailField.setEnabled(true);
        emailFieldLayout.setEnabled(true);
        nextBtn.setEnabled(true);
    }

}
