/*
 * A mutable record that serves as both request and result. Tasks copy url, action and path from
 * the request into a fresh instance and then fill in state and byte counts. setAction picks the
 * HTTP method, and setPath derives fileName and localPath. The two text methods build localized
 * notification strings from state, action and the counts.
 */
package transfer;

import android.os.Environment;

import com.lantavia.safebox.R;
import com.lantavia.safebox.SafeBoxApplication;
import com.lantavia.safebox.SafeBoxUtils;

public final class TransferInfo {

	public String url = null;
	public String path = null;
	public String localPath = null;
	public byte[] body = null;
	
	public int action = 0;
	public int state = 0;
	public String method = "GET";
	/**
	 * An int, while totalBytes is a long; both are passed as format arguments in getProgressText.
	 */
	public int bytesDone = 0;
	public String fileName = null;
	public String label = null;
	/**
	 * -1 means the size is not known yet. getStatusText also treats -2 specially.
	 */
	public long totalBytes = -1;

	public final static int ACTION_LOGIN = 1;
	public final static int ACTION_GET_FILES = 2;
	public final static int ACTION_DOWNLOAD = 3;
	public final static int ACTION_UPLOAD = 4;
	public final static int ACTION_DOWNLOAD_CACHED = 5;
	public final static int ACTION_GET_REDIRECT = 6;
	public final static int ACTION_DELETE = 7;
	public final static int ACTION_SHARE = 8;
	public final static int ACTION_CREATE_FOLDER = 9;
	public final static int ACTION_GET_LOGIN = 10;
	public final static int ACTION_RECOVER_PASS = 11;
	public final static int ACTION_GET_USER_INFO = 12;
	public final static int ACTION_GET_LAST_JOURNAL = 13;
	public final static int ACTION_GET_JOURNAL_EX = 14;
	
	/**
	 * Zero means unset or still running, and getStatusText treats any value above 1 as an error.
	 * STATE_ERROR_COMM, STATE_ERROR_HTTP and STATE_ERROR_UNKNOWN all equal 3, so state alone
	 * cannot separate them.
	 */
	public final static int STATE_COMPLETE = 1;
	public final static int STATE_ERROR_COMM = 3;
	public final static int STATE_ERROR_HTTP = 3;
	public final static int STATE_ERROR_PARENT = 5;
	public final static int STATE_ERROR_0KB = 4;
	public final static int STATE_ERROR_LOCATION = 6;
	public final static int STATE_ERROR_UNKNOWN = 3;
	
	public TransferInfo() {
	}
	
	/**
	 * path must be non-null. "a/b/c.txt" gives fileName "c.txt", a bare "c.txt" stays "c.txt", and
	 * "a/" gives an empty fileName.
	 */
	public final TransferInfo setPath(String path) {
		this.path = path;
		// parse the filename
		int index = path.lastIndexOf("/");
		if(index != -1) {
			fileName = path.substring(index + 1);
		} else {
			fileName = path;
		}
		// create local path
		localPath = Environment.getExternalStorageDirectory() + "/SafeBox/" +
				SafeBoxUtils.username + "/" + path;
		// localPath uses SafeBoxUtils.username as it is at call time.
		return this;
	}
	
	/**
	 * Every call resets method. UPLOAD, CREATE_FOLDER and SHARE get POST, DELETE gets DELETE, and
	 * every other action gets GET.
	 */
	public final TransferInfo setAction(int action) {
		this.action = action;
		// http method
		if(action == ACTION_UPLOAD || action == ACTION_CREATE_FOLDER
				|| action == ACTION_SHARE) {
			method = "POST";
		} else if(action == ACTION_DELETE) {
			method = "DELETE";
		} else {
			method = "GET";
		}
		return this;
	}
	
	public final String getStatusText() {
		
		String value = "";
		
		// app instance
		SafeBoxApplication app = SafeBoxApplication.getInstance();
		
		// States 0 and 1 choose a progress text; anything higher chooses an error text.
		if(state <= TransferInfo.STATE_COMPLETE) {
			
			// Still in progress, for example 500 of 1000. With totalBytes -1 this test is false,
			// because 0 < -1 fails.
			if(bytesDone < totalBytes) {
				switch(action) {
					case TransferInfo.ACTION_GET_FILES:
						value = app.getString(R.string.getting_files);
						break;
					case TransferInfo.ACTION_DOWNLOAD:
						value = app.getString(R.string.downloading_item, fileName);
						break;
					case TransferInfo.ACTION_UPLOAD:
						value = app.getString(R.string.uploading_item, fileName);
						break;
					default:
						break;
				}
			} else if((bytesDone == 0 || totalBytes == -1)
					&& totalBytes != -2) { // starting
				switch(action) {
					case TransferInfo.ACTION_GET_FILES:
						value = app.getString(R.string.getting_files);
						break;
					case TransferInfo.ACTION_DOWNLOAD:
						value = app.getString(R.string.downloading_item_starting, fileName);
						break;
					case TransferInfo.ACTION_UPLOAD:
						value = app.getString(R.string.uploading_item_starting, fileName);
						break;
					default:
						break;
				}
			} else { // complete (multiple states fall here)
				switch(action) {
					case TransferInfo.ACTION_GET_FILES:
						value = app.getString(R.string.getting_files);
						break;
					case TransferInfo.ACTION_DOWNLOAD:
						value = app.getString(R.string.downloading_item_complete, fileName);
						break;
					case TransferInfo.ACTION_UPLOAD:
						value = app.getString(R.string.uploading_item_complete, fileName);
						break;
					default:
						break;
				}
			}
		} else { // errors
			// fileName is null unless setPath was called, as in the plain API requests.
			if(fileName != null) {
				value = app.getString(R.string.error_transferring_item, fileName);
			} else {
				value = app.getString(R.string.error_communicating_with_server);
			}
		}
		return value;
	}
	
	public final String getProgressText() {
		
		String value = "";
		// app instance
		SafeBoxApplication app = SafeBoxApplication.getInstance();
		
		// Passes the raw bytesDone and totalBytes values to the resource format. Actions other
		// than download and upload give an empty string.
		switch(action) {
			case TransferInfo.ACTION_DOWNLOAD:
				value = app.getString(R.string.downloading_kb_progress,
						bytesDone, totalBytes);
				break;
			case TransferInfo.ACTION_UPLOAD:
				value = app.getString(R.string.uploading_kb_progress,
						bytesDone, totalBytes);
				break;
			default:
				break;
		}
		
		return value;
	}
}
