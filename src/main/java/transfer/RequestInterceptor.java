/*
 * Runs before each request the HttpClient sends and, when no auth scheme is chosen for the target
 * yet, looks up credentials for the target's host and port in the context's credentials provider
 * and sets Basic auth with them, so the Authorization header goes out with the first request.
 */
package transfer;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Sends the upload's Basic credentials with the first request, without waiting for a challenge.
 */
final class RequestInterceptor implements HttpRequestInterceptor {

	RequestInterceptor(UploadTask task) {
	}

	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
		// A null state means the context tracks no target auth; a scheme already set means auth
		// was chosen and is left alone.
		if(authState == null || authState.getAuthScheme() != null) {
			return;
		}
		CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
		HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		Credentials creds = credsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()));
		// Without credentials for that host and port the request goes out without auth.
		if(creds != null) {
			authState.update(new BasicScheme(), creds);
		}
	}
}
