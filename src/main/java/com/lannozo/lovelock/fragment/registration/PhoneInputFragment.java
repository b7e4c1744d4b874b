/*
 * Takes a country code and a phone number, validates them, and asks the server through
 * Account.requestPhoneVerificationCode to send a verification code. ButterKnife binds the views in
 * onCreateView. Focusing or tapping the country code field opens a dialog listing
 * RegistrationActivity.countries, and picking one writes its code into the field. The inputs are
 * disabled while the request runs. Success replaces the screen with PhoneVerificationFragment,
 * carrying the code, the number and the change-phone flag; failure shows a message that depends on
 * the error. A pending request is cancelled when the fragment is destroyed.
 */
package com.lannozo.lovelock.fragment.registration;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.activity.RegistrationActivity;
import com.lannozo.lovelock.adapter.CountryListAdapter;
import com.lannozo.lovelock.adapter.objects.Country;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Log;

public class PhoneInputFragment extends Fragment{
    private final String TAG = "PhoneInputFragment";
    private CountryListAdapter adapter;
    private StringRequest phoneVerificationRequest;
    /**
     * Read from the arguments; false when the key is absent. It is only forwarded to the
     * verification step.
     */
    private boolean shouldChangePhone;

    @BindView(R.id.country_code_field)
    EditText countryCodeField;
    @BindView(R.id.phone_field)
    EditText phoneField;
    @BindView(R.id.nextBtn)
    Button nextBtn;
    @BindView(R.id.progress)
    ProgressBar progress;
    private static final int REQUEST_SMS_PERMISSION = 954;


    public static PhoneInputFragment newInstance(boolean shouldChangePhone){
        Bundle args = new Bundle();
        PhoneInputFragment fragment = new PhoneInputFragment();
        args.putBoolean("should_change_phone", shouldChangePhone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if(getArguments() != null){
            // The default false covers arguments that lack the key.
            shouldChangePhone = getArguments().getBoolean("should_change_phone", false);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_phone_input, container, false);
        // Must run before any bound field is touched; until then countryCodeField and the others
        // are null.
        ButterKnife.bind(this, rootView);
        countryCodeField.setText(UserDetails.COUNTRY_CODE_DEFAULT);
        // Built from the shared static country list, which must already be filled when this view
        // is created.
        adapter = new CountryListAdapter(getActivity(), RegistrationActivity.countries);

        countryCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    showCountryList();
                }
            }
        });

        return rootView;
    }

    /**
     * Lets the host fill both fields. It works only after onCreateView, because the fields are set
     * by binding.
     */
    public void update(String countryCode, String phone){
        countryCodeField.setText(countryCode);
        phoneField.setText(phone);
    }


    @OnClick(R.id.country_code_field)
    void showCountryList(){
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getString(R.string.select_country));
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        b.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Country) adapter.getItem(which)).getShortName();
                // Dashes are removed before formatting with the country_code string, so a code
                // "1-876" becomes "1876".
                String code = ((Country) adapter.getItem(which)).getCode().replace("-", "");

                countryCodeField.setText(getString(R.string.country_code, code));
            }
        });
        b.show();
    }

    @OnClick(R.id.nextBtn)
    void next(){
        final String countryCode = countryCodeField.getText().toString().trim();
        final String phone = phoneField.getText().toString().trim();

        if(phone.isEmpty()){
            phoneField.setError(getString(R.string.please_enter_your_phone_number));
            return;
        }

        // Requires one or more ASCII digits and nothing else, so "555 1234" or "+1555" is
        // rejected. Spaces at the ends were already trimmed.
        if(!phone.matches("[0-9]+")){
            phoneField.setError(getString(R.string.invalid_phone_number));
            return;
        }

        // Checked after the phone checks, so a phone error is reported first.
        if(countryCode.isEmpty()){
            countryCodeField.setError(getString(R.string.please_select_country));
            return;
        }

        // Disabling the fields and button stops a second tap from sending another request while
        // this one is running.
        showProgress();

        //Hide keyboard before proceeding
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // There may be no focused view, or no input service, and then hiding the keyboard is
        // skipped.
        if(manager != null && getActivity().getCurrentFocus() != null) {
            manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        phoneVerificationRequest = Account.requestPhoneVerificationCode(getActivity(), countryCode, phone, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "phone on response  = " + response);

                hideProgress();

                Toast.makeText(getActivity(), R.string.verification_code_sent, Toast.LENGTH_SHORT).show();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // This replace is not added to the back stack, unlike the other registration
                // steps.
                transaction.replace(R.id.registration_container, PhoneVerificationFragment.newInstance(countryCode, phone, shouldChangePhone));
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }

            @Override
            public void onError(NetworkResponse response) {
                hideProgress();
                if (response != null) {
                    Log.d(TAG, "phone on error esponse = " + new String(response.data));

                    //phone already exists
                    if (response.statusCode == 400) {
                        phoneField.setError(getString(R.string.phone_already_registered));
                    } else {
                        Toast.makeText(getActivity(), R.string.there_was_problem_connecting_to_server_try_again, Toast.LENGTH_SHORT).show();
                    }
                } else {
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
                // A cancelled request only re-enables the inputs, with no message.
                hideProgress();
            }
        });
    }

    private void showProgress(){
        progress.setVisibility(View.VISIBLE);
        countryCodeField.setEnabled(false);
        phoneField.setEnabled(false);
        nextBtn.setEnabled(false);
    }

    private void hideProgress(){
        progress.setVisibility(View.GONE);
        countryCodeField.setEnabled(true);
        phoneField.setEnabled(true);
        nextBtn.setEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is null when next() never got past validation, so there is nothing to cancel.
        if(phoneVerificationRequest != null){
            phoneVerificationRequest.cancel();
        }
    }
}
