package transfer;

import android.os.Environment;
import android.util.Base64;

import com.lantavia.safebox.SafeBoxUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads request.url into the user's folder on external storage and reports progress through
 * TransferTask. Only the first TransferInfo passed to execute is used.
 */
public final class FileDownloadTask extends TransferTask {

	private TransferInfo download(TransferInfo... params) {
		
		// result is created before the empty check, so doInBackground never returns null. With no
		// params the caller gets a blank TransferInfo with state 0.
		result = new TransferInfo();
		if(params.length == 0)
			return result;
		
		request = params[0];
		// setAction returns the same TransferInfo, so the url assignment lands on result.
		result.setAction(request.action).url = request.url;
		result.setPath(request.path);
		// -1 means the size is not known yet. getStatusText treats -1 as the starting phase.
		result.totalBytes = -1;
		result.bytesDone = 0;
		
		FileOutputStream fos = null;
		InputStream is = null;
		
		try {
			
			HttpURLConnection con;
			URL url = new URL(request.url);
			// Only https connections get the TLS socket factory and hostname verifier. The factory
			// is installed as the process default before openConnection, so this connection picks
			// it up.
			if(url.getProtocol().toLowerCase().equals("https")) {
				TlsSocketFactory.installDefaultSocketFactory();
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				https.setHostnameVerifier(TlsSocketFactory.hostnameVerifier);
				con = https;
			} else {
				con = (HttpURLConnection) url.openConnection();
			}
			con.setReadTimeout(0); // forever
			con.setConnectTimeout(0); // forever
			con.setUseCaches(false);
			con.setRequestMethod(request.method);
			// Credentials go as HTTP Basic: base64 of "username:passwordMd5". NO_WRAP keeps the
			// header value on one line.
			con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
					(SafeBoxUtils.username + ":" + SafeBoxUtils.passwordMd5).getBytes(), Base64.NO_WRAP));
			con.setRequestProperty(SafeBoxUtils.userAgent, app.getUserAgent());
			con.connect();
			
			// check file size
			int size = con.getContentLength();
			// getContentLength is -1 when the length is absent or larger than Integer.MAX_VALUE.
			result.totalBytes = size;
			// The first update is a 0-of-100 placeholder, sent before the size check decides
			// anything.
			publishProgress(new Integer[] { 0, 100 });
			
			// Without a length the copy loop has no end mark, so the download is not attempted.
			if(size == -1) { // not possible
				result.state = TransferInfo.STATE_ERROR_UNKNOWN;
				return result;
			} else { // found
				
				// Same layout as TransferInfo.setPath's localPath: <external
				// storage>/SafeBox/<username>/<path>.
				File file = new File(Environment.getExternalStorageDirectory() + "/SafeBox/" +
						SafeBoxUtils.username + "/" + request.path);
				// create folders to contain the file
				File dirs = file.getParentFile();
				// mkdirs creates every missing ancestor. false means the folder tree could not be
				// made.
				if(!dirs.exists()) { // this node is missing, create
					// test to create parent folders
					if(!dirs.mkdirs()) {
						result.state = TransferInfo.STATE_ERROR_PARENT;
						return result;
					}
				}
				
				// download the file if doesn't exist or incomplete
				if(request.action == TransferInfo.ACTION_DOWNLOAD_CACHED &&
						file.exists() && file.length() == size) { // exists and is complete
					// This is a cache hit. Only ACTION_DOWNLOAD_CACHED reuses a local file, and
					// only when its length equals the server's Content-Length. Content is not
					// compared.
					result.bytesDone = (int) result.totalBytes;
					publishProgress(new Integer[] { 0, 100 });
					result.state = TransferInfo.STATE_COMPLETE;
					con.disconnect(); // the body is not read
					return result;
				} else if(size > 0) { // doesn't exist or incomplete, download

					// FileOutputStream truncates any existing file, so every download starts
					// writing from byte 0.
					fos = new FileOutputStream(file.getAbsolutePath());
					is = con.getInputStream();
					// 100 kb
					byte buffer[] = new byte[102400];
					// int counters match getContentLength, which never reports more than
					// Integer.MAX_VALUE.
					int transfered = 0;
					int read = 0;
					// The loop stops at size bytes even if the stream has more. Cancellation is
					// checked once per buffer of up to 100 KB.
					while(!this.isCancelled() && transfered < size) {
						read = is.read(buffer, 0, buffer.length);
						// read returns -1 at end of stream. A short stream leaves transfered below
						// size, which is reported as a communication error below.
						if(read <= 0) {
							result.bytesDone = transfered;
							publishProgress(new Integer[] { transfered, size });
							break;
						} else {
							fos.write(buffer, 0, read);
							transfered += read;
							result.bytesDone = transfered;
							publishProgress(new Integer[] { transfered, size });
						}
					}
					if(transfered < size) { // the stream ended early, or the task was cancelled
						result.state = TransferInfo.STATE_ERROR_COMM;
						return result;
					}
					
				} // else, a zero kb file
				
				// response
				if(con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// Up to 100 KB of the error body is kept in result.body for the caller. A
					// single read may fill less than that.
					result.state = TransferInfo.STATE_ERROR_HTTP;
					InputStream error = con.getErrorStream();
					if(error != null) {
						// 100 kb
						result.body = new byte[102400];
						// read the error
						error.read(result.body, 0, 102400);
						error.close();
						return result;
					}
				}
				// A zero-length body never opens an output stream, so the empty file is made here.
				// createNewFile leaves an existing file in place.
				if(size == 0) { // zero kb files have no content
					// create the file for 0kb size
					file.createNewFile();
					if(!file.exists()) {
						result.state = TransferInfo.STATE_ERROR_0KB;
						return result;
					}
				}
				
				// so far so good
				result.state = TransferInfo.STATE_COMPLETE;
				return result;
			}
		} catch (Exception e) {
			// sth went wrong
			e.printStackTrace();
			// Any exception maps to STATE_ERROR_COMM, including a malformed URL or an I/O failure.
			result.state = TransferInfo.STATE_ERROR_COMM;
			return result;
		} finally {
			try {
				fos.flush();
				fos.close();
				is.close();
			} catch (Exception e) { e.printStackTrace(); };
		}
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		// The params array from execute is cast to TransferInfo[], so callers must pass a
		// TransferInfo[] rather than a plain Object[].
		return download((TransferInfo[]) params);
	}
}
