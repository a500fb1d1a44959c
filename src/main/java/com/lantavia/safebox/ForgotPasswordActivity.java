/*
 * Lets the user request a password-recovery e-mail for an address typed into one field. Submit
 * checks the network, then that the field is non-empty and holds a valid e-mail. It then shows a
 * dialog, starts recoverPassword through the shared transfer manager, keeps the dialog id in
 * pendingDialogId and the task in pendingTask. onTransferDone reports the outcome, dismisses that
 * dialog and finishes on success. The field text and a keyboard-visibility flag are saved as a
 * two-entry array and restored in onCreate.
 */
package com.lantavia.safebox;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import transfer.TransferInfo;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Set to 1 if the keyboard was judged visible when state was saved and 0 otherwise; it is
	 * stored at index 1 of the saved array.
	 */
	private int softInputMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_layout);
        findViewById(R.id.forgot_password_cancel).setOnClickListener(this);
        findViewById(R.id.forgot_password_submit).setOnClickListener(this);
        // Restoring reads the array from onSaveInstanceState: index 0 is the username text and
        // index 1 the keyboard flag. Focus always returns to the username field.
        if (savedInstanceState == null || !savedInstanceState.containsKey("lastState")) {
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            String[] fields = savedInstanceState.getStringArray("lastState");
            findViewById(R.id.hide_focus).clearFocus(); // to override the default behavior of the keyboard
            ((EditText) findViewById(R.id.forgot_password_username)).setText(fields[0]);
            findViewById(R.id.forgot_password_username).requestFocus();
            if (fields[1].equalsIgnoreCase("1")) {
                getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            } else if (fields[1].equalsIgnoreCase("0")) {
                getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }
    }
    
    @Override
   	public void onSaveInstanceState(Bundle outState) {

   		View src = findViewById(R.id.forgot_password_page_container);
   		Rect r = new Rect();
   		src.getWindowVisibleDisplayFrame(r);
   		// Difference between the root height and the visible frame. Beyond 127 pixels either way
   		// the keyboard counts as visible; for example, a 1280-pixel root with a frame from 0 to
   		// 700 gives 580.
   		int heightDiff = src.getRootView().getHeight() - (r.bottom - r.top);
   		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
   		if (heightDiff > 127 || heightDiff < -127) { //it is visible
   			softInputMode = 1;
   		} else { // it is hidden - sanity test
   			if (imm.isFullscreenMode()) {
   				softInputMode = 1;
   			} else {
   				softInputMode = 0;
   			}
   		}
   		
   		// The order must match what onCreate reads back.
   		String[] st = new String[] {
   				((EditText) findViewById(R.id.forgot_password_username)).getText().toString(),
   				Integer.toString(softInputMode),
   		};
   		outState.putStringArray("lastState", st);
   	}
    
     @Override
	public void onPause() {
		
		super.onPause();
	}
    
    @Override
    public void onResume() {

        super.onResume();
		// When the username field holds focus on resume, the keyboard is toggled for it.
		if (getCurrentFocus() != null && getCurrentFocus().findFocus().getId() == R.id.forgot_password_username) {
			SafeBoxUtils.toggleKeyboard(this);
		}
		if (!SafeBoxUtils.isNetworkAvailable(this)) {
        	Toast toast = Toast.makeText(this, getString(R.string.no_internet_conn_available), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.forgot_password_submit:
                EditText loginView = (EditText) findViewById(R.id.forgot_password_username);
                if (!SafeBoxUtils.isNetworkAvailable(this)) {
                	Toast toast = Toast.makeText(this, getString(R.string.no_internet_conn_available), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                	if (loginView != null) {
                        String login = loginView.getText().toString();
                        if (login.length() > 0) {
                        	if (SafeBoxUtils.isValidEmail(login)) {
                        		// The dialog id is kept so that onTransferDone can dismiss the
                        		// same dialog.
                        		pendingDialogId = 7;
                        		showDialog(pendingDialogId);
                        		pendingTask = transferManager.recoverPassword(login);
                        	} else {
                        		Toast toast = Toast.makeText(this, getString(R.string.create_wrong_email), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                        	}
                        } else {
                            Toast.makeText(this, getString(R.string.forgot_password_empty_username), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case R.id.forgot_password_cancel:
            	// The keyboard is hidden from the username field before the activity closes.
            	SafeBoxUtils.hideKeyboard(this, (EditText) findViewById(R.id.forgot_password_username));
                finish();
                break;
        }
    }

    @Override
    public final void onTransferDone(TransferInfo response) {

        // Only ACTION_RECOVER_PASS is handled here; other actions go to the base class.
        switch (response.action) {
        	case TransferInfo.ACTION_RECOVER_PASS: 
        		// Success shows a confirmation and finishes. State 11, a communication error and
        		// every other state each get their own message and leave the screen open for
        		// another try.
        		if (response.state == TransferInfo.STATE_COMPLETE) {
       			 Toast.makeText(this, R.string.forgot_password_email_sent, Toast.LENGTH_LONG).show();
       			 finish();
        		} else if (response.state == 11) {
       			 Toast.makeText(this, getString(R.string.forgot_password_wrong_login), Toast.LENGTH_LONG).show();
        		} else if (response.state == TransferInfo.STATE_ERROR_COMM) {
        			Toast.makeText(this, getString(R.string.forgot_password_bad_connection), Toast.LENGTH_LONG).show();
        		} else {
        			Toast.makeText(this, getString(R.string.forgot_password_unknown_error), Toast.LENGTH_LONG).show();
        		} 
        		// A pendingDialogId of 0 means no dialog is open, so it is reset after dismissing.
        		if (pendingDialogId != 0) {
        			dismissDialog(pendingDialogId);
        			pendingDialogId = 0;
        		}
        		break;
        	default:
        		super.onTransferDone(response);
        }
    }
}
