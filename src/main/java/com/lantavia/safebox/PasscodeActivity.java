/*
 * Collects a four-digit passcode in one-character fields and either checks it against the stored
 * one (intent action "check") or sets a new one by typing it twice. Each typed digit reaches
 * onTextChanged, which adds it to firstPasscode or confirmPasscode as a base-10 number and moves
 * fieldIndex on. onKey turns delete, digit and back keys into edits of the same state. When the
 * last field in use is filled, the entry is judged, and the activity finishes with RESULT_OK, 2
 * (back) or 3 (attempts used up). fieldIndex, both passcodes and firstEntered are shared by both
 * handlers and reset together by clearEntry.
 */
package com.lantavia.safebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class PasscodeActivity extends Activity implements TextWatcher, View.OnClickListener, View.OnKeyListener {
    /**
     * The first four ids form the entry row and the last four the confirmation row; onTextChanged
     * relies on this order, sending indexes 0-3 to firstPasscode and 4-7 to confirmPasscode.
     */
    private int[] fieldIds = { R.id.passcode_first_1, R.id.passcode_first_2, R.id.passcode_first_3, R.id.passcode_first_4,
            R.id.passcode_second_1, R.id.passcode_second_2, R.id.passcode_second_3, R.id.passcode_second_4 };
    private EditText[] passcodeFields;

    /**
     * Index of the field that takes the next digit; after the final digit it stays on the last
     * field instead of moving past it.
     */
    private int fieldIndex = 0;
    /**
     * 7 when setting a passcode (both rows); onCreate lowers it to 3 in check mode, where only the
     * first row is used.
     */
    private int lastFieldIndex = 7;
    /**
     * Digits are accumulated as numbers, so typing 0,1,2,3 gives 123: a leading zero adds nothing
     * to the value.
     */
    private int firstPasscode = 0;
    private int confirmPasscode = 0;
    /**
     * Set once the last field in use is filled; save requires it, and a delete after a complete
     * entry removes the digit in the current field instead of stepping back.
     */
    private boolean firstEntered = false;

    private SharedPreferences prefs;
    /**
     * -1 means no passcode is stored; entered values are 0..9999, so they never equal it.
     */
    private int savedPasscode = -1;
    /**
     * Only loaded in check mode, from the persisted counter (default 5).
     */
    private int remainingAttempts;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("SafeBoxPrefs", SafeBoxApplication.MODE_PRIVATE);
        savedPasscode = prefs.getInt("PASSCODE", -1);

        setContentView(R.layout.passcode_edit_layout);

        // Every field reports to this activity, so all input and key presses go through
        // onTextChanged and onKey.
        passcodeFields = new EditText[fieldIds.length];
        for (int i = 0; i < fieldIds.length; i++) {
            passcodeFields[i] = (EditText) findViewById(fieldIds[i]);
            passcodeFields[i].addTextChangedListener(this);
            passcodeFields[i].setOnKeyListener(this);
        }
        passcodeFields[0].requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        Intent intent = getIntent();
        String action = intent.getAction();

        Button save = (Button) findViewById(R.id.passcode_save_button);
        Button disable = (Button) findViewById(R.id.passcode_disable_button);

        // Check mode shows only the first row and no buttons; lastFieldIndex 3 makes the fourth
        // digit trigger the comparison.
        if (action.equals("check")) {
            lastFieldIndex = 3;
            remainingAttempts = prefs.getInt("PASSCODE_ATTEMPTS", 5);
            findViewById(R.id.passcode_second_label).setVisibility(View.GONE);
            findViewById(R.id.passcode_second_row).setVisibility(View.GONE);
            save.setVisibility(View.GONE);
            disable.setVisibility(View.GONE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        save.setOnClickListener(this);
        // With nothing stored there is nothing to disable, so the button gets no listener and
        // stays disabled.
        if (savedPasscode == -1) {
            disable.setEnabled(false);
        } else {
            disable.setOnClickListener(this);
        }
        ((SafeBoxApplication) getApplication()).lastActivityName = getClass().getName();
        Log.d("BDS", "last=" + getClass().getName());
    }

    public void onResume() {
        super.onResume();

        // finish() does not return early, so the fields are still cleared below.
        if (!prefs.getBoolean("LOGGED_IN", false)) {
            // user is no longer logged in
            finish();
        }
        // the digits typed before leaving are dropped with the fields that showed them
        clearEntry();
        passcodeFields[0].requestFocus();
        Log.d("BDS", "resume=" + getClass().getName());
        Log.d("change", "onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideKeyboard();
    }

    private void hideKeyboard() {
        // Uses the first field's window token; called from onPause, onStop and onDestroy.
        EditText first = (EditText) findViewById(R.id.passcode_first_1);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(first.getWindowToken(), 0);
    }

    // empties the fields in use and forgets the digits typed into them
    private void clearEntry() {
        // Only the fields in use are cleared; each setText("") fires onTextChanged with empty
        // text, which neither branch there acts on, so clearing is not read as input.
        for (int i = 0; i < lastFieldIndex + 1; i++) {
            passcodeFields[i].setText("");
        }
        fieldIndex = 0;
        firstPasscode = 0;
        confirmPasscode = 0;
        firstEntered = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        hideKeyboard();
    }

    @Override
    public void onStop() {
        super.onStop();

        hideKeyboard();
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.passcode_save_button:
            // The click is ignored until both rows are complete and equal.
            if (firstEntered && firstPasscode == confirmPasscode) {
                // everything ok
                prefs.edit().putInt("PASSCODE", firstPasscode).commit();
                setResult(Activity.RESULT_OK);
                finish();
            }
            break;
        case R.id.passcode_disable_button:
            // Removing the key makes later getInt("PASSCODE", -1) reads report no passcode.
            prefs.edit().remove("PASSCODE").commit();
            setResult(Activity.RESULT_OK);
            finish();
            break;
        }
    }

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Accepts exactly one digit character; empty text (from clearing) and text longer than one
        // character fall to the else branch. Example: field 1 receives "7" after "3", so
        // firstPasscode goes from 3 to 37.
        if (s.length() == 1 && "1234567890".contains(s)) {
            int digit = Integer.parseInt(s.toString());

            if (fieldIndex < 4) {
                firstPasscode = digit + 10 * firstPasscode;
            } else {
                confirmPasscode = digit + 10 * confirmPasscode;
            }

            // The field just filled is the last one in use, so the entry is complete and
            // fieldIndex is not advanced.
            if (fieldIndex == lastFieldIndex) {
                // all digits entered, check that they are ok
                firstEntered = true;

                // lastFieldIndex is 3 only in check mode.
                if (lastFieldIndex == 3) {
                    // compare firstPasscode with the saved one
                    if (firstPasscode == savedPasscode) {
                        // right passcode
                        prefs.edit().putInt("PASSCODE_ATTEMPTS", 5).commit();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        // reduce number of attempts

                        remainingAttempts--;

                        if (remainingAttempts == 0) {
                            Toast toast = Toast.makeText(this, getString(R.string.passcode_expired_attempts),
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            ((SafeBoxApplication) getApplication()).logout();
                            // Result 3 lets the caller tell exhausted attempts apart from
                            // RESULT_OK and from back (2).
                            setResult(3);
                            finish();
                        } else {
                            Toast toast = Toast.makeText(this,
                                    getString(R.string.passcode_attempts_remaining, remainingAttempts),
                                    Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            prefs.edit().putInt("PASSCODE_ATTEMPTS", remainingAttempts).commit();
                        }

                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        // clearEntry sets fieldIndex to 0, so the focus calls below return the
                        // user to the first field for another try.
                        clearEntry();
                    }
                } else if (firstPasscode != confirmPasscode) {
                    // In setting mode a mismatch clears both rows, and the passcode must be typed
                    // twice again.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    clearEntry();
                } else {
                    // Both match
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // On a match the digits stay in the fields and firstEntered stays true, which
                    // is what the save button checks.
                    imm.hideSoftInputFromWindow(passcodeFields[fieldIndex].getWindowToken(), 0);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            } else {
                fieldIndex++;
            }
            // Focus is requested on each earlier field in turn and last on the current one, which
            // ends up focused.
            for (int i = 0; i < fieldIndex; i++) {
                passcodeFields[i].requestFocus();
            }
            passcodeFields[fieldIndex].requestFocus();
        } else if (s.toString().length() > 0) {
            // ignore the char typed and show error
            passcodeFields[fieldIndex].setText("");
            // The setText("") above re-enters onTextChanged with empty text, which is ignored, so
            // the error toast is shown once.
            Toast toast = Toast.makeText(this, getString(R.string.use_only_nums), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Delete and digits act on key down, back on key up; returning true for every event keeps
        // the field's own key handling from running.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                // This setText("") is ignored by onTextChanged because the text is empty.
                passcodeFields[fieldIndex].setText("");
                // with every digit entered, fieldIndex stays on the last one, which is the one to delete
                if (!firstEntered)
                    fieldIndex--;
                // Delete in the first field would make the index -1; clamping keeps it on field 0.
                if (fieldIndex < 0)
                    fieldIndex = 0;

                passcodeFields[fieldIndex].setText("");
                // Integer division removes the last digit, e.g. 374 becomes 37; the row is chosen
                // from the field now pointed at, so deleting from field 4 back to field 3 trims
                // firstPasscode.
                if (fieldIndex < 4) {
                    firstPasscode = firstPasscode / 10;
                } else {
                    confirmPasscode = confirmPasscode / 10;
                }
                // After any delete the entry is incomplete again, so save is refused until the
                // last field is refilled.
                firstEntered = false;
                passcodeFields[fieldIndex].requestFocus();
            } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // The key code is turned into its digit (KEYCODE_5 gives "5"); setting the text
                // fires onTextChanged, which records the digit and moves focus.
                passcodeFields[fieldIndex].setText(Integer.toString(keyCode - KeyEvent.KEYCODE_0));
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            // Result 2 tells the caller the check was left with back.
            setResult(2);
            finish();
        }

        return true;
    }
}
