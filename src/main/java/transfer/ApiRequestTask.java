/*
 * Runs one API call in the background: it takes the first TransferInfo passed in, opens its URL
 * with Basic credentials from SafeBoxUtils and the app's user agent, reads the whole response
 * body, and maps the status code to a result state. The outcome is kept in the inherited result
 * field and also returned.
 */
package transfer;

import android.util.Base64;

import com.lantavia.safebox.SafeBoxUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class ApiRequestTask extends TransferTask {

	private TransferInfo perform(TransferInfo... params) {
		
		result = new TransferInfo();
		// With no request the result keeps its default state and has no action or URL.
		if(params.length == 0)
			return result;
		
		request = params[0];
		result.setAction(request.action).url = request.url;
		
		try {
			
			HttpURLConnection con;
			URL url = new URL(request.url);
			// HTTPS first installs TlsSocketFactory's default socket factory and gives this
			// connection its hostname verifier; plain http skips both.
			if(url.getProtocol().toLowerCase().equals("https")) {
				TlsSocketFactory.installDefaultSocketFactory();
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				https.setHostnameVerifier(TlsSocketFactory.hostnameVerifier);
				con = https;
			} else {
				con = (HttpURLConnection) url.openConnection();
			}
			con.setUseCaches(false);
			con.setRequestMethod(request.method);
			con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
					(SafeBoxUtils.username + ":" + SafeBoxUtils.passwordMd5).getBytes(), Base64.NO_WRAP));
			con.setRequestProperty(SafeBoxUtils.userAgent, app.getUserAgent());
			
			int code = con.getResponseCode();
			// Codes of 400 and above carry their body on the error stream, which can be null; then
			// the body is an empty array.
			InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if(is != null) {
				byte buffer[] = new byte[8192];
				int read;
				while((read = is.read(buffer)) > 0) {
					body.write(buffer, 0, read);
				}
				is.close();
			}
			result.body = body.toByteArray();
			
			// Only 200 counts as complete; 401 gets state 2 so a refused login can be told apart,
			// and any other code, 201 included, gets STATE_ERROR_HTTP.
			if(code == HttpURLConnection.HTTP_OK) {
				result.state = TransferInfo.STATE_COMPLETE;
			} else if(code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				result.state = 2;
			} else {
				result.state = TransferInfo.STATE_ERROR_HTTP;
			}
			return result;
			
		} catch (Exception e) {
			// sth went wrong
			e.printStackTrace();
			// Any failure, from a malformed URL to a broken read, ends as STATE_ERROR_COMM.
			result.state = TransferInfo.STATE_ERROR_COMM;
			return result;
		}
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		// The cast needs the task to be run with a TransferInfo array; an array of another type
		// throws ClassCastException.
		return perform((TransferInfo[]) params);
	}
}
