/*
 * Collects a date of birth during profile completion and hands it to the hosting activity,
 * together with a gender code that arrives through the fragment arguments. newInstance stores the
 * gender in the arguments, onCreate reads it back, and onCreateView wires the date field and the
 * next button. Picking a date runs through chooseDob, which stores only dates that pass the age
 * check in dob. next then refuses to continue until dob is set, and passes both values to the host
 * through OnUserDetailsVerified.
 */
package com.lannozo.lovelock.fragment.completeProfile;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.lannozo.lovelock.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FullDetailsCompleteFragment extends Fragment {

    private static final String TAG = "lovelockFullDetailsRegistrationFragment";


    /**
     * Month names from resources, indexed by the picker's zero-based month, so the array needs
     * twelve entries in calendar order.
     */
    private String[] months;

    /**
     * Stays null until the picker returns a date that passes the age check; next treats null as
     * nothing chosen yet.
     */
    private String dob = null;

    private String gender;

    private String email;
    private boolean loggedInFromFb;
    private String interestedIn;
    private TextInputEditText dobField;
    private TextInputLayout dobFieldLayout;
    private OnUserDetailsVerified listener;
    private boolean loggedInFromBackend;
    private boolean settingsOnly;

    public FullDetailsCompleteFragment() {

    }

    /**
     * The gender travels in the arguments bundle rather than a constructor so it is still there
     * when the framework recreates the fragment.
     */
    public static FullDetailsCompleteFragment newInstance(String gender) {
        Bundle args = new Bundle();
        Log.d("TAG", "the dob and gender is "+gender);

        args.putString("gender", gender);
        FullDetailsCompleteFragment fragment = new FullDetailsCompleteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement OnUserDetailsVerified, otherwise attaching fails with a
        // RuntimeException; both onAttach overloads apply the same check, so the listener is set
        // whichever one the platform calls.
        if (context instanceof FullDetailsCompleteFragment.OnUserDetailsVerified) {
            listener = (FullDetailsCompleteFragment.OnUserDetailsVerified) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof FullDetailsCompleteFragment.OnUserDetailsVerified) {
            listener = (FullDetailsCompleteFragment.OnUserDetailsVerified) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops next from calling into an activity that is no longer
        // attached.
        listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // Read before super.onCreate; without arguments, as when the fragment is not built through
        // newInstance, gender stays null.
        if (getArguments() != null) {
            gender = getArguments().getString("gender");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_date_of_birth, container, false);
        months = getResources().getStringArray(R.array.months);

        dobField = view.findViewById(R.id.dob_field);
        dobFieldLayout = view.findViewById(R.id.dob_field_layout);
        // The focus listener opens the picker when the field gains focus, and the click listener
        // covers taps while it already has focus, when no focus change fires.
        dobField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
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

        Button nextBtn = view.findViewById(R.id.create_account);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });


        return view;
    }


    private void chooseDob() {

        // The cutoff is now minus 18 years and one more day, keeping the current time of day. A
        // birthday exactly 18 years ago is stored as midnight of that date, which is later than
        // the cutoff (the previous day at the current time), so it is refused; one day earlier
        // gives midnight of the cutoff day, which is not later, so it is accepted.
        final Calendar minAdultAge = new GregorianCalendar();
        minAdultAge.add(Calendar.YEAR, -18);
        minAdultAge.add(Calendar.DAY_OF_WEEK, -1);

        final DatePickerDialog datepickerdialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                Calendar selected = Calendar.getInstance();
                selected.set(year, monthOfYear, dayOfMonth, 0, 0, 0);

                // Dates after the cutoff get a toast and leave dob and the field unchanged.
                if (selected.getTimeInMillis() > minAdultAge.getTimeInMillis()) {
                    Toast.makeText(getActivity(), R.string.sorry_you_are_too_young_to_use_app, Toast.LENGTH_SHORT).show();
                } else {

                    // Stored as year-month-day without zero padding, with the month shifted from
                    // zero-based to one-based: month index 0 and day 5 in year Y give "Y-1-5",
                    // while the field shows the readable form "<month name> 5, Y".
                    dob = String.format(Locale.ENGLISH, "%d-%d-%d", year, monthOfYear + 1, dayOfMonth);

                    dobField.setText(String.format(Locale.ENGLISH, "%s %d, %d", months[monthOfYear], dayOfMonth, year));
                }
            }
        });

        datepickerdialog.showYearPickerFirst(true);
        // The picker is capped at the same cutoff, so it does not offer dates that the check in
        // onDateSet would refuse.
        datepickerdialog.setMaxDate(minAdultAge);
        datepickerdialog.show(getFragmentManager(), "DatePicker");

    }

    public void next() {
        // Any earlier error is cleared first so that a corrected entry does not keep the old
        // message.
        dobFieldLayout.setErrorEnabled(false);

        if (dob == null) {
            dobFieldLayout.setErrorEnabled(true);
            dobFieldLayout.setError(getString(R.string.please_enter_your_birthday));
        }
        else {
            Log.d("TAG", "the dob and gender is "+dob+gender);

            // When the fragment is detached, next does nothing.
            if (listener != null) {

                listener.onUserDetailsVerified(gender, dob);
            }

        }
    }


    /**
     * Implemented by the host activity; it receives the gender code from the arguments and the
     * date of birth in the year-month-day form built in chooseDob.
     */
    public interface OnUserDetailsVerified {
        void onUserDetailsVerified(String gender, String dob);
    }
}
