package com.lannozo.lovelock.fragment.viewpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannozo.lovelock.BuildConfig;
import com.lannozo.lovelock.R;

/**
 * The extra page MainActivity adds in development mode only: the app's version.
 */
public class LogFragment extends Fragment {

    public LogFragment() {
    }

    /**
     * The two parameters are kept for the caller and not used.
     */
    public static LogFragment newInstance(String param1, String param2) {
        return new LogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getContext());
        textView.setText(getString(R.string.version_label, BuildConfig.VERSION_NAME));
        return textView;
    }
}
