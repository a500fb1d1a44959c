package com.lantavia.safebox;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import browser.FileEntry;

/**
 * The app's searchable screen: lists the files and folders whose path holds the query.
 */
public class SearchActivity extends BaseListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Only a search intent runs a query; any other launch keeps the list as BaseListActivity
		// built it.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			listManager.search(intent.getStringExtra(SearchManager.QUERY), items);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		FileEntry file = adapter.getItem(position);
		// A folder closes this screen and goes back; a file is fetched through the cache behind
		// dialog 1.
		if (file.isDirectory) {
			// MainListActivity opens it when it resumes
			app.pendingEntry = file;
			finish();
		} else {
			pendingDialogId = 1;
			showDialog(pendingDialogId);
			pendingTask = transferManager.downloadFileCached(file.path);
		}
	}
}
