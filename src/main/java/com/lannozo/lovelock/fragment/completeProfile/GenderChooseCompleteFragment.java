/*
 * Lets the user pick a gender during profile completion and then moves on to the date-of-birth
 * step. Both option views send their clicks to onClick, which turns the tapped view into a
 * one-letter code. It then replaces the content of the complete_profile container with a
 * FullDetailsCompleteFragment carrying that code.
 */
package com.lannozo.lovelock.fragment.completeProfile;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lannozo.lovelock.R;
import com.lannozo.lovelock.utility.Log;

public class GenderChooseCompleteFragment extends Fragment implements View.OnClickListener {

    private String phone;
    private String countryCode;
    private String email;
    private boolean loggedInFromBackend;
    private boolean loggedInFromFb;
    private LinearLayout maleBtn;
    private LinearLayout femaleBtn;
    private boolean settingsOnly = false;

    public GenderChooseCompleteFragment() {

    }


    public static GenderChooseCompleteFragment newInstance() {

        Bundle args = new Bundle();

        GenderChooseCompleteFragment fragment = new GenderChooseCompleteFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            getArguments();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gender_choose, container, false);
        maleBtn = view.findViewById(R.id.male);
        femaleBtn = view.findViewById(R.id.female);



        // Both options share this fragment as their click handler; onClick tells them apart by
        // view id.
        maleBtn.setOnClickListener(this);
        femaleBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {

        Log.d("TAG", "the is "+v.getId());

        // Defaults to "M", so a click from any view other than the two options still goes ahead as
        // male.
        String gender = "M";

        switch (v.getId()) {
            case R.id.male:
                gender = "M";
                break;
            case R.id.female:
                gender = "F";
                break;
        }

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        Log.d("TAG", "email on response  in intrested in= loggedInFromFb= " + loggedInFromFb
                + " loggedInFromBackend = " + loggedInFromBackend
                + " settingsOnly= " + settingsOnly);
        // The replacement goes into the activity's complete_profile container, which must exist in
        // the host layout.
        fragmentTransaction.replace(R.id.complete_profile, FullDetailsCompleteFragment.newInstance(gender));

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Adding the transaction to the back stack lets Back return to this choice instead of
        // leaving the flow.
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }
}
