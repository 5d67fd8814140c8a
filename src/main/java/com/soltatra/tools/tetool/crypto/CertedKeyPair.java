/*
 * Holds a certificate chain and its private key, and returns the stored array and key as given.
 */
package com.soltatra.tools.tetool.crypto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Simple object to encapsulate a certificate and private key.
 */
public class CertedKeyPair
{
	private X509Certificate[] m_certChain;
	private PrivateKey m_privateKey;

	public CertedKeyPair(X509Certificate[] certChain, PrivateKey key)
	{
		m_certChain = certChain;
		m_privateKey = key;
	}

	public X509Certificate[] getCertChain()
	{
		return m_certChain;
	}

	public X509Certificate getCert()
	{
		// The first element of the chain is treated as the leaf certificate, so an empty array
		// throws ArrayIndexOutOfBoundsException.
		return m_certChain[0];
	}

	public PrivateKey getPrivateKey()
	{
		return m_privateKey;
	}
}
