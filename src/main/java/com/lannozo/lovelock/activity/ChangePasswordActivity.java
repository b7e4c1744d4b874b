/*
 * Collects the current and a new password, checks the new one locally, then submits both through
 * Account.changePassword and reacts to the outcome. changePassword runs the checks, hides the
 * keyboard, locks the form with showProgress and stores the returned request. Each callback calls
 * hideProgress to unlock the form. Success shows a toast and closes the screen, while failures map
 * to a field error or a toast. onDestroy cancels any request still stored in the field.
 */
package com.lannozo.lovelock.activity;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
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
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.Utils;

public class ChangePasswordActivity extends AppCompatActivity {
    private final String TAG = "lovelockChngPassFrag";
    @BindView(R.id.progress) ProgressBar progress;
    @BindView(R.id.old_password_field) TextInputEditText oldPasswordField;
    @BindView(R.id.old_password_field_layout) TextInputLayout oldPasswordFieldLayout;
    @BindView(R.id.new_password_field) TextInputEditText newPasswordField;
    @BindView(R.id.new_password_field_layout) TextInputLayout newPasswordFieldLayout;
    @BindView(R.id.confirmBtn) Button confirmBtn;

    /**
     * Holds the latest request so onDestroy can cancel it; stays null until a submission passes
     * every local check.
     */
    private StringRequest changePasswordRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.confirmBtn)
    public void changePassword() {
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();

        // Checks run in order and stop at the first failure, so only one error is shown per
        // attempt. The errors of the previous attempt are cleared first.
        oldPasswordFieldLayout.setErrorEnabled(false);
        newPasswordFieldLayout.setErrorEnabled(false);
        if (oldPassword.isEmpty()) {
            oldPasswordFieldLayout.setErrorEnabled(true);
            oldPasswordFieldLayout.setError(getString(R.string.password_empty));
            return;
        }

        if (newPassword.isEmpty()) {
            newPasswordFieldLayout.setErrorEnabled(true);
            newPasswordFieldLayout.setError(getString(R.string.password_empty));
            return;
        }

        // The character checks run before the length check, so a short input like "abc" gets the
        // capital-letter error, not the length one.
        if (!Utils.Password.hasAtLeastOneLowerCase(newPassword)) {
            newPasswordFieldLayout.setErrorEnabled(true);
            newPasswordFieldLayout.setError(getString(R.string.password_should_contain_at_least_one_small_letter));
            return;
        }

        if (!Utils.Password.hasAtLeastOneUpperCase(newPassword)) {
            newPasswordFieldLayout.setErrorEnabled(true);
            newPasswordFieldLayout.setError(getString(R.string.password_should_contain_at_least_one_capital_letter));
            return;
        }

        if (!Utils.Password.hasAtLeastOneDigit(newPassword)) {
            newPasswordFieldLayout.setErrorEnabled(true);
            newPasswordFieldLayout.setError(getString(R.string.password_should_contain_at_least_one_number));
            return;
        }

        // Length counts UTF-16 chars; "Abcdef1" has 7 and fails here, while "Abcdefg1" has 8 and
        // passes.
        if (newPassword.length() < 8) {
            newPasswordFieldLayout.setErrorEnabled(true);
            newPasswordFieldLayout.setError(getString(R.string.password_should_be_at_least_eight_characters));
            return;
        }

        // Compared last and case-sensitively, so this error only appears once the new password
        // meets every format rule.
        if (oldPassword.equals(newPassword)) {
            newPasswordFieldLayout.setErrorEnabled(true);
            newPasswordFieldLayout.setError(getString(R.string.new_password_should_be_different_than_old_password));
            return;
        }

        hideKeyboard();

        // Disabling the button before sending keeps a second request from starting while one is
        // pending.
        showProgress();

        // The callbacks run after this method has returned; each unlocks the form first, and
        // success then also finishes the screen.
        changePasswordRequest = Account.changePassword(this, oldPassword, newPassword, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "change password = " + response);

                hideProgress();

                Toast.makeText(ChangePasswordActivity.this, R.string.password_changed_successfully, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(NetworkResponse response) {
                hideProgress();
                // A null response is treated as a connection problem; otherwise 400 flags the new
                // password, 404 the old one, and any other code shows a generic server toast.
                if (response != null) {
                    switch (response.statusCode) {
                        case 400:
                            newPasswordFieldLayout.setErrorEnabled(true);
                            newPasswordFieldLayout.setError(getString(R.string.password_format_is_incorrect));
                            break;
                        case 404:
                            oldPasswordFieldLayout.setErrorEnabled(true);
                            oldPasswordFieldLayout.setError(getString(R.string.your_old_password_is_incorrect));
                            break;
                        default:
                            Toast.makeText(ChangePasswordActivity.this, R.string.cannot_connect_to_server, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else
                    Toast.makeText(ChangePasswordActivity.this, R.string.please_check_your_internet_connection, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNullParams() {
                hideProgress();
                Toast.makeText(ChangePasswordActivity.this, R.string.something_went_wrong_try_again, Toast.LENGTH_SHORT).show();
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
        // The field is null when no attempt got past validation, hence the check.
        if (changePasswordRequest != null)
            changePasswordRequest.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Skipped when no view has focus, since the window token comes from the focused view.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        super.onBackPressed();
    }

    /**
     * Disables the inputs, their layouts and the button together; hideProgress reverses exactly
     * these five calls and hides the spinner.
     */
    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
        oldPasswordField.setEnabled(false);
        oldPasswordFieldLayout.setEnabled(false);
        newPasswordField.setEnabled(false);
        newPasswordFieldLayout.setEnabled(false);
        confirmBtn.setEnabled(false);
    }

    private void hideProgress() {
        progress.setVisibility(View.GONE);
        oldPasswordField.setEnabled(true);
        oldPasswordFieldLayout.setEnabled(true);
        newPasswordField.setEnabled(true);
        newPasswordFieldLayout.setEnabled(true);
        confirmBtn.setEnabled(true);
    }
}
