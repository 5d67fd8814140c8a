package com.soltatra.kernel.ext.security.fips;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The Interface CryptoModule.
 */
public interface CryptoModule
{
	/**
	 * Encode.
	 *
	 * @param message the message
	 * @return the byte[]
	 */
	byte[] encode(byte[] message);
	
	/**
	 * Decode.
	 *
	 * @param message the message
	 * @return the byte[]
	 */
	byte[] decode(byte[] message);
	
	/**
	 * Encrypt.
	 *
	 * @param message the message
	 * @return the byte[]
	 */
	byte[] encrypt(byte[] message);
	
	/**
	 * Decrypt.
	 *
	 * @param message the message
	 * @return the byte[]
	 */
	byte[] decrypt(byte[] message);
	
	/**
	 * Digest.
	 *
	 * @param message the message
	 * @return the byte[]
	 */
	byte[] digest(byte[] message);
	
	/**
	 * Creates the SSL context.
	 *
	 * @param keyAliases the key aliases
	 * @param trustAliases the trust aliases
	 * @return the SSL context
	 */
	SSLContext createSSLContext(String[] keyAliases, String[] trustAliases);
	
	/**
	 * Creates the SSL context.
	 *
	 * @param keyAliases the key aliases
	 * @return the SSL context
	 */
	SSLContext createSSLContext(String[] keyAliases);
	
	/**
	 * Creates the https context.
	 *
	 * @param trustManagers the trust managers
	 * @return the SSL context
	 */
	SSLContext createHttpsContext(TrustManager[] trustManagers);
	
	/**
	 * Generate csr response.
	 *
	 * @param certRequest the cert request
	 * @return the x509 certificate[]
	 */
	X509Certificate[] generateCSResponse(byte[] certRequest);
	
	/**
	 * Gets the status.
	 *
	 * @return the status, 0 when the module is usable
	 */
	int getStatus();
	
	/**
	 * Validates the chain of a key entry against a trusted certificate.
	 *
	 * @param rootAlias the alias of the trusted certificate
	 * @param leafAlias the alias of the key entry whose chain is checked
	 * @return whether the chain leads to the trusted certificate
	 */
	boolean validateChain(String rootAlias, String leafAlias);
}
