package com.lannozo.lovelock.fragment.completeProfile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.sharedpreference.UserPreference;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AddImageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddImageFragment extends Fragment {

  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";
  private static final String TAG = "lovelockFinalRegisct";
  /**
   * These statics are separate from those in AddImageCompleteFragment; setting one class's bitmaps
   * leaves the other's untouched.
   */
  public static Bitmap bitmap, bitmap250, bitmap350;
  private Session mSession;
  private UserPreference mUserPreference;
  private UserDetails mUserDetails;
  private String userName, password, email, dob;
  private String phone, countryCode;
  private StringRequest registrationRequest;
  private boolean loggedInFromFb, loggedInFromBackend, settingsOnly;
  private Button createAccountButton;
  private ImageView profilePhoto;

  private FinalCompleteActivity.OnUserImageListener listener;
  private RelativeLayout registrationProgress, rlFinalRegistration;
  private TextView termsAndCondition;
  private String firstName, lastName;
  private String gender, interestedIn;


  public AddImageFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param gender user's gender
   * @return A new instance of fragment AddImageFragment.
   */
  public static AddImageFragment newInstance(String gender) {
    AddImageFragment fragment = new AddImageFragment();
    Bundle args = new Bundle();
    // The key "gender" must match the lookup in onCreate. ARG_PARAM1 and ARG_PARAM2 aren't used
    // for it.
    args.putString("gender", gender);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      gender = getArguments().getString("gender");
    }
  }

  /**
   * Only inflates the layout; this class looks up no view and sets no listener.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_add_image, container, false);
  }
  }
