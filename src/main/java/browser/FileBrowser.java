/*
 * Holds the shared browsing state in one lazily created instance: root items, selection, current
 * path and storage figures. Loading, listing and searching are handed to AsyncTask subclasses,
 * which fill caller-supplied vectors and report back through BrowserListener callbacks.
 * notifyLoadUpdate signals load progress or completion, and notifyChanged signals that items or
 * selection changed. listDirectory returns the resolved folder at once while its task fills the
 * vector later, so the list is complete only after onLoadUpdate(true).
 */
package browser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class FileBrowser {
	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////
	private static FileBrowser instance;
	/**
	 * Set from outside; the remote root listing in ListFilesTask skips any entry equal to it.
	 */
	public FileEntry currentDir;
	/**
	 * Written by ListFilesTask with a trailing slash added, and used there as the prefix for local
	 * child file paths.
	 */
	String currentPath = "";
	/**
	 * Both storage figures stay -1 until parseStorageInfo reads them.
	 */
	public int storageUsed = -1;
	public int storageQuota = -1;
	private String bucket = "";
	private String bucketLabel = "";
	public Vector items;
	public Vector selection;
	private ArrayList listeners;
	public boolean empty;
	public boolean cached;

	///////////////////////////////////////////////////////////////////////////
	// Singleton
	///////////////////////////////////////////////////////////////////////////

	public static FileBrowser getInstance() {
		if (instance == null) {
			instance = new FileBrowser();
		}
		return instance;
	}

	///////////////////////////////////////////////////////////////////////////
	// Load
	///////////////////////////////////////////////////////////////////////////

	final public void addListener(BrowserListener browserListener) {
		// Removing first keeps each listener registered once, and re-adding moves it to the end of
		// the notification order.
		listeners.remove(browserListener);
		listeners.add(browserListener);
	}

	final public void removeListener(BrowserListener browserListener) {
		listeners.remove(browserListener);
	}

	// notify
	void notifyLoadUpdate(boolean loadDone) {
		if (listeners.size() > 0) {
			for (BrowserListener listener : (ArrayList<BrowserListener>) listeners) {
				listener.onLoadUpdate(loadDone);
			}
		}
	}

	// notify
	final void notifyChanged() {
		if (listeners.size() > 0) {
			Iterator iterator = listeners.iterator();
			while (iterator.hasNext()) {
				((BrowserListener) iterator.next()).onChanged();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Load
	///////////////////////////////////////////////////////////////////////////

	// info
	final public boolean parseStorageInfo(String jsonString, boolean cached) {
		// set cached
		this.cached = cached;

		// create json object and parse storage objects
		JSONObject json = null;
		try {
			// Fields are assigned in order, so a missing key leaves the earlier ones updated and
			// the later ones unchanged. The cached flag set above is kept even when parsing fails,
			// and listeners are not notified then.
			json = new JSONObject(jsonString);
			bucket = json.getString("Bucket");
			storageQuota = json.getInt("StorageQuota");
			storageUsed = json.getInt("StorageUsed");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		// ok, notify
		notifyLoadUpdate(true);
		return true;
	}

	// json
	final public void loadJson(JSONArray jsonArray) {
		// set values
		empty = false;
		// create parse task
		ParseJsonTask task = new ParseJsonTask(this);
		// execute
		task.execute(new JSONArray[]{jsonArray});
	}

	///////////////////////////////////////////////////////////////////////////
	// Load files
	///////////////////////////////////////////////////////////////////////////

	final public FileEntry listDirectory(FileEntry dir, Vector files, BrowserListener listener) {
		// The caller's vector is emptied here and again by the task's constructor, then filled
		// asynchronously.
		files.clear();
		// check null
		if (dir == null) {
			// A null folder means the remote root, and a local folder that no longer exists falls
			// back to a copy of the storage root, which the task lists instead.
			dir = new FileEntry(FileEntry.remoteRoot);
		} else if (!dir.isRemote && !(new File(dir.path).exists())) {
			// file system path, deleted
			dir = new FileEntry().copyFrom(FileEntry.storageRoot);
		}
		// list remote
		ListFilesTask task = new ListFilesTask(this, files, listener);
		task.execute(new FileEntry[]{dir});
		// Returned before the task runs, so callers learn which folder is actually being listed.
		return dir;
	}

	final public void search(String query, Vector results) {
		// Lowercased here; SearchTask passes it unchanged to the database search.
		query = query.toLowerCase();
		SearchTask task = new SearchTask(this, results);
		task.execute(new String[]{query});
	}

	///////////////////////////////////////////////////////////////////////////
	// Selection
	///////////////////////////////////////////////////////////////////////////

	public final FileEntry selectEntry(FileEntry entry) {
		// clear selection
		if (selection != null) {
			// The passed entry is returned unchanged and is not added to the selection.
			selection.clear();
		}
		// notify change
		notifyChanged();
		return entry;
	}

	///////////////////////////////////////////////////////////////////////////
	// Reset
	///////////////////////////////////////////////////////////////////////////

	// reset
	final public void reset() {
		// clear
		items.clear();
		currentPath = null;
		selection.clear();

		// notify changes
		notifyChanged();
	}

	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////

	public FileBrowser() {
		// defaults
		currentPath = "";
		// A new browser starts empty and cached until a load or parseStorageInfo changes these
		// flags.
		empty = true;
		cached = true;
		bucket = "";
		bucketLabel = "";

		// init members
		items = new Vector();
		selection = new Vector();
		listeners = new ArrayList();
	}
}
