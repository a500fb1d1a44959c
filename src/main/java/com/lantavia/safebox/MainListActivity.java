/*
 * Shows the stored file list and starts the background work that fills and refreshes it. onCreate
 * marks the exit flag, opens the shared database if needed, and picks a starting state from the
 * stored file count and hasItems: load from the cursor, refresh the existing adapter, or show a
 * working indicator or an empty overlay. onResume finishes when logged out or when the exit flag
 * names this class. It then opens any pending directory, requests a listing while the list is
 * empty, and re-authenticates when the last license check is over two minutes old. Taps and
 * context-menu choices open, download, share or delete entries through the transfer manager.
 */
package com.lantavia.safebox;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import browser.CursorLoadTask;
import browser.FileEntry;

import java.util.Date;

public class MainListActivity extends BaseListActivity {

	private Logger logger = Logger.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		logger.logInfo("=> ");
		// Writes "in" so the flag no longer names this class; onResume finishes the activity only
		// while it does.
		prefs.edit().putString("exit_flag", "in").commit();
		// Reopens the shared static database when it is missing or closed, using the path stored
		// in preferences.
		if (SafeBoxUtils.database == null || !SafeBoxUtils.database.isOpen()){ 
			SafeBoxUtils.database = app.openDatabase(prefs.getString("dbPath", null));
		}
		int count = SafeBoxUtils.countFiles();
		// Files are stored but nothing is shown yet, so they are loaded with CursorLoadTask and
		// the last journal is also fetched.
		if (count > 0 && !hasItems) {
			try {
				pendingDialogId = 8;
				new CursorLoadTask(listManager).execute(new Void[] {});
				listManager.empty = false;
				transferManager.getLastJournal();
			} catch (Exception e) {
				logger.logError(e.getMessage());
			}
		} else if (hasItems) {
			adapter.notifyDataSetChanged();
			listManager.empty = false;
		} else if (count == 0 && !hasItems) {	
			// A missing event reads as "", so any value but "0" marks the list empty and shows the
			// working indicator, which makes onResume request a listing. With "0" the empty
			// overlay is shown instead, and the header is brought in front of it.
			String lastEvent = prefs.getString("JOURNAL_LAST_EVENT", "");
			if (!lastEvent.equals("0")) {
				listManager.empty = true;
				findViewById(R.id.progressWorkingInBackground).setVisibility(View.VISIBLE);
			} else if (lastEvent.equals("0")) {
				listManager.empty = false;
				emptyOverlay.setVisibility(View.VISIBLE);
				emptyOverlay.bringToFront();
				View appHeader = findViewById(R.id.app_header);
				if (appHeader != null) {
					appHeader.bringToFront();
				}
			}
		} 
		logger.logInfo("<= ");
	}

	@Override
	public void onResume() {

		super.onResume();
		boolean loggedIn = prefs.getBoolean("LOGGED_IN", false);
		String exitFlagOn = prefs.getString("exit_flag", "");
		// A missing login, or an exit_flag holding this class's full name, closes the activity
		// before anything else runs.
		if (!loggedIn || exitFlagOn.equals(this.getClass().getName())) {
			finish();
			return;
		}
		Log.d("BDS", "main on resume " + this.getClass());
		logger.logInfo("=>");
		if (!SafeBoxUtils.database.isOpen()){ 
			SafeBoxUtils.database = app.openDatabase(prefs.getString("dbPath", null));
		}
		if (!SafeBoxUtils.isNetworkAvailable(this)) {
			Toast toast = Toast.makeText(this, getString(R.string.no_internet_conn_available), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		// Nothing below runs while a passcode check is pending.
		if (!app.passcodeCheckPending) {
			// Compared by reference with the virtual root: that entry opens search, while any
			// other pending entry is listed and then cleared so it opens only once.
			if (app.pendingEntry == FileEntry.getVirtualRoot()) {
				onSearchRequested();
			} else if (app.pendingEntry != null) {
				currentDir = listManager.listDirectory(app.pendingEntry, items, this);
				app.pendingEntry = null;
			}
			
			// While the list is empty a listing is requested on each resume. The returned task
			// replaces pendingTask only when none is stored, and the wait dialog appears only if
			// the database still has no files.
			if (listManager.empty == true) {
				if (SafeBoxUtils.countFiles() == 0) {
					pendingDialogId = 2;
					showDialog(pendingDialogId);
				}
				findViewById(R.id.progressWorkingInBackground).setVisibility(View.VISIBLE);
				if (pendingTask == null)
					pendingTask = transferManager.listFiles();
				else
					transferManager.listFiles();
				timerStart = System.nanoTime();
			}
			
			long now = new Date().getTime();
			long before = prefs.getLong("LAST_LICENSE_CHECK", -1);
			// Times are in milliseconds. With before at 1,000,000 and now at 1,130,000 the gap is
			// 130,000, over the 120,000 limit, so authentication runs; -1 means no check has been
			// recorded.
			if (before == -1 || now - before > 2 * 60 * 1000) { // 2 minutes
				transferManager.authenticate(this);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		FileEntry file = ((FileAdapter) parent.getAdapter()).getItem(position);
		// entries is a stack of tapped positions. Tapping row 0 with a non-empty stack pops the
		// last position into selectedPosition so onLoadUpdate can scroll back to it; any other tap
		// pushes its position and sets selectedPosition to -1.
		if (entries.size() > 0 && position == 0) {
			selectedPosition = (Integer) entries.lastElement();
			entries.remove(entries.lastElement());
		} else if ((entries.size() == 0 && position == 0) || position != 0) {
			entries.add(position);
			selectedPosition = -1;
		}
		// Virtual entries are not opened. Directories are listed in place, and files are
		// downloaded to the cache behind a wait dialog, which needs a connection.
		if (!file.isVirtual) {
			if (file.isDirectory) {
				currentDir = listManager.listDirectory(file, items, this);
			} else {
				if (SafeBoxUtils.isNetworkAvailable(this)) {
					pendingDialogId = 1;
					showDialog(pendingDialogId);
					pendingTask = transferManager.downloadFileCached(file.path);
				} else {
					Toast toast = Toast.makeText(this, getString(R.string.forgot_password_bad_connection), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ListView lv = (ListView) view;
		FileEntry entry = (FileEntry) lv.getItemAtPosition(info.position);
		menu.setHeaderTitle(entry.name);
		// Virtual entries and the ".." row get only a header. Item ids 0 to 3 (open, download,
		// share, delete) are what onContextItemSelected switches on, and directories offer only
		// open and delete.
		if (!entry.isVirtual && !entry.name.equals("..")) {
			if (entry.isDirectory) {
				menu.add(0, 0, 0, R.string.context_open);
				menu.add(0, 3, 0, R.string.context_delete);
			} else {
				menu.add(0, 0, 0, R.string.context_open);
				menu.add(0, 1, 0, R.string.context_download);
				menu.add(0, 2, 0, R.string.context_share);
				menu.add(0, 3, 0, R.string.context_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		FileEntry entry = (FileEntry) listView.getItemAtPosition(info.position);
		// Every context action, including opening a directory, needs a connection.
		if (SafeBoxUtils.isNetworkAvailable(this)) {
			if (entry.isDirectory) {
				switch (item.getItemId()) {
					case 0:
						currentDir = listManager.listDirectory(entry, items, this);
						break;
					case 3:
						pendingDialogId = 4;
						showDialog(pendingDialogId);
						pendingTask = transferManager.deleteEntry(entry);
						break;
					default:
						break;
				}
			} else {
				switch (item.getItemId()) {
					case 0:
						pendingDialogId = 1;
						showDialog(pendingDialogId);
						pendingTask = transferManager.downloadFileCached(entry.path);
						break;
					case 1:
						// A plain download starts without a dialog, and its task is not kept in
						// pendingTask.
						transferManager.downloadFile(entry.path);
						break;
					case 2:
						pendingDialogId = 6;
						showDialog(pendingDialogId);
						pendingTask = transferManager.shareFile(entry);
						break;
					case 3:
						pendingDialogId = 4;
						showDialog(pendingDialogId);
						pendingTask = transferManager.deleteEntry(entry);
						break;
					default:
						break;
				}
			}
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.no_internet_conn_available), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		return true;
	}

	@Override
	public final void onLoadUpdate(boolean end) {
		// Updates are ignored until listView exists. At the end of a load the list scrolls to the
		// position popped when going back up.
		if (listView != null){
			super.onLoadUpdate(end);
	
			if (end && selectedPosition != -1) {
				SafeBoxUtils.scrollToPosition(listView, selectedPosition);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.add(0, 0, 0, getString(R.string.menu_upload)).setIcon(R.drawable.upload);
		menu.add(0, 5, 0, getString(R.string.menu_new_folder)).setIcon(R.drawable.new_folder);
		menu.add(0, 2, 0, getString(R.string.menu_search)).setIcon(R.drawable.search);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, getString(R.string.menu_upload)).setIcon(R.drawable.upload);
		menu.add(0, 5, 0, getString(R.string.menu_new_folder)).setIcon(R.drawable.new_folder);
		menu.add(0, 2, 0, getString(R.string.menu_search)).setIcon(R.drawable.search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		boolean handled = true;
		Intent intent = null;
		switch (item.getItemId()) {
			case 0:
				if (SafeBoxUtils.isNetworkAvailable(this)) {
					// Upload opens UploadActivity with the action "upload_file" and passes the
					// current directory path as current_path.
					intent = new Intent(this, UploadActivity.class);
					intent.setAction("upload_file");
					intent.putExtra("current_path", currentDir.path);
					startActivity(intent);
				} else {
					Toast toast = Toast.makeText(this, getString(R.string.no_internet_conn_available), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case 5:
				if (SafeBoxUtils.isNetworkAvailable(this)) {
					showNewFolderDialog(true);
				} else {
					Toast toast = Toast.makeText(this, getString(R.string.no_internet_conn_available), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case 2:
				onSearchRequested();
				break;
			default:
				// Unhandled ids go to the base class, and its answer is returned.
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
