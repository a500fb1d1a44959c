/*
 * Reloads the browser's top-level file list from the local database on a background thread. It
 * replaces browser.items and notifies listeners, or marks the browser empty when the query returns
 * no rows.
 */
package browser;

import android.database.Cursor;
import android.os.AsyncTask;

import com.lantavia.safebox.SafeBoxUtils;

final public class CursorLoadTask extends AsyncTask {
	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////
	private FileBrowser browser;

	///////////////////////////////////////////////////////////////////////////
	// Task implementation
	///////////////////////////////////////////////////////////////////////////

	@Override
	final protected Object doInBackground(Object[] params) {
		Cursor cursor = SafeBoxUtils.queryRootFiles();
		if (cursor.getCount() > 0) {
			// Items are cleared only when rows exist, so an empty result leaves the previous list
			// in place alongside the empty flag.
			browser.items.clear();
			browser.items.addAll(SafeBoxUtils.cursorToFiles(cursor));
			cursor.close();
			// notify change
			browser.notifyChanged();
		} else {
			// empty
			browser.empty = true;
			cursor.close();
		}

		return null;
	}

	///////////////////////////////////////////////////////////////////////////
	// Inits
	///////////////////////////////////////////////////////////////////////////

	public CursorLoadTask(FileBrowser b) {
		super();
		browser = b;
	}
}
