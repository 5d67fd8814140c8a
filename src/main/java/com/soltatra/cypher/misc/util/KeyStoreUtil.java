/*
 * Static helpers around KeyStore: they read and write single entries, copy keys or certificates
 * between stores, load and save store files, and load the default key and trust stores named by
 * javax.net.ssl system properties. System properties are read through a privileged action. Checked
 * failures are wrapped in CypherException, except in the default-store loaders, which rethrow them
 * as KeyStoreException carrying the original's text.
 */
package com.soltatra.cypher.misc.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

public class KeyStoreUtil {

	/**
	 * Built once at class initialisation, giving <java.home>/lib/security/jssecerts where the
	 * separator is "/".
	 */
	private static final String JSSE_CERTS = getSystemProperty("java.home") + getSystemProperty("file.separator") + "lib" + getSystemProperty("file.separator")
			+ "security" + getSystemProperty("file.separator") + "jssecerts";
	private static final String CA_CERTS = getSystemProperty("java.home") + getSystemProperty("file.separator") + "lib" + getSystemProperty("file.separator")
			+ "security" + getSystemProperty("file.separator") + "cacerts";

	public KeyStoreUtil() {
	}

	/**
	 * A missing alias gives null; an entry of another kind makes the cast throw
	 * ClassCastException, which is not wrapped.
	 */
	public static PrivateKey getPrivateKey(KeyStore ks, char[] passphrase, String alias) {
		try {
			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(passphrase));
			return entry == null ? null : entry.getPrivateKey();
		} catch (GeneralSecurityException ex) {
			throw new CypherException(ex);
		}
	}

	/**
	 * A missing alias gives null; a non-secret entry makes the cast throw ClassCastException.
	 */
	public static SecretKey getSecretKey(KeyStore ks, char[] passphrase, String alias) {
		try {
			KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(passphrase);
			KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(alias, protection);
			return entry == null ? null : entry.getSecretKey();
		} catch (GeneralSecurityException ex) {
			throw new CypherException(ex);
		}
	}

	/**
	 * KeyStore.setEntry replaces any entry already stored under the alias.
	 */
	public static void setSecretKey(KeyStore ks, char[] passphrase, String alias, SecretKey key) {
		try {
			KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(key);
			ks.setEntry(alias, entry, new KeyStore.PasswordProtection(passphrase));
		} catch (GeneralSecurityException ex) {
			throw new CypherException(ex);
		}
	}

	/**
	 * An array whose runtime type is already X509Certificate[] is returned as is; otherwise each
	 * element is cast, and a non-X.509 certificate throws ClassCastException.
	 */
	public static X509Certificate[] getX509CertificateChain(KeyStore ks, String keyAlias) {
		try {
			Certificate[] chain = ks.getCertificateChain(keyAlias);
			if (chain == null) {
				return null;
			}
			if (chain instanceof X509Certificate[]) {
				return (X509Certificate[]) chain;
			}
			X509Certificate[] retval = new X509Certificate[chain.length];
			for (int ii = 0; ii < chain.length; ++ii) {
				retval[ii] = (X509Certificate) chain[ii];
			}
			return retval;
		} catch (KeyStoreException ex) {
			throw new CypherException(ex);
		}
	}

	/**
	 * Aliases with no key are skipped. Each copied key is stored under destPass with its chain. A
	 * wrong srcPass throws on that alias, leaving earlier aliases already copied.
	 */
	public static void copyPairs(KeyStore src, char[] srcPass, KeyStore dest, char[] destPass, String... aliases) {
		try {
			for (String alias : aliases) {
				Key key = src.getKey(alias, srcPass);
				if (key != null) {
					Certificate[] chain = src.getCertificateChain(alias);
					dest.setKeyEntry(alias, key, destPass, chain);
				}
			}
		} catch (GeneralSecurityException ex) {
			throw new CypherException(ex);
		}
	}

	/**
	 * Missing aliases are skipped; for an alias holding a key, getCertificate returns the first
	 * certificate of its chain, which lands in dest as a trusted-certificate entry.
	 */
	public static void copyCerts(KeyStore src, KeyStore dest, String... aliases) {
		try {
			for (String alias : aliases) {
				Certificate cert = src.getCertificate(alias);
				if (cert != null) {
					dest.setCertificateEntry(alias, cert);
				}
			}
		} catch (GeneralSecurityException ex) {
			throw new CypherException(ex);
		}
	}

	public static void deleteEntry(KeyStore ks, String alias) {
		try {
			ks.deleteEntry(alias);
		} catch (KeyStoreException ex) {
			throw new CypherException(ex);
		}
	}

	public static KeyStore load(File file, char[] passphrase) {
		return load(file, passphrase, null, null);
	}

	/**
	 * A null algorithm means the platform default type, a null provider means the first provider
	 * supporting it, and a null file means load(null, passphrase), which gives an empty store.
	 */
	public static KeyStore load(File file, char[] passphrase, String keyStoreAlgorithm, String keyStoreProvider) {
		InputStream is = null;
		try {
			if (keyStoreAlgorithm == null) {
				keyStoreAlgorithm = KeyStore.getDefaultType();
			}
			KeyStore ks = keyStoreProvider == null ? KeyStore.getInstance(keyStoreAlgorithm) : KeyStore.getInstance(keyStoreAlgorithm, keyStoreProvider);
			if (file != null) {
				is = new FileInputStream(file);
			}
			ks.load(is, passphrase);
			return ks;
		} catch (GeneralSecurityException ex) {
			throw new CypherException(ex);
		} catch (IOException ex) {
			throw new CypherException(ex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Creating the FileOutputStream replaces any existing file contents; the stream is flushed,
	 * then closed even on failure.
	 */
	public static void save(File file, char[] passphrase, KeyStore ks) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			ks.store(os, passphrase);
			os.flush();
		} catch (GeneralSecurityException ex) {
			throw new CypherException(ex);
		} catch (IOException ex) {
			throw new CypherException(ex);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * With no file and no passphrase, load returns a new empty store of the default type.
	 */
	public static KeyStore createEmptyKeyStore() throws GeneralSecurityException, IOException {
		return load(null, null);
	}

	/**
	 * The javax.net.ssl.keyStoreType property, when set, overrides the platform default.
	 */
	public static String getDefaultKeyStoreType() {
		String retval = getSystemProperty("javax.net.ssl.keyStoreType");
		if (retval == null) {
			retval = KeyStore.getDefaultType();
		}
		return retval;
	}

	/**
	 * The javax.net.ssl.trustStoreType property, when set, overrides the platform default.
	 */
	public static String getDefaultTrustStoreType() {
		String retval = getSystemProperty("javax.net.ssl.trustStoreType");
		if (retval == null) {
			retval = KeyStore.getDefaultType();
		}
		return retval;
	}

	/**
	 * Returns null when javax.net.ssl.keyStore is unset; a missing password property loads with a
	 * null password.
	 */
	public static KeyStore loadDefaultKeyStore() throws KeyStoreException {

		String s = getSystemProperty("javax.net.ssl.keyStore");

		if (s == null) {
			return null;
		}

		KeyStore retval = KeyStore.getInstance(getDefaultKeyStoreType());
		String p = getSystemProperty("javax.net.ssl.keyStorePassword");
		InputStream in = null;
		try {
			in = new FileInputStream(s);
			retval.load(in, p != null ? p.toCharArray() : null);
		} catch (IOException ioe) {
			throw new KeyStoreException(ioe.toString());
		} catch (CertificateException ce) {
			throw new KeyStoreException(ce.toString());
		} catch (NoSuchAlgorithmException nsae) {
			throw new KeyStoreException(nsae.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignore) {
				}
			}
		}
		return retval;
	}

	/**
	 * Lookup order: the javax.net.ssl.trustStore file if set, else jssecerts, else cacerts when
	 * jssecerts cannot be opened. If cacerts also fails to open, the IOException becomes a
	 * KeyStoreException.
	 */
	public static KeyStore loadDefaultTrustStore() throws KeyStoreException {
		KeyStore retval = KeyStore.getInstance(getDefaultTrustStoreType());
		InputStream in = null;
		try {
			// first try JSSECERTS
			String s = getSystemProperty("javax.net.ssl.trustStore");
			if (s == null) {
				try {
					in = new FileInputStream(JSSE_CERTS);
				} catch (IOException e) {
					// then CACERTS
					in = new FileInputStream(CA_CERTS);
				}
			} else {
				in = new FileInputStream(s);
			}
			String p = getSystemProperty("javax.net.ssl.trustStorePassword");
			retval.load(in, p != null ? p.toCharArray() : null);
		} catch (IOException ioe) {
			throw new KeyStoreException(ioe.toString());
		} catch (CertificateException ce) {
			throw new KeyStoreException(ce.toString());
		} catch (NoSuchAlgorithmException nsae) {
			throw new KeyStoreException(nsae.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignore) {
				}
			}
		}
		return retval;
	}

	/**
	 * Privileged, so the read can succeed even when the caller lacks property permission.
	 */
	private static String getSystemProperty(final String key) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				return System.getProperty(key);
			}
		});
	}
}
