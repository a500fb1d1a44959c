/*
 * Lists the device's storage root behind progress dialog 8, then lets the user walk folders and
 * upload either one tapped file or, while the check-all box is on, every plain file of the folder
 * shown. Each upload goes under the remote folder passed in as current_path, normalised once in
 * onCreate so a local name can simply be appended. The screen finishes right after handing the
 * uploads to transferManager.
 */
package com.lantavia.safebox;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import browser.FileEntry;

/**
 * Browses the device's files and uploads the ones the user picks into the remote folder that
 * the file list showed.
 */
public class UploadActivity extends BaseListActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private String remoteFolder = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("current_path");
		// the remote folder with one trailing slash, "" for the root
		if (path != null && path.length() > 0) {
			// "docs" becomes "docs/" and "docs/" stays as is, so a.txt goes to "docs/a.txt"; a
			// null or empty path keeps "" and files land in the root under their bare names.
			remoteFolder = path.endsWith("/") ? path : path + "/";
		}
		findViewById(R.id.upload_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.upload_select).setOnClickListener(new SelectAllClickListener(this));
		findViewById(R.id.upload_selected).setOnClickListener(this);
		((CompoundButton) findViewById(R.id.ckAll)).setOnCheckedChangeListener(this);

		pendingDialogId = 8;
		showDialog(pendingDialogId);
		currentDir = listManager.listDirectory(new FileEntry(FileEntry.storageRoot), items, this);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		FileEntry file = adapter.getItem(position);
		if (file.isDirectory) {
			currentDir = listManager.listDirectory(file, items, this);
		} else {
			upload(file);
			finish();
		}
	}

	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// onClick reads this same flag, so with the box unchecked the upload button does nothing.
		adapter.checked = checked;
		adapter.notifyDataSetChanged();
	}

	// upload the checked files
	public void onClick(View view) {
		// Folders in the listing are skipped rather than uploaded with their contents, and the
		// screen stays open if nothing was checked.
		if (adapter.checked) {
			for (Object entry : items) {
				if (!((FileEntry) entry).isDirectory) {
					upload((FileEntry) entry);
				}
			}
			finish();
		}
	}

	private void upload(FileEntry file) {
		transferManager.uploadFile(file.path, remoteFolder + file.name);
	}
}
