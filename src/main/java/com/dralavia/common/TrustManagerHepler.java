/*
 * X509TrustManager that forwards each of its three checks to the platform's standard trust manager
 * for the given key store, so trust decisions are the platform's own.
 */
package com.dralavia.common;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 证书校验交给系统默认的 X509TrustManager（keystore 为 null 时用系统信任的证书）
 */
public class TrustManagerHepler implements X509TrustManager {
	private X509TrustManager standardTrustManager;

	public TrustManagerHepler(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
		// Uses the platform default algorithm and takes the first manager returned, cast to
		// X509TrustManager.
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		standardTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		standardTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A chain the delegate rejects raises CertificateException, which aborts the TLS
		// handshake.
		standardTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return standardTrustManager.getAcceptedIssuers();
	}
}
