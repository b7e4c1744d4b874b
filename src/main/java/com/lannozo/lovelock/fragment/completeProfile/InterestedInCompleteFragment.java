/*
 * Lets the user tap one of three options for what they are looking for during profile completion,
 * and passes the choice to the hosting activity. onAttach requires the host to implement
 * OnUserSettingListener, and onDetach drops it. onCreateView wires the three option views to
 * onClick, which maps the tapped view to a string constant, shows a progress overlay and hands the
 * constant on. Nothing in this fragment hides the overlay again.
 */
package com.lannozo.lovelock.fragment.completeProfile;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lannozo.lovelock.R;

public class InterestedInCompleteFragment extends Fragment implements View.OnClickListener {

    private String phone;
    private String countryCode;
    private String email;
    private LinearLayout friendshipBtn;
    private LinearLayout relationshipBtn;
    private LinearLayout casualMeetupsBtn;
    private RelativeLayout rlRegistrationProgress;

    private boolean loggedInFromFb;
    private boolean loggedInFromBackend;
    private String gender;
    private boolean settingsOnly;
    private InterestedInCompleteFragment.OnUserSettingListener listener;

    public InterestedInCompleteFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host that does not implement OnUserSettingListener throws a
        // RuntimeException; the Activity overload repeats the check so the listener is set
        // whichever overload the platform calls.
        if (context instanceof InterestedInCompleteFragment.OnUserSettingListener) {
            listener = (InterestedInCompleteFragment.OnUserSettingListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof InterestedInCompleteFragment.OnUserSettingListener) {
            listener = (InterestedInCompleteFragment.OnUserSettingListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach no callback reaches the old activity, and onClick then does nothing.
        listener = null;
    }

    public static InterestedInCompleteFragment newInstance() {

        Bundle args = new Bundle();

        InterestedInCompleteFragment fragment = new InterestedInCompleteFragment();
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
        View view = inflater.inflate(R.layout.fragment_interested_in, container, false);
        friendshipBtn = view.findViewById(R.id.friendship);
        relationshipBtn = view.findViewById(R.id.relationship);
        casualMeetupsBtn = view.findViewById(R.id.casual_meetups);
        // Overlay shown by onClick while the host handles the selection.
        rlRegistrationProgress = view.findViewById(R.id.registration_progress);

        friendshipBtn.setOnClickListener(this);
        relationshipBtn.setOnClickListener(this);
        casualMeetupsBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {

        // Any view id other than the three options falls back to "RELATIONSHIP".
        String interestedIn = "RELATIONSHIP";

        switch (v.getId()) {
            case R.id.friendship:
                interestedIn = "FRIENDSHIP";
                break;
            case R.id.relationship:
                interestedIn = "RELATIONSHIP";
                break;
            case R.id.casual_meetups:
                interestedIn = "CASUAL_MEETUP";
                break;
        }

        // The overlay appears only when there is a host to notify, so a tap on a detached fragment
        // leaves the screen unchanged.
        if (listener != null) {
            rlRegistrationProgress.setVisibility(View.VISIBLE);
            listener.onUserSettingListener(interestedIn);
        }
    }

    /**
     * Receives one of "FRIENDSHIP", "RELATIONSHIP" or "CASUAL_MEETUP".
     */
    public interface OnUserSettingListener {
        void onUserSettingListener(String interestedIn);
    }
}
