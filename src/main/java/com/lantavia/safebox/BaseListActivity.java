/*
 * Lists a folder of FileEntry items and drives remote file actions from the transfer and list
 * callbacks that BaseActivity registers. The items Vector is the single list shared by FileAdapter
 * and FileBrowser.listDirectory: the browser fills it in place, and onLoadUpdate redraws it and
 * toggles the empty overlay. onTransferDone handles each finished action. Where a change was made
 * (delete, upload, new folder) or the list was fetched, it asks for the server's last journal
 * event, compares that with the stored one and loads newer events. A downloaded file is opened
 * through a chooser while a FileObserver watches it, and onResume uploads it when both pending
 * paths have been set.
 */
package com.lantavia.safebox;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import browser.FileEntry;
import transfer.TransferInfo;
import transfer.TransferTask;

public class BaseListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * The adapter is built over this same Vector and listDirectory receives it, so it is changed
	 * in place and never replaced after onCreate.
	 */
	protected Vector items = null;
	protected ListView listView = null;
	protected View emptyOverlay = null;
	protected FileAdapter adapter = null;
	FileEntry currentDir = null;
	private FileEntry rootDir = null;
	private FileObserver fileWatcher = null;
	String pendingLocalPath = null;
	String pendingRemotePath = null;
	Dialog newFolderDialog = null;
	public Vector entries = new Vector();

	public int selectedPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_list_layout);
		items = new Vector();
		// Returns the holder saved by onRetainNonConfigurationInstance below, so a rotation
		// restores the folder and its listing without a reload.
		Object ret = getLastNonConfigurationInstance();
		if (ret instanceof FileEntryHolder) {
			currentDir = ((FileEntryHolder) ret).file;
			items.addAll(((FileEntryHolder) ret).children);
			hasItems = items.size() > 0;
		}

		if (currentDir == null) {
			// Without retained state the screen starts from the remote root.
			currentDir = new FileEntry(FileEntry.remoteRoot);
		}

		listView = (ListView) findViewById(R.id.mainListView);
		listView.setOnItemClickListener(this);
		adapter = new FileAdapter(this, R.layout.file_item, items);
		listView.setAdapter(adapter);
		listView.setOnCreateContextMenuListener(this);
		emptyOverlay = findViewById(R.id.empty_list_overlay);
	}

	// retain last directory and its contents
	@Override
	public Object onRetainNonConfigurationInstance() {
		return new FileEntryHolder(new SafeBoxUtils(), currentDir,
				items);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A live watcher means the user is returning from the app that opened a downloaded file.
		// Watching stops, and the file is uploaded only when both pending paths are set. Clearing
		// them afterwards stops a second upload on the next resume.
		if (fileWatcher != null) {
			fileWatcher.stopWatching();
			fileWatcher = null;
			if ((pendingLocalPath != null) && (pendingRemotePath != null)) {
				transferManager.uploadFile(pendingLocalPath, pendingRemotePath);
				pendingLocalPath = null;
				pendingRemotePath = null;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
	}

	public boolean hasItems = false;

	public long timerStart = 0;

	@Override
	public void onLoadUpdate(boolean end) {
		// The adapter is null only before onCreate has set it up; dialog 8 is the local-files
		// spinner and closes on the first update.
		if (adapter != null) {
			if ((pendingDialogId == 8)
					&& (progressDialog != null)) {
				pendingDialogId = 0;
				progressDialog.dismiss();
				progressDialog = null;
			}
			// The overlay appears only once loading has ended with no items. The header is raised
			// above it so the overlay does not cover it.
			if (end && (items.size() == 0)) {
				emptyOverlay.setVisibility(View.VISIBLE);
				emptyOverlay.bringToFront();
				View header = findViewById(R.id.app_header);
				if (header != null) {
					header.bringToFront();
				}
			} else {
				emptyOverlay.setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onChanged() {
		// listDirectory returns the folder now shown, so the field follows whatever directory the
		// browser chose.
		currentDir = listManager.listDirectory(currentDir, items, this);
	}

	@Override
	public final void onTransferProgress(TransferInfo transfer) {
		// Only cached downloads report progress, and only while dialog 1 is open. With totalBytes
		// 2000 and bytesDone 500 the bar shows 500 of 2000, or 25%. When the total is 0, the bar
		// shows 0 of 100.
		switch (transfer.action) {
		case TransferInfo.ACTION_DOWNLOAD_CACHED: {
			if ((pendingDialogId == 1)
					&& (progressDialog != null)) {
				int cnt = 0;
				if (transfer.totalBytes != 0) {
					cnt = transfer.bytesDone;
					progressDialog.setMax((int) transfer.totalBytes);
				} else {
					progressDialog.setMax(100);
				}
				progressDialog.setProgress(cnt);
			}
			break;
		}
		}
	}

	@Override
	public void onTransferDone(TransferInfo transfer) {
		switch (transfer.action) {
		case TransferInfo.ACTION_GET_FILES: { // fetch list
			currentDir = listManager.selectEntry(currentDir);
			if (transfer.state == TransferInfo.STATE_COMPLETE) {
				try {
					// timerStart holds a nanoTime start value; elapsed time is turned into whole
					// seconds by integer division, so 2.7e9 ns logs as 2. It is then reset to time
					// only the JSON parse, and afterwards it holds seconds rather than a start
					// time.
					if (timerStart > 0) {
						timerStart = (System.nanoTime() - timerStart)
								/ 1000000000L;
					}
					Log.d("change", "List from server duration: "
							+ Long.toString(timerStart) + " second.");
					timerStart = System.nanoTime();
					String json = new String(transfer.body);
					JSONArray content = new JSONArray(json);
					if (timerStart > 0) {
						timerStart = (System.nanoTime() - timerStart)
								/ 1000000000L;
					}
					Log.d("change", "create JSonArray duration: "
							+ Long.toString(timerStart) + " second.");
					listManager.loadJson(content);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this,
							getString(R.string.error_communicating_with_server),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this,
						getString(R.string.error_communicating_with_server),
						Toast.LENGTH_SHORT).show();
			}

			// Dialog 2 is the fetch spinner; closing it here also clears the id and task so
			// onResume does not reopen it.
			if ((pendingDialogId == 2)
					&& (progressDialog != null)) {
				progressDialog.dismiss();
				progressDialog = null;
				pendingDialogId = 0;
				pendingTask = null;
			}
			if ((pendingDialogId == 0) && (progressDialog != null)) {
				pendingTask = null;
			}

			// After a listing, the last journal event is requested so changes made elsewhere are
			// picked up through ACTION_GET_LAST_JOURNAL.
			transferManager.getLastJournal();
			break;
		}
		case TransferInfo.ACTION_SHARE: {
			if (transfer.state == TransferInfo.STATE_COMPLETE) {
				String link = new String(transfer.body);
				// The body is expected to be the share link itself, so any reply that does not
				// start with http is treated as an error.
				if (link.startsWith("http")) {
					Intent shareIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							link);

					if (isIntentHandled(shareIntent)) {
						shareText(link, getString(R.string.choose_share_app));
					} else {
						Toast.makeText(this, R.string.no_app_available,
								Toast.LENGTH_LONG).show();
					}
				} else {
					// link error
					Toast.makeText(
							this,
							getString(R.string.error_communicating_with_server),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this,
						getString(R.string.error_communicating_with_server),
						Toast.LENGTH_SHORT).show();
			}

			if ((pendingDialogId == 6)
					&& (progressDialog != null)) {
				progressDialog.dismiss();
				progressDialog = null;
				pendingDialogId = 0;
				pendingTask = null;
			}

			break;
		}
		case TransferInfo.ACTION_DOWNLOAD_CACHED: {
			if (transfer.state == TransferInfo.STATE_COMPLETE) {
				Intent newIntent = new Intent();
				newIntent.setAction(Intent.ACTION_VIEW);
				// The MIME type comes from the lower-cased extension, with a name-based guess as
				// fallback, and it may still be null. Because the chooser shows only after
				// isIntentHandled succeeds, an unknown type leads to the no-app toast.
				Uri uri = Uri.fromFile(new File(transfer.localPath));
				String extension = MimeTypeMap.getFileExtensionFromUrl(uri
						.toString().toLowerCase());
				String type = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension);
				if (type == null) {
					type = URLConnection.guessContentTypeFromName(uri
							.toString().toLowerCase());
				}
				newIntent.setDataAndType(uri, type);
				MediaScanHelper scanHelper = new MediaScanHelper(this, uri.getPath(), type);
				scanHelper.startScan();

				if (isIntentHandled(newIntent)) {
					// Any earlier watcher and its pending paths are dropped, so only the most
					// recently opened file can trigger an upload.
					if (fileWatcher != null) {
						fileWatcher.stopWatching();
						fileWatcher = null;
						pendingLocalPath = null;
						pendingRemotePath = null;
					}
					// The watcher is started before the viewer launches, so changes saved in the
					// other app are observed while this screen is paused.
					fileWatcher = new FileChangeObserver(this, transfer.localPath,
							transfer);
					fileWatcher.startWatching();
					startActivity(Intent.createChooser(newIntent,
							getString(R.string.choose_app)));
				} else {
					Toast.makeText(this, R.string.no_app_available,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this,
						getString(R.string.error_transferring_item,
								transfer.fileName), Toast.LENGTH_SHORT)
						.show();
			}

			if ((pendingDialogId == 1)
					&& (progressDialog != null)) {
				progressDialog.dismiss();
				progressDialog = null;
				pendingDialogId = 0;
				pendingTask = null;
			}
			break;
		}
		case TransferInfo.ACTION_DELETE: {
			// A successful delete shows the background spinner and asks for the last journal
			// event; ACTION_GET_LAST_JOURNAL hides the spinner again.
			if (transfer.state == TransferInfo.STATE_COMPLETE) {
				findViewById(R.id.progressWorkingInBackground).setVisibility(
						View.VISIBLE);
				TransferTask t = transferManager.getLastJournal();
				// Keeps any task already pending so an earlier one is not orphaned; the same
				// applies for uploads, new folders and refresh.
				if (pendingTask == null) {
					pendingTask = t;
				}
			} else {
				Toast.makeText(this,
						getString(R.string.error_communicating_with_server),
						Toast.LENGTH_SHORT).show();
			}

			if ((pendingDialogId == 4)
					&& (progressDialog != null)) {
				progressDialog.dismiss();
				progressDialog = null;
				pendingDialogId = 0;
				pendingTask = null;
			}
			break;
		}
		case TransferInfo.ACTION_GET_LAST_JOURNAL: {
			findViewById(R.id.progressWorkingInBackground).setVisibility(
					View.GONE);
			if (transfer.state == TransferInfo.STATE_COMPLETE) {
				String newTime = new String(transfer.body);
				final String oldTime = app.prefs.getString(
						"JOURNAL_LAST_EVENT", null);
				// On first run the server value is only stored. If the stored event is A and the
				// server reports B, events since A are requested and B is stored; equal values
				// leave the spinner hidden.
				if (oldTime == null) {
					app.prefs.edit().putString("JOURNAL_LAST_EVENT", newTime).commit();
				} else {
					if (!oldTime.equals(newTime)) {
						transferManager.getJournalSince(oldTime);
						findViewById(R.id.progressWorkingInBackground)
								.setVisibility(View.VISIBLE);
						app.prefs.edit().putString("JOURNAL_LAST_EVENT", newTime).commit();
					}
				}
			}
			break;
		}
		case TransferInfo.ACTION_GET_JOURNAL_EX: {
			if (transfer.state == TransferInfo.STATE_COMPLETE) {
				findViewById(R.id.progressWorkingInBackground).setVisibility(
						View.GONE);
				String resp = new String(transfer.body);
				// The reply is read as an object with a boolean Valid and an Events array. Events
				// are loaded only when Valid is true, and any parse or cast failure is caught and
				// logged.
				try {
					JSONObject response = new JSONObject(resp);
					boolean valid = (Boolean) response.get("Valid");
					if (valid == true) {
						Object lists = response.get("Events");
						JSONArray listSon = new JSONArray(lists.toString());
						listManager.loadJson(listSon);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
		}
		case TransferInfo.ACTION_UPLOAD: {
			if (transfer.state == TransferInfo.STATE_COMPLETE) {
				findViewById(R.id.progressWorkingInBackground).setVisibility(
						View.VISIBLE);
				TransferTask t = transferManager.getLastJournal();
				if (pendingTask == null) {
					pendingTask = t;
				}
			}
			break;
		}
		case TransferInfo.ACTION_CREATE_FOLDER: {
			// On failure, the folder is listed again so the view matches the server, and a toast
			// is shown.
			if (transfer.state == TransferInfo.STATE_COMPLETE) {
				findViewById(R.id.progressWorkingInBackground).setVisibility(
						View.VISIBLE);
				TransferTask t = transferManager.getLastJournal();
				if (pendingTask == null) {
					pendingTask = t;
				}
			} else {
				currentDir = listManager.listDirectory(currentDir, items, this);
				Toast.makeText(this,
						getString(R.string.error_communicating_with_server),
						Toast.LENGTH_SHORT).show();
			}
			if ((pendingDialogId == 5)
					&& (progressDialog != null)) {
				progressDialog.dismiss();
				progressDialog = null;
				pendingDialogId = 0;
				pendingTask = null;
			}
			break;
		}
		}
		// Lets the base class record the license check time for its own action code.
		super.onTransferDone(transfer);
	}

	// handler BACK button
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH: {
			onSearchRequested();
			break;

		}
		case KeyEvent.KEYCODE_BACK:
			// At the root, back stores this class name under exit_flag, closes the shared database
			// and finishes; elsewhere it lists the parent folder. The return at the end of the
			// method is reached only after a search key.
			if (currentDir.isRoot()) {
				prefs.edit()
						.putString("exit_flag", this.getClass().getName())
						.commit();
				SafeBoxUtils.database.close();
				finish();
			} else {
				currentDir = listManager.listDirectory(
						currentDir.getParent(), items, this);
			}
			return true;
		default: {
			return super.onKeyUp(keyCode, event);
		}
		}
		return true;
	}

	// prepare options menu on visual menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// build list of options menu
		menu.removeGroup(0);
		menu.add(0, 1, 0,
				getString(R.string.menu_refresh))
				.setIcon(R.drawable.refresh);
		menu.add(0, 4, 0,
				getString(R.string.menu_settings)).setIcon(
				R.drawable.settings);
		menu.add(0, 3, 0, getString(R.string.menu_help))
				.setIcon(R.drawable.help);

		return true; // continue
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// build list of options menu
		menu.removeGroup(0);
		menu.add(0, 1, 0,
				getString(R.string.menu_refresh))
				.setIcon(R.drawable.refresh);
		menu.add(0, 4, 0,
				getString(R.string.menu_settings)).setIcon(
				R.drawable.settings);
		menu.add(0, 3, 0, getString(R.string.menu_help))
				.setIcon(R.drawable.help);
		return true; // continue
	}

	// handler possible menu actions
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Refresh does not refetch the listing; it asks for the last journal event, and only
		// changes since the stored event get loaded.
		case 1: // refresh
			if (SafeBoxUtils.isNetworkAvailable(this)) {
				findViewById(R.id.progressWorkingInBackground).setVisibility(
						View.VISIBLE);
				TransferTask t = transferManager.getLastJournal();
				if (pendingTask == null) {
					pendingTask = t;
				}
			} else {
				Toast no_none = Toast.makeText(this,
						this.getString(R.string.no_internet_conn_available),
						Toast.LENGTH_LONG);
				no_none.setGravity(Gravity.CENTER, 0, 0);
				no_none.show();
			}
			break;
		case 3: // help
			startActivity(new Intent(this, GettingStartedActivity.class));
			break;
		case 4: // settings
			Intent intent2 = new Intent(this, SettingsActivity.class);
			intent2.setAction("goto_settings");
			// Request code 8 lets BaseActivity.onActivityResult close this screen when settings
			// returns result code 3 or 4.
			startActivityForResult(intent2, 8);
			break;
		case 7:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	public final void showNewFolderDialog(boolean commit) {
		newFolderDialog = new Dialog(this, android.R.style.Theme_Dialog);
		newFolderDialog.setContentView(R.layout.file_item_edit);
		newFolderDialog.setTitle(getString(R.string.new_folder));
		EditText et = (EditText) newFolderDialog
				.findViewById(R.id.file_item_new_name);
		// The commit flag is stored on the EditText so onEditorAction can read it back; the
		// confirm button receives it directly.
		et.setTag(Boolean.valueOf(commit));
		et.setOnEditorActionListener(this);
		et.setOnFocusChangeListener(new EditTextFocusListener(this, et));
		newFolderDialog.setOnShowListener(new DialogShowListener(this, et));

		Button ok = (Button) newFolderDialog
				.findViewById(R.id.upload_create_folder);
		ok.setOnClickListener(new ConfirmFolderNameListener(this, et, commit));
		Button cancel = (Button) newFolderDialog
				.findViewById(R.id.upload_cancel);
		cancel.setOnClickListener(new DismissClickListener(this, et));
		// display
		newFolderDialog.show();
	}

	// create server folder with given name
	public final boolean createFolder(String nf, boolean commit) {
		// Returns true when the name is non-empty and unused; with commit false it only checks the
		// name.
		boolean works = false;
		if (nf.length() > 0) {
			Vector entries = this.items;
			String lowerName = nf.toLowerCase();
			boolean found = false;
			int cnt = entries.size();
			// Names are compared without regard to case, so "Photos" is refused when "photos" is
			// listed; the local entries hides the field of the same name.
			for (int i = 0; i < cnt; i++) {
				if (((FileEntry) entries.get(i)).name.toLowerCase().equals(lowerName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				works = true;
				if (commit) {
					// The dialog id is set before the request starts so the ACTION_CREATE_FOLDER
					// branch of onTransferDone can find and close the spinner.
					pendingDialogId = 5;
					this.showDialog(pendingDialogId);
					// The server path ends in a slash: current path docs or docs/ with name new
					// gives docs/new/, and an empty path gives new/.
					String parent = "";
					if (currentDir.path.endsWith("/")) {
						parent += currentDir.path;
					} else if (currentDir.path.length() > 0) {
						parent += currentDir.path + "/";
					}
					pendingTask = transferManager.createFolder(parent + nf
							+ "/");
				}
			} else {
				works = false;
				Toast.makeText(this, getString(R.string.new_folder_already_exists), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.new_folder_no_empty_name), Toast.LENGTH_LONG).show();
		}
		return works;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// A non-null event comes from a hardware Enter key and IME_ACTION_DONE from the soft
		// keyboard's Done. Either one submits the name and the action is reported as handled.
		if ((event != null) || (actionId == EditorInfo.IME_ACTION_DONE)) {
			// get name
			String nf = v.getText().toString();
			Object tag = v.getTag();
			boolean commit = false;
			if ((tag != null) && (tag instanceof Boolean)) {
				commit = ((Boolean) tag).booleanValue();
			}
			boolean works = createFolder(nf, commit);
			// The dialog stays open on an empty or duplicate name so the user can correct it.
			if (works) {
				// dismiss dialog
				if (newFolderDialog != null) {
					newFolderDialog.dismiss();
				}
			}
			handled = true;
		}
		return handled;

	}

	private void shareText(final String text, final String title) {

		List<Intent> targetShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		List<ResolveInfo> resInfos = getPackageManager()
				.queryIntentActivities(shareIntent, 0);
		if (!resInfos.isEmpty()) {
			for (ResolveInfo resInfo : resInfos) {

				String packageName = resInfo.activityInfo.packageName;
				// This app is skipped. If it resolves along with two other apps, two targeted
				// intents remain: one becomes the main chooser intent and the other goes into
				// EXTRA_INITIAL_INTENTS.
				if (packageName.equals(this.getPackageName()))
					continue;

				Intent targeted = new Intent(Intent.ACTION_SEND);
				targeted.setType("text/plain");
				targeted.putExtra(Intent.EXTRA_TEXT, text);
				targeted.setPackage(packageName);

				targetShareIntents.add(targeted);
			}

			// if only this app can share, there is no target to offer
			if (targetShareIntents.isEmpty()) {
				return;
			}
			// The first target becomes the chooser's main intent and the rest are added as extras.
			Intent chooserIntent = Intent.createChooser(
					targetShareIntents.remove(0), title);

			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					targetShareIntents
							.toArray(new Parcelable[] {}));
			startActivity(chooserIntent);
		}

	}

}
