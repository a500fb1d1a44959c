package com.lantavia.safebox;

import android.view.View;
import android.widget.EditText;

/**
 * @brief Controller used to toggle the virtual keyboard
 */
final class EditTextFocusListener implements View.OnFocusChangeListener {

    /** The activity. */
    private BaseListActivity activity;

    /** The edit text field. */
    private EditText editText;

    /**
     * Constructor.
     * @param act base activity
     * @param e edit text
     */
    EditTextFocusListener(final BaseListActivity act, final EditText e) {
        activity = act;
        editText = e;
    }

    /**
     * Listen to focus changed evets and toggle the keyboard.
     * @param v view
     * @param hasFocus whether the view gained focus
     */
    public void onFocusChange(final View v, final boolean hasFocus) {
        // show the keyboard when focus is gained
        if (hasFocus) {
            // Gaining focus toggles the keyboard; if it is already shown, toggling may hide it
            // instead.
            SafeBoxUtils.toggleKeyboard(activity);
            return;
        }

        // Losing focus always hides the keyboard for this field.
        SafeBoxUtils.hideKeyboard(activity, editText);
    }
};
