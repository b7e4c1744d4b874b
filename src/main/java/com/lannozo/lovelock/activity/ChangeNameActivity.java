/*
 * Lets the user edit a name and returns it to the calling screen as an activity result. onCreate
 * pre-fills the field from the incoming "name" extra and routes the keyboard's Done action to
 * changeName, which the button also calls. changeName either shows an error on the layout or
 * returns the name under "name" with RESULT_OK and closes. Back navigation hides the keyboard and
 * leaves without setting a result.
 */
package com.lannozo.lovelock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lannozo.lovelock.R;

public class ChangeNameActivity extends AppCompatActivity {
    @BindView(R.id.name_field_layout)     TextInputLayout nameFieldLayout;
    @BindView(R.id.name_field)            TextInputEditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        ButterKnife.bind(this);

        if (getIntent() != null) {
            String name = getIntent().getStringExtra("name");
            if (name != null) {
                nameField.setText(name);
                // Places the cursor after the last character so typing continues the existing
                // text; a 5-character name gives selection 5.
                nameField.setSelection(name.length());
            }
        }

        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes Done so the keyboard skips its default action; other
                // actions fall through to it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    changeName();
                    return true;
                }
                return false;
            }
        });
    }

    @OnClick(R.id.change_name_btn)
    void changeName() {
        // Trimming drops surrounding spaces, so input made only of spaces counts as empty and gets
        // the error.
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            nameFieldLayout.setErrorEnabled(true);
            nameFieldLayout.setError(getString(R.string.please_enter_your_name));
        } else {
            setResult(Activity.RESULT_OK, new Intent().putExtra("name", name));
            // The keyboard is hidden before finish while the focused view can still supply its
            // window token.
            hideKeyboard();
            finish();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        super.onBackPressed();
    }
}
