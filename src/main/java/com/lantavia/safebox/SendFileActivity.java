package com.lantavia.safebox;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;

/**
 * Uploads a file that another app shared into the root folder, then shows the file list.
 */
public class SendFileActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String fileName = getIntent().getStringExtra("file_name");
		// The local path is the source, and its last segment is the remote name, so the file lands
		// in the root folder.
		transferManager.uploadFile(fileName, new File(fileName).getName());
		startActivity(new Intent(this, MainListActivity.class));
		finish();
	}
}
