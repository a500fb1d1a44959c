/*
 * Gets the platform's X509 trust manager by initialising the default TrustManagerFactory with a
 * null KeyStore, which loads the system's trusted certificates, and forwards each certificate
 * check and the accepted issuers to it.
 */
package transfer;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of a TlsSocketFactory: it checks the server's certificates against the
 * platform's trusted ones.
 */
final class PlatformTrustManager implements X509TrustManager {

	private X509TrustManager platform;

	PlatformTrustManager(TlsSocketFactory factory) {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			// If the factory returns more than one X509TrustManager, the last one found is kept.
			for(TrustManager tm : tmf.getTrustManagers()) {
				if(tm instanceof X509TrustManager) {
					platform = (X509TrustManager) tm;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}
}
