/*
 * Lists one folder in the background and streams each child to the UI thread through
 * publishProgress, where it is appended to the caller's result vector. Remote folders come from a
 * database query or, at an empty-named folder, from a copy of the browser's items and selection
 * taken in the constructor. Local folders come from the file system. The listener hears
 * onLoadUpdate(false) at most about every 0.1 s during listing, and onLoadUpdate(true) once the
 * results are sorted.
 */
package browser;

import android.database.Cursor;
import android.os.AsyncTask;

import com.lantavia.safebox.SafeBoxUtils;

import java.io.File;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

final public class ListFilesTask extends AsyncTask {
	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////
	private FileBrowser browser;
	private Vector results;
	private Vector allEntries;
	private long now;
	private long lastUpdate = System.nanoTime();
	/**
	 * In System.nanoTime units, 100,000,000 ns is 0.1 s.
	 */
	private long updateInterval = 100000000; // not more than 10 times per second
	private BrowserListener listener;

	///////////////////////////////////////////////////////////////////////////
	// Task implementation
	///////////////////////////////////////////////////////////////////////////

	@Override
	final protected Object doInBackground(Object[] paths) {
		return listEntries((FileEntry[]) paths);
	}

	@Override
	final public void onPostExecute(Object entries) {
		// sort results
		Collections.sort(results);

		// notify change
		listener.onLoadUpdate(true);
	}

	@Override
	final public void onProgressUpdate(Object[] values) {
		// has results
		if (results != null && ((FileEntry[]) values).length > 0) {
			results.add(((FileEntry[]) values)[0]);

			// update now and notify if required
			now = System.nanoTime();
			// An entry arriving 30 ms after the last notification is only added; one arriving at
			// 120 ms also notifies and restarts the interval.
			if (now - lastUpdate > updateInterval) {
				lastUpdate = now;
				// notify change
				listener.onLoadUpdate(false);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// List entries
	///////////////////////////////////////////////////////////////////////////

	private Integer listEntries(FileEntry... dirs) {
		// no params?
		if (dirs.length == 0) {
			return null;
		}
		// get folder
		FileEntry dir = dirs[0];

		// set to browser
		browser.currentPath = dir.path;

		// corect path
		if (browser.currentPath != "" && !browser.currentPath.endsWith("/")) {
			// Lets local child paths be built by plain concatenation, e.g. "/x/y" becomes "/x/y/".
			browser.currentPath = browser.currentPath + "/";
		}
		// has upper folder?
		if (!dir.isRoot()) {
			FileEntry up = dir.getParent();
			// The parent entry is relabelled '..' and forced to be a folder so sorting puts it
			// first.
			up.name = "..";
			up.isDirectory = true;
			publishProgress(new FileEntry[]{up});
		}
		// remote or local?
		if (dir.isRemote) {
			// list from db
			// query files
			try {
				// An empty name, as the remote root has, switches to scanning the copied entries;
				// other folders, including a '..' entry, are queried by path with exactly one
				// trailing slash.
				if (dir.name.length() > 0) {
					String path;
					if (dir.name.equals("..") || dir.path.endsWith("/")) {
						path = dir.path;
					} else {
						path = dir.path + "/";
					}
					Cursor cursor = SafeBoxUtils.queryFilesInFolder(path);
					Iterator iterator = SafeBoxUtils.cursorToFiles(cursor).iterator();
					while (iterator.hasNext()) {
						publishProgress(new FileEntry[]{(FileEntry) iterator.next()});
					}
					cursor.close();
				} else {
					// search all entries for files in this folder
					Iterator iterator = allEntries.iterator();
					FileEntry entry;
					while (iterator.hasNext()) {
						entry = (FileEntry) iterator.next();
						// Keeps direct children only: at the remote root (depth 0), "docs/" with
						// depth 1 is published while "docs/a.txt" with depth 2 is skipped.
						if (entry.equals(browser.currentDir)
								// skip self
								|| entry.depth != dir.depth + 1    // not depth + 1
								|| !entry.path.startsWith(dir.path)) {  // different path
							continue;
						}
						// add
						publishProgress(new FileEntry[]{entry});
					}
				}
			} catch (ConcurrentModificationException e) {

			}
		} else {
			// list from fs
			File fileDir = new File(dir.path);
			// Unreadable or unlistable folders publish nothing beyond the '..' entry.
			if (!fileDir.canRead()) {
				return null;
			}
			// list dir
			final String[] names = fileDir.list();
			// null dir
			if (names == null) {
				return null;
			}
			// publish
			for (int i = 0; i < names.length; i++) {
				// create entry from file
				FileEntry entry = new FileEntry(new File(browser.currentPath + names[i]));
				publishProgress(new FileEntry[]{entry});
			}
		}
		return null;
	}

	///////////////////////////////////////////////////////////////////////////
	// Inits
	///////////////////////////////////////////////////////////////////////////

	public ListFilesTask(FileBrowser b, Vector r, BrowserListener l) {
		super();
		browser = b;
		// Copied at construction so the background scan iterates its own vector rather than the
		// browser's.
		allEntries = new Vector(browser.items);
		allEntries.addAll(browser.selection);
		results = r;
		results.clear();
		listener = l;
	}
}
