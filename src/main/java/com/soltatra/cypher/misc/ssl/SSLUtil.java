/*
 * Static helpers that build filtered KeyStores for key and trust managers from one source store
 * through KeyStoreUtil, and check a certificate chain against a trust store. The two store
 * builders differ on empty results. The key store builder returns null. The trust store builder
 * falls back to the default trust store, so aliases that match nothing never yield an empty trust
 * store.
 */
package com.soltatra.cypher.misc.ssl;

import com.soltatra.cypher.misc.util.KeyStoreUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Contains a collection of useful methods for SSL processing.
 */
public class SSLUtil {

	/**
	 * Creates a keystore from the given keystore which contains only the private key pairs specified by the list of aliases.
	 * 
	 * @param srcStore -
	 *            the source keystore from which the key pairs will be taken.
	 * @param passphrase -
	 *            the passphrase for both the source and target keystores.
	 * @param aliases -
	 *            is a list of aliases pointing to the desired key pairs.
	 * @return a keystore containing only the specified keys, or null if none were found.
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public static KeyStore createKeyManagerStore(KeyStore srcStore, char passphrase[], String... aliases) throws GeneralSecurityException,
			IOException {
		KeyStore retval = KeyStoreUtil.createEmptyKeyStore();
		// The same passphrase is used to read from the source and to protect the copies. A
		// KeyManagerFactory initialised with that passphrase can therefore unlock every entry.
		KeyStoreUtil.copyPairs(srcStore, passphrase, retval, passphrase, aliases);
		if (retval.size() < 1) { // if we didn't get anything, return null.
			retval = null;
		}
		return retval;
	}

	/**
	 * Creates a keystore from the given keystore which contains only the public key certs specified by the list of aliases.
	 * 
	 * @param srcStore -
	 *            the source keystore from which the certs will be taken.
	 * @param aliases -
	 *            is a list of aliases pointing to the desired key pairs.
	 * @return a keystore containing only the specified certs.
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public static KeyStore createTrustManagerStore(KeyStore srcStore, String... aliases) throws GeneralSecurityException, IOException {
		KeyStore retval = KeyStoreUtil.createEmptyKeyStore();
		KeyStoreUtil.copyCerts(srcStore, retval, aliases);
		if (retval.size() < 1) { // couldn't find anything, load the default trust store.
			retval = KeyStoreUtil.loadDefaultTrustStore();
		}
		return retval;
	}

	/**
	 * Uses the given trust store to validate a given X509 certificate chain.
	 * @param trustStore the store containing the trusted server certificates.
	 * @param certChain the server cert chain to validate.
	 * @return true if the chain is validated successfully, false otherwise.
	 */
    public static boolean validateChain(KeyStore trustStore, X509Certificate[] certChain) {
    	// No provider is named, so the first installed provider offering "TripwireX509" supplies
    	// the factory. "RSA" is passed as the auth type for both checks.
    	final String TRUST_MANAGER_ALGORITHM = "TripwireX509";
    	final String AUTHTYPE = "RSA";
    	
    	boolean retval = false;
    	try {
    		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TRUST_MANAGER_ALGORITHM);
    		tmf.init(trustStore);
    		TrustManager[] tms = tmf.getTrustManagers();
    		// Only the first trust manager is used. If it is not an X509TrustManager, the
    		// ClassCastException is caught below and the result is false.
    		X509TrustManager x509tm = (X509TrustManager) tms[0];
    		// The chain must pass the client check and then the server check. The first one that
    		// throws ends the method with false.
    		x509tm.checkClientTrusted(certChain, AUTHTYPE);
    		x509tm.checkServerTrusted(certChain, AUTHTYPE);
    		// Reached only when both checks return without throwing.
    		retval = true;
    	}
    	catch (Exception e) {
    		// any failure means the chain is not trusted
    	}
    	return retval;
    }


}
