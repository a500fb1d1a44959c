/*
 * Provides two TLS setups. A static helper replaces the process-wide default HttpsURLConnection
 * socket factory with one from a new TLS context. A subclass of the Apache SSLSocketFactory builds
 * sockets from its own TLS context, set up with PlatformTrustManager.
 */
package transfer;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {
    
	/**
	 * Captured once when the class loads. FileDownloadTask sets it on each HTTPS connection.
	 */
	public static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	
	public static void installDefaultSocketFactory() {
		// install as the default socket factory for HTTPS connections
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// Null key and trust managers make the context use the provider's default managers.
			sc.init(null, null, new SecureRandom());
			// This changes the default for every HttpsURLConnection opened later in the process.
			// On failure, the exception is only printed and the previous default stays.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Field initialisers run after super(truststore) and before the constructor body, so this
     * context exists when init is called below.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");
 
    public TlsSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        sslContext.init(null, new TrustManager[] { new PlatformTrustManager(this) }, null);
    }
 
    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers a TLS socket over an already connected socket from this class's own context. The
        // superclass's context is not used.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
  
    @Override
    public final Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
