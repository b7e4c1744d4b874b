/*
 * Collects the user's email, checks it locally and asks the server to send a verification code to
 * it. next rejects an empty or malformed address, hides the keyboard, locks the form and sends the
 * request through Account.requestEmailVerificationCode. Every callback unlocks the form through
 * hideProgress. On success it swaps in EmailVerificationCompleteFragment with the same email, and
 * onDestroy cancels a request that is still in flight.
 */
package com.lannozo.lovelock.fragment.completeProfile;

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
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

public class EmailInputCompleteFragment extends Fragment {
  private final String TAG = "lovelockEmailInputFrag";
  private TextInputEditText emailField;
  private TextInputLayout emailFieldLayout;
  private StringRequest emailVerificationRequest;
  private String email;
  private Button nextBtn;
  private ProgressBar progress;
  private boolean loggedInFromFb = false;
  private boolean loggedInFromBackend = false;
  private boolean settingsOnly;

  /**
   * The arguments bundle is empty, so nothing is passed in.
   */
  public static EmailInputCompleteFragment newInstance() {
    Bundle args = new Bundle();
    EmailInputCompleteFragment fragment = new EmailInputCompleteFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    if (getArguments() != null) {
      Bundle args = getArguments();
    }
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(
        R.layout.fragment_email_input, container, false);

    emailField = rootView.findViewById(R.id.email_field);

    emailFieldLayout = rootView.findViewById(R.id.email_field_layout);

    if (email != null) {
      emailField.setText(email);
      emailField.setSelection(email.length());
    }

    nextBtn = rootView.findViewById(R.id.nextBtn);

    progress = rootView.findViewById(R.id.progress);

    nextBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        next();
      }
    });
    return rootView;
  }

  private void next() {
    emailFieldLayout.setErrorEnabled(false);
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
    // getCurrentFocus can be null when no view has focus, and getWindowToken would then throw,
    // which is why the guard checks it.
    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    // hide the keyboard if a view has focus
    if (inputManager != null && getActivity().getCurrentFocus() != null) {
      inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    }
    showProgress();
    // The request and the next fragment get the trimmed text that the checks passed.
    emailVerificationRequest = Account.requestEmailVerificationCode(getActivity(),
        email, new RequestResult() {
          @Override public void onResponse(String response) {
            Log.d(TAG, "email on response "
                + " = " + "loggedInFromFb" + "= " + loggedInFromFb + " loggedInFromBackend = "
                + loggedInFromBackend + " settingsOnly" + "= " + settingsOnly);
            hideProgress();
            Toast.makeText(getActivity(), R.string.verification_code_sent, Toast.LENGTH_SHORT)
                .show();
            // This uses replace with no back stack entry, so this screen is removed rather than
            // kept behind the verification step.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.complete_profile,
                EmailVerificationCompleteFragment.newInstance(email));
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
          }

          @Override public void onError(NetworkResponse response) {
            hideProgress();
            // A null response means no HTTP reply reached the app and gets the connectivity
            // message. Status 400 is read as the email being taken and is shown on the field. Any
            // other status, such as 500, gets the generic server toast.
            if (response != null) {
              Log.d(TAG, "response = " + response.statusCode);
              if (response.statusCode != 400) {
                Toast.makeText(getActivity(), R.string.there_was_problem_connecting_to_server_try_again,
                    Toast.LENGTH_SHORT).show();
              } else {
                emailFieldLayout.setErrorEnabled(true);
                emailFieldLayout.setError(
                    getString(R.string.someone_has_taken_this_email));
              }
            } else {
              Toast.makeText(getActivity(),R.string.please_check_your_internet_connection,
                  Toast.LENGTH_SHORT).show();
            }
          }

          @Override public void onNullParams() {
            hideProgress();
            Toast.makeText(getActivity(),
                R.string.something_went_wrong_please_reregister, Toast.LENGTH_SHORT)
                .show();
          }

          @Override public void onCancel() {
            hideProgress();
          }
        });
  }

  /**
   * Cancelling the pending request stops Volley from delivering a callback that would touch views
   * and getActivity() after the fragment is gone.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    if (emailVerificationRequest != null) {
      emailVerificationRequest.cancel();
    }
  }

  /**
   * Locks the field and button while the request is pending, so the email cannot be edited or sent
   * twice. hideProgress undoes all four changes.
   */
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
