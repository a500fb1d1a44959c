/*
 * Shared base for the app's screens: it wires each activity to the SafeBoxApi transfer singleton
 * and the FileBrowser list singleton, builds the numbered progress dialogs, and runs the passcode
 * and Google account sign-in steps. Listeners are registered in onCreate and onResume and removed
 * in onPause, so only resumed activities get transfer and list callbacks. The static
 * pendingDialogId is shared by every instance, so a dialog that is still pending is shown again
 * when any subclass resumes. app.lastActivityName is set in onPause and onUserInteraction and
 * cleared in onResume; onResume uses it to decide whether to demand the passcode.
 */
package com.lantavia.safebox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import java.util.Date;

import browser.BrowserListener;
import browser.FileBrowser;
import transfer.SafeBoxApi;
import transfer.TransferInfo;
import transfer.TransferListener;
import transfer.TransferTask;

public class BaseActivity extends Activity implements DialogInterface.OnCancelListener,
		TextView.OnEditorActionListener, TransferListener, BrowserListener {

	private Logger log = Logger.getInstance();
	protected SafeBoxApplication app;
	protected SharedPreferences prefs;
	protected SafeBoxApi transferManager;
	protected FileBrowser listManager;
	protected ProgressDialog progressDialog;
	protected TransferTask pendingTask;
	/**
	 * Static so it outlives a recreated activity; 0 means no dialog pending, and any other value
	 * is an id from onCreateDialog.
	 */
	protected static int pendingDialogId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setDefaultKeyMode(Activity.DEFAULT_KEYS_DISABLE);
		app = (SafeBoxApplication) getApplication();
		transferManager = SafeBoxApi.getInstance();
		listManager = FileBrowser.getInstance();
		prefs = getSharedPreferences("SafeBoxPrefs", Context.MODE_PRIVATE);
		transferManager.addListener(this);
		listManager.addListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BDS", "on activity result for " + this.getClass().getName());
		log.logInfo("on activity result for " + this.getClass().getName());
		switch (requestCode) {
		case 2:
		case 3:
			app.passcodeCheckPending = false;
			if (resultCode == 2 || resultCode == 3) {
				finish();
				return;
			}
			break;
		case 8:
			if (resultCode == 3 || resultCode == 4) {
				finish();
				return;
			}
			break;
		// If the account step fails, the trial token and account are reset to empty strings and
		// the spinner is closed; otherwise a token for the account field is requested without a
		// prompt (the false flag) and delivered to tokenCallback.
		case 9:
			if(resultCode != RESULT_OK){
				SafeBoxUtils.trialToken = "";
				SafeBoxUtils.trialAccount = "";
				pendingDialogId = 0;
				progressDialog.dismiss();
				break;
			}
			accountManager.getAuthToken(account,
										"oauth2:https://www.google.com/m8/feeds",
										false,
										tokenCallback,
										null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onUserInteraction() {
		app.lastActivityName = this.getClass().getName();
		log.logInfo("last=" + app.lastActivityName);
		Log.d("BDS", "last=" + app.lastActivityName);
	}

	@Override
	public void onResume() {
		// Stays true unless the passcode screen is launched, which postpones listener setup and
		// any pending dialog.
		boolean checkPassend = true;
		super.onResume();
		Log.d("BDS", "resume=" + app.lastActivityName);
		log.logInfo("resume=" + app.lastActivityName);
		// The names match only when this same screen was paused and is now resuming, for example
		// after the app was left and reopened. A move from screen X to screen Y does not match,
		// because X's onPause stored X and Y compares its own name.
		if (this.getClass().getName().equals(app.lastActivityName)) {
			// -1 is the default when no passcode is stored, so the check runs only once a passcode
			// exists.
			if (prefs.getInt("PASSCODE", -1) != -1) {
				app.passcodeCheckPending = true;
				Intent intent = new Intent(this, PasscodeActivity.class);
				intent.setAction("check");
				startActivityForResult(intent, 2);
				checkPassend = false;
			}
		}

		if (checkPassend) {
			transferManager.addListener(this);
			listManager.addListener(this);
			if (pendingDialogId != 0) {
				showDialog(pendingDialogId);
			}
		}
		// Cleared so the next resume starts from a clean state; onPause or a user touch sets the
		// name again.
		app.lastActivityName = null;
	}

	@Override
	public void onPause() {
		super.onPause();

		app.lastActivityName = this.getClass().getName();
		log.logInfo("onPause=" + app.lastActivityName);
		transferManager.removeListener(this);
		listManager.removeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setProgress(0);
		progressDialog.setOnCancelListener(this);
		switch (id) {
		case 1:
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getString(R.string.opening_item));
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			dialog = progressDialog;
			break;

		case 2:
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.files_fetching));
			dialog = progressDialog;
			break;

		case 3:
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.login_loading));
			dialog = progressDialog;
			break;

		case 4:
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.deleting_item));
			dialog = progressDialog;
			break;

		case 5:
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.creating_new_folder));
			dialog = progressDialog;
			break;
		case 6:
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.creating_share_link));
			dialog = progressDialog;
			break;
		case 7:
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog
					.setMessage(getString(R.string.forgot_password_working));
			dialog = progressDialog;
			break;
		case 8:
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.local_files));
			dialog = progressDialog;
			break;
		case 9:
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.retrieve_acc_info));
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so a reused dialog restarts at 0 of 100 and is re-captured as
		// the field that the transfer callbacks update.
		progressDialog = (ProgressDialog) dialog;
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.setButton("Cancel", new DismissDialogListener(this));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		// Resetting the id keeps onResume from reopening a dialog the user dismissed.
		pendingDialogId = 0;
		if (pendingTask != null) {
			// The pending task is cancelled with true as its argument and then dropped, so later
			// callbacks find no task.
			pendingTask.cancel(true);
			pendingTask = null;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish(); 
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK falls through to SEARCH, so both keys are reported as consumed on key down and the
		// default handling does not run; the back action itself happens in onKeyUp.
		boolean used = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

		case KeyEvent.KEYCODE_SEARCH:
			break;
		default:
			used = false;
		}
		return used;
	}

	public final boolean isIntentHandled(Intent intent) {
		// True when at least one activity accepts the intent under the default category, so
		// callers can check before calling startActivity.
		return this.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
				.size() > 0;
	}

	// nothing to save/retain
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Clearing the name means the recreated activity's onResume does not match it, so a
		// rotation does not ask for the passcode.
		app.lastActivityName = null;
		return null;
	}

	@Override
	public void onTransferProgress(TransferInfo transfer) {
	}

	@Override
	public void onTransferDone(TransferInfo transfer) {
		// remember when the license check last succeeded
		if ((transfer.state == 1) && (transfer.action == 10)) {
			// commit writes the timestamp (milliseconds since the epoch) synchronously.
			prefs.edit()
					.putLong("LAST_LICENSE_CHECK",
							new Date().getTime()).commit();
		}
	}

	@Override
	public void onLoadUpdate(boolean end) {
	}

	@Override
	public void onChanged() {
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}

	AccountManager accountManager;
	Account account;
	Account[] accounts;
	AccountManagerCallback tokenCallback = new AuthTokenCallback(this);

	private DialogInterface.OnClickListener accountPickListener = new AccountSelectListener(
			this);

	/**
	 * Returns how many Google accounts were found; the chooser dialog opens only when that count
	 * is above zero.
	 */
	public final int pickAccount() {
		try {
			accountManager = AccountManager.get(this);
			accounts = accountManager.getAccountsByType("com.google");
			int acct_num = accounts.length;
			if (acct_num > 0) {
				// Names are kept in the same order as accounts, so a position clicked in the
				// dialog indexes the matching Account.
				String[] acct_names = new String[accounts.length];

				for (int i = 0; i < acct_num; i++) {
					acct_names[i] = accounts[i].name;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.login_oauth_dialog);
				builder.setOnCancelListener(new CancelDialogListener(this));
				builder.setItems(acct_names, accountPickListener);
				builder.show();
			}
		} catch (Exception e) {
			// with no account shown, the caller falls back to the web sign-in
			log.logError("accounts unavailable: " + e.getMessage());
			accounts = new Account[0];
		}
		return accounts.length;
	}

}
