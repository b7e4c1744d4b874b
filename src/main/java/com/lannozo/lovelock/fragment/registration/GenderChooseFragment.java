/*
 * Shows two layouts for choosing a gender. A tap maps to "M" or "F" and replaces the registration
 * container with InterestedInFragment, which receives that value and the email taken from the
 * arguments. The transaction goes on the back stack, so pressing back returns to this choice.
 */
package com.lannozo.lovelock.fragment.registration;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lannozo.lovelock.R;

public class GenderChooseFragment extends Fragment implements View.OnClickListener {

    private String phone;
    private String countryCode;
    private LinearLayout maleBtn;
    private LinearLayout femaleBtn;
    private String email;


    /**
     * The email is kept in the arguments so it survives recreation and is forwarded unchanged to
     * the next step.
     */
    public static GenderChooseFragment newInstance(String email){
        GenderChooseFragment fragment = new GenderChooseFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if(getArguments() != null){
            Bundle b = getArguments();
            email = b.getString("email");

        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gender_choose, container, false);
        maleBtn = rootView.findViewById(R.id.male);
        femaleBtn = rootView.findViewById(R.id.female);

        maleBtn.setOnClickListener(this);
        femaleBtn.setOnClickListener(this);
        return rootView;
    }


    @Override
    public void onClick(View v) {
        String gender;
        // Only the two layouts register this listener. Any other id would fall back to "M".
        switch (v.getId()){
            case R.id.male:
                gender = "M";
                break;
            case R.id.female:
                gender = "F";
                break;
            default:
                gender = "M";
                break;
        }

        // The hosting activity's layout must contain registration_container, since replace targets
        // that id.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.registration_container, InterestedInFragment.newInstance(email, gender));
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
