/*
 * Runs a database search by path on a background thread and builds the caller's result vector
 * entry by entry on the UI thread. The vector stays sorted by compareEntries, and entries that
 * compare equal are dropped. Each published entry triggers notifyLoadUpdate(false), and the final
 * sort triggers notifyLoadUpdate(true).
 */
package browser;

import android.database.Cursor;
import android.os.AsyncTask;

import com.lantavia.safebox.SafeBoxUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

final public class SearchTask extends AsyncTask {
	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////
	private FileBrowser browser;
	private Vector results;
	private Vector snapshot;

	///////////////////////////////////////////////////////////////////////////
	// Task implementation
	///////////////////////////////////////////////////////////////////////////

	@Override
	final protected Object doInBackground(Object[] params) {
		String[] queries = (String[]) params;
		// check params
		if (queries.length == 0) {
			return null;
		}
		// get query
		String query = queries[0];

		// clear
		publishProgress(new FileEntry[0]);

		// query cursor
		Cursor cursor = SafeBoxUtils.searchFilesByPath(query);
		Iterator iterator = SafeBoxUtils.cursorToFiles(cursor).iterator();
		while (iterator.hasNext()) {
			publishProgress(new FileEntry[]{(FileEntry) iterator.next()});
		}
		cursor.close();

		return 0;
	}

	@Override
	final protected void onPostExecute(Object result) {
		// sort final array
		Collections.sort(results);
		// notify change
		browser.notifyLoadUpdate(true);
	}

	@Override
	final protected void onProgressUpdate(Object[] progress) {
		// empty progress clears the results
		FileEntry[] entries = (FileEntry[]) progress;
		// The empty array published first clears earlier results on the UI thread, the same thread
		// where later entries are inserted.
		if (entries.length == 0) {
			results.clear();
			return;
		}

		// get value
		FileEntry value = entries[0];

		// add in array
		int resultSize = results.size();
		int compare;
		int position = 0;
		boolean skip = false;
		while (position < resultSize) {

			// Linear insertion: with results [folder "a/", file "b.txt"], file "a.txt" compares
			// greater than the folder and less than "b.txt", so it lands at index 1.
			compare = value.compareEntries((FileEntry) results.get(position));
			if (compare == 0) {
				// skip entry
				skip = true;
				// Same path ignoring case with the same folder flag counts as a duplicate, which
				// is dropped.
				break;
			} else if (compare < 0) {
				results.add(position, value);
				break;
			} else {
				position++;
			}
		}
		// The entry is larger than every existing one, or results are empty, so it goes at the
		// end.
		if (!skip && position == resultSize) {
			results.add(position, value);
		}
		// notify change
		browser.notifyLoadUpdate(false);
	}

	public SearchTask(FileBrowser b, Vector r) {
		super();
		browser = b;
		snapshot = new Vector(browser.items);
		results = r;
		results.clear();
	}
}
