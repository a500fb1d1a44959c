/*
 * Imports a JSON array of file records into the database inside one transaction on a background
 * thread. Then, on the UI thread, it reloads the browser's root items from the database and
 * notifies listeners, or marks the browser empty.
 */
package browser;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.lantavia.safebox.SafeBoxUtils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

final public class ParseJsonTask extends AsyncTask {
	private FileBrowser browser;
	private long startTime = 0;

	///////////////////////////////////////////////////////////////////////////
	// Parse json array
	///////////////////////////////////////////////////////////////////////////

	private Vector parseJsonArray(JSONArray... params) {
		// check params
		if (params.length == 0) {
			return null;
		}

		// get params
		startTime = System.nanoTime();
		JSONArray ja = params[0];

		// init db
		SafeBoxUtils.database.beginTransaction();

		// try parsing and import rows
		try {
			for (int index = 0; index < ja.length(); index++) {
				JSONObject json = ja.getJSONObject(index);
				// Objects keyed by "name" take precedence over "File", and objects with neither
				// key are skipped.
				if (json.has("name")) {
					SafeBoxUtils.importDataEntry(json, "name");
				} else if (json.has("File")) {
					SafeBoxUtils.importDataEntry(json, "File");
				}
			}
			// Reached only after every object is imported, so an exception leaves the transaction
			// unmarked when endTransaction runs in finally.
			SafeBoxUtils.database.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			SafeBoxUtils.database.endTransaction();
		}

		if (startTime > 0) {
			long dif = System.nanoTime() - startTime;
			// Whole seconds, truncated: 2,700,000,000 ns logs 2.
			dif = dif / 1000000000;
			Log.d("change", "parsing  duration: " + Long.toString(dif) + " second.");
		}
		return null;
	}

	///////////////////////////////////////////////////////////////////////////
	// Task implementation
	///////////////////////////////////////////////////////////////////////////

	@Override
	final protected Object doInBackground(Object[] params) {
		return parseJsonArray((JSONArray[]) params);
	}

	@Override
	final public void onPostExecute(Object result) {
		// load root dir
		Cursor cursor = SafeBoxUtils.queryRootFiles();
		// Runs even when parsing failed, since both outcomes return null.
		if (cursor.getCount() > 0) {
			browser.items.clear();
			browser.items.addAll(SafeBoxUtils.cursorToFiles(cursor));
			cursor.close();
			// notify change
			browser.notifyChanged();
		} else {
			// empty
			browser.empty = true;
		}

		// Only the non-empty branch above closes the cursor, so this closes it in the empty case.
		if (!cursor.isClosed()) {
			cursor.close();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Inits
	///////////////////////////////////////////////////////////////////////////

	public ParseJsonTask(FileBrowser b) {
		super();
		browser = b;
	}
}
