package com.lannozo.lovelock.activity.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.lannozo.lovelock.R;

/**
 * Asks the user to turn location on, for LocationUpdate, which starts it for result: OK answers
 * RESULT_OK and opens the system's location settings; Cancel answers RESULT_CANCELED, or asks
 * again when FORCE_USER_TO_CHECK_OK is set. It shows only the question over the screen below.
 */
public class LocationSettingsActivity extends Activity {

    public static final String FORCE_USER_TO_CHECK_OK = "force_user_to_check_ok";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ask();
    }

    private void ask() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.turn_on_location)
                .setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getIntent().getBooleanExtra(FORCE_USER_TO_CHECK_OK, false)) {
                            ask();
                        } else {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }
}
