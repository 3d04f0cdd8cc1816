package com.ai.ipu.server.connect.util;

import com.ai.ipu.server.connect.config.PushConfig;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the connect framework's TLS helpers: key and trust managers from the PKCS12 or JKS
 * stores named by tlsKeyStore/tlsKeyStorePassword and tlsTrustStore/tlsTrustStorePassword.
 */
public class TlsUtil {

	public static KeyManagerFactory getKeyManager() throws Exception {
		char[] password = PushConfig.getValue("tlsKeyStorePassword").toCharArray();
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(KeyStore.getInstance(new File(PushConfig.getValue("tlsKeyStore")), password), password);
		return factory;
	}

	public static TrustManagerFactory getTrustManager() throws Exception {
		char[] password = PushConfig.getValue("tlsTrustStorePassword").toCharArray();
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(KeyStore.getInstance(new File(PushConfig.getValue("tlsTrustStore")), password));
		return factory;
	}

}
