/*
 * Offers three layouts for what the user is looking for. A tap maps to FRIENDSHIP, RELATIONSHIP or
 * CASUAL_MEETUP, then the registration container is replaced with FullDetailsRegistrationFragment,
 * which is given the email and gender received in the arguments plus this choice. Because the
 * transaction is added to the back stack, back returns to this step with its own arguments intact.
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

public class InterestedInFragment extends Fragment implements View.OnClickListener{
    private String phone;
    private String countryCode;
    private LinearLayout friendshipBtn;
    private LinearLayout relationshipBtn;
    private LinearLayout casualMeetupsBtn;
    private String email;
    private String gender;

    /**
     * Only email and gender go into the bundle; these are the two values onClick forwards.
     */
    public static InterestedInFragment newInstance(String email, String gender){
        InterestedInFragment fragment = new InterestedInFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("gender", gender);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if(getArguments() != null){
            Bundle b = getArguments();
            phone = b.getString("phone");
            countryCode = b.getString("country_code");
            gender = b.getString("gender");
            email = b.getString("email");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_interested_in, container, false);
        friendshipBtn = rootView.findViewById(R.id.friendship);
        relationshipBtn = rootView.findViewById(R.id.relationship);
        casualMeetupsBtn = rootView.findViewById(R.id.casual_meetups);

        friendshipBtn.setOnClickListener(this);
        relationshipBtn.setOnClickListener(this);
        casualMeetupsBtn.setOnClickListener(this);
        return rootView;
    }


    @Override
    public void onClick(View v) {
        String interestedIn;
        // Each of the three layouts maps to a fixed string sent on to the next steps. An
        // unexpected id would fall back to RELATIONSHIP.
        switch (v.getId()){
            case R.id.friendship:
                interestedIn = "FRIENDSHIP";
                break;
            case R.id.relationship:
                interestedIn = "RELATIONSHIP";
                break;
            case R.id.casual_meetups:
                interestedIn = "CASUAL_MEETUP";
                break;
            default:
                interestedIn = "RELATIONSHIP";
                break;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The argument order must match newInstance(email, gender, interestedIn); passing them in
        // another order would silently swap the values.
        transaction.replace(R.id.registration_container, FullDetailsRegistrationFragment.newInstance(email, gender, interestedIn));
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
