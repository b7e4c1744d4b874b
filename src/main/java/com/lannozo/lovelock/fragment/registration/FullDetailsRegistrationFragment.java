/*
 * Collects the last registration details (first and last name, user name, password and birthday)
 * on top of the email, gender and interest passed in through the arguments. The birthday can only
 * be chosen through a date dialog whose latest allowed date is eighteen years and one day before
 * now; the chosen value is kept in a field and in saved state. The create-account button runs
 * next(), which checks the fields in a fixed order, shows the first failure on its layout and
 * stops. If every check passes, it starts FinalRegistrationActivity with all eight values as
 * extras.
 */
package com.lannozo.lovelock.fragment.registration;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.activity.FinalRegistrationActivity;
import com.lannozo.lovelock.utility.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FullDetailsRegistrationFragment extends Fragment {
    private static final String TAG = "lovelock" + FullDetailsRegistrationFragment.class.getSimpleName();

    private TextInputEditText firstNameField;
    private TextInputEditText lastNameField;
    private TextInputEditText userNameField;
    private TextInputEditText passwordField;
    private TextInputEditText phoneField;
    private TextInputEditText dobField;
    private TextInputLayout userNameFieldLayout;
    private TextInputLayout firstNameFieldLayout;
    private TextInputLayout lastNameFieldLayout;
    private TextInputLayout passwordFieldLayout;
    private TextInputLayout dobFieldLayout;
    /**
     * Birthday as year-month-day with a 1-based month and no zero padding. It stays null until a
     * picked date passes the age check, and next() will not continue while it is null.
     */
    private String dob = null;
    private String phone;
    private String countryCode;
    private String email;
    private String gender;
    private String interestedIn;

    /**
     * Month names from the months string array, indexed by the picker's 0-based month to build the
     * text shown in the birthday field. It is loaded in onCreateView, so chooseDob cannot format a
     * date before the view exists.
     */
    private String[] months;


    /**
     * Puts the three earlier choices into the arguments bundle under the same keys onCreate reads
     * back, so they survive when the system recreates the fragment.
     */
    public static FullDetailsRegistrationFragment newInstance(String email, String gender, String interestedIn){
        Bundle args = new Bundle();
        args.putString("gender", gender);
        args.putString("interested_in", interestedIn);
        args.putString("email", email);
        FullDetailsRegistrationFragment fragment = new FullDetailsRegistrationFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if(getArguments() != null){
            Bundle b = getArguments();

            gender = b.getString("gender");
            interestedIn = b.getString("interested_in");
            email = b.getString("email");
        }
        // the picked birthday outlives a recreated screen, as the field's text does
        if (savedInstanceState != null) dob = savedInstanceState.getString("dob");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null dob is stored as null, so after a restore with no date picked, the birthday check
        // in next() still fires.
        outState.putString("dob", dob);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_full_details_registration, container, false);

        months = getResources().getStringArray(R.array.months);
        firstNameField = rootView.findViewById(R.id.name_field);
        lastNameField  = rootView.findViewById(R.id.last_name_field);
        userNameField  = rootView.findViewById(R.id.userName_field);
        passwordField  = rootView.findViewById(R.id.password_field);
        phoneField     = rootView.findViewById(R.id.phone_or_email_field);
        dobField       = rootView.findViewById(R.id.dob_field);

        firstNameFieldLayout = rootView.findViewById(R.id.name_field_layout);
        lastNameFieldLayout  = rootView.findViewById(R.id.last_name_field_layout);
        userNameFieldLayout  = rootView.findViewById(R.id.userName_field_layout);
        passwordFieldLayout  = rootView.findViewById(R.id.password_field_layout);
        dobFieldLayout       = rootView.findViewById(R.id.dob_field_layout);

        // The email from the earlier steps is shown in this field, but next() sends the email
        // argument and never reads this field back.
        phoneField.setText(email);


        // Focus and click both open the dialog. The focus listener catches the tap that first
        // moves focus into the field, and the click listener catches later taps made while the
        // field already has focus.
        dobField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    chooseDob();
                }
            }
        });

        dobField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDob();
            }
        });

        Button createAccountBtn = rootView.findViewById(R.id.create_account);
        createAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        return rootView;
    }

    private void chooseDob(){
        // Cutoff instant: the current time moved back 18 years, then one more day (adding -1 to
        // DAY_OF_WEEK moves the date back a day). For example, 15:00 today becomes 15:00 on the
        // day before the date exactly 18 years ago.
        final Calendar minAdultAge = new GregorianCalendar();
        minAdultAge.add(Calendar.YEAR, -18);
        minAdultAge.add(Calendar.DAY_OF_WEEK, -1);

        DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                Calendar chosen = Calendar.getInstance();
                // The chosen day is set to 00:00:00, so a birthday on the cutoff day itself falls
                // before the cutoff's clock time and is accepted.
                chosen.set(year, monthOfYear, dayOfMonth, 0,0,0);

                // A later instant means the user is under the limit. The toast rejects the date
                // and leaves dob and the field text as they were.
                if(chosen.getTimeInMillis() > minAdultAge.getTimeInMillis()){
                    Toast.makeText(getActivity(), R.string.sorry_you_are_too_young_to_use_app, Toast.LENGTH_SHORT).show();
                } else {

                    // Locale.ENGLISH keeps the digits ASCII whatever the device locale. For
                    // example, year 1990, monthOfYear 4 and day 7 give dob "1990-5-7", and the
                    // field shows months[4] followed by " 7, 1990".
                    dob = String.format(Locale.ENGLISH, "%d-%d-%d", year, monthOfYear+1, dayOfMonth);

                    dobField.setText(String.format(Locale.ENGLISH, "%s %d, %d", months[monthOfYear], dayOfMonth, year));
                }
            }
        });

        dialog.showYearPickerFirst(true);
        // The same cutoff object bounds the dialog and the check in onDateSet; it is final so the
        // listener can read it.
        dialog.setMaxDate(minAdultAge);

        dialog.show(getFragmentManager(), "DatePicker");
    }


    public void next(){

        // Every error is cleared first, so a field the user has fixed loses its old message before
        // the checks run again.
        firstNameFieldLayout.setErrorEnabled(false);
        lastNameFieldLayout.setErrorEnabled(false);
        userNameFieldLayout.setErrorEnabled(false);
        passwordFieldLayout.setErrorEnabled(false);
        dobFieldLayout.setErrorEnabled(false);

        // Names and user name are trimmed, so a value made only of spaces counts as empty.
        String firstName   = firstNameField.getText().toString().trim();
        String lastName    = lastNameField.getText().toString().trim();
        String userName    = userNameField.getText().toString().trim();
        // The password is not trimmed: leading or trailing spaces count toward its length and are
        // sent as typed.
        String password    = passwordField.getText().toString();


        // Checks stop at the first failure, so only one error shows at a time. The order is first
        // name, last name, user name, empty password, lower case, upper case, digit, length, then
        // birthday.
        if (firstName.isEmpty()) {
            firstNameFieldLayout.setErrorEnabled(true);
            firstNameFieldLayout.setError(getString(R.string.first_name_cant_be_empty));
            return;
        }

        if (lastName.isEmpty()) {
            lastNameFieldLayout.setErrorEnabled(true);
            lastNameFieldLayout.setError(getString(R.string.last_name_cant_be_empty));
            return;
        }

        if (userName.isEmpty()) {
            userNameFieldLayout.setErrorEnabled(true);
            userNameFieldLayout.setError(getString(R.string.user_name_cant_be_empty));
            return;
        }

        if (password.isEmpty()) {
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.password_empty));
            return;
        }

        if(!Utils.Password.hasAtLeastOneLowerCase(password)){
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.password_should_contain_at_least_one_small_letter));
            return;
        }

        if(!Utils.Password.hasAtLeastOneUpperCase(password)){
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.password_should_contain_at_least_one_capital_letter));
            return;
        }

        if(!Utils.Password.hasAtLeastOneDigit(password)){
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.password_should_contain_at_least_one_number));
            return;
        }

        // Length is checked after the character classes. "abc1" fails on the missing capital
        // letter, while "Abc1" passes those three checks and then fails here with length 4.
        if(password.length() < 8){
            passwordFieldLayout.setErrorEnabled(true);
            passwordFieldLayout.setError(getString(R.string.password_should_be_at_least_eight_characters));
            return;
        }

        if(dob == null){
            dobFieldLayout.setErrorEnabled(true);
            dobFieldLayout.setError(getString(R.string.please_enter_your_birthday));
            return;
        }

        // Extra keys are the contract with FinalRegistrationActivity. dob is sent in the
        // year-month-day form, not the displayed text.
        Intent finalRegistrationActivity = new Intent(getActivity(), FinalRegistrationActivity.class);
        finalRegistrationActivity.putExtra("first_name", firstName);
        finalRegistrationActivity.putExtra("last_name", lastName);
        finalRegistrationActivity.putExtra("username", userName);
        finalRegistrationActivity.putExtra("password", password);
        finalRegistrationActivity.putExtra("dob", dob);
        finalRegistrationActivity.putExtra("email", email);
        finalRegistrationActivity.putExtra("gender", gender);
        finalRegistrationActivity.putExtra("interested_in", interestedIn);
        startActivity(finalRegistrationActivity);
    }
}
