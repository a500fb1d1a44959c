/*
 * Sends one TransferInfo request over HTTP or HTTPS, using the stored username and password hash
 * as credentials. It sends either a GET or a POST whose multipart body carries the file. It
 * returns a TransferInfo recording action, url, path, byte counts and final state. The POST body
 * is wrapped in ProgressEntity, and reportProgress stores bytes done and publishes (done, total)
 * as task progress. A non-200 response becomes an HTTP error state, and any exception becomes a
 * communication error.
 */
package transfer;

import com.lantavia.safebox.SafeBoxUtils;

import multipart.ContentPart;
import multipart.FilePart;
import multipart.MultipartBody;
import multipart.StringPart;

import java.io.File;
import java.net.URL;
import java.security.KeyStore;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

final public class UploadTask extends TransferTask {

	///////////////////////////////////////////////////////////////////////////
	// Transfer task
	///////////////////////////////////////////////////////////////////////////
	private TransferInfo performTransfer(TransferInfo... requests) {
		// result is created before the argument check, so a call with no requests still returns a
		// fresh TransferInfo.
		result = new TransferInfo();

		if (requests.length == 0) {
			// fail
			return result;
		}

		// get request
		request = requests[0];
		result.setAction(request.action).url = request.url;
		result.setPath(request.path);

		File file = new File(request.path);
		// Starts as the file size for both GET and POST, though only a POST with a body sends the
		// file.
		result.totalBytes = file.length();

		try {
			HttpRequest httpRequest = null;

			// set up client
			BasicHttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			final int timeoutConnection = 0;
			// For this client, a zero connection timeout means waiting with no limit.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			// empty key store for the socket factory
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) initialises an empty key store, which is what TlsSocketFactory
			// receives.
			trustStore.load(null, null);
			SSLSocketFactory sf = new TlsSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			// set up registry
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https", sf, 443));
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			// request interceptor
			SingleClientConnManager cm = new SingleClientConnManager(httpParameters, schemeRegistry);
			DefaultHttpClient client = new DefaultHttpClient(cm, httpParameters);
			// Index 0 places this interceptor ahead of any other request interceptors on the
			// client.
			client.addRequestInterceptor(new RequestInterceptor(this), 0);

			// add authentication
			URL uri = new URL(request.url);
			// URL.getPort() is -1 when the url names no port, and the credentials are scoped to
			// that same host and port value.
			HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getProtocol());
			AuthScope targetScope = new AuthScope(uri.getHost(), uri.getPort());
			UsernamePasswordCredentials userCreds = new UsernamePasswordCredentials(SafeBoxUtils.username, SafeBoxUtils.passwordMd5);
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(targetScope, userCreds);

			// credentials in context
			HttpContext httpContext = new BasicHttpContext();
			httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);

			if (request.method.equals("GET")) {
				// GET
				httpRequest = new HttpGet(request.url);
			} else {
				// POST
				httpRequest = new HttpPost(request.url);

				// attach file
				if (request.body != null) {
					// multipart for file
					ContentPart[] parts = {new StringPart("filePath", new String(request.body)),
							new FilePart("filePath", file)};
					// Both parts use the field name "filePath": first the request body as text,
					// then the file contents.
					MultipartBody multipartBody = new MultipartBody(parts);

					// set entity
					final ProgressEntity mEntity = new ProgressEntity(this, multipartBody);
					((HttpPost) httpRequest).setEntity(mEntity);
				}
			}

			// init user agent
			httpRequest.addHeader(SafeBoxUtils.userAgent, app.getUserAgent());

			// execute
			HttpResponse response = client.execute(targetHost, httpRequest, httpContext);
			// Only status 200 counts as complete, and success also sets totalBytes to -2.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				result.state = TransferInfo.STATE_ERROR_HTTP;
			} else {
				result.state = TransferInfo.STATE_COMPLETE;
				result.totalBytes = -2L;
			}
			// the response is not read: release its connection
			cm.shutdown();
			// A zero total can survive only the non-200 branch, for example from a path with no
			// file behind it, since File.length() gives 0 then; it is also set to -2.
			if (result.totalBytes == 0) {
				result.totalBytes = -2L;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, from building the key store through executing the request, lands here
			// and leaves totalBytes as it was.
			result.state = TransferInfo.STATE_ERROR_COMM;
		}
		return result;
	}

	// progress of the request body, as (bytes done, total bytes)
	final void reportProgress(int done, int total) {
		// bytesDone is stored on the result before the (done, total) pair is published as task
		// progress.
		result.bytesDone = done;
		publishProgress(new Integer[] { done, total });
	}

	@Override
	protected final Object doInBackground(Object[] transfers) {
		return performTransfer((TransferInfo[]) transfers);
	}

}
