/*
 * Hands out JCA and JCE engine objects bound to the provider registered as JCE_NAME. Each factory
 * method goes through getProvider. getProvider returns a provider already known to Security by
 * that name. Otherwise it builds the provider by reflection, seeds FipsProvider instances through
 * EntropyGatherer, and registers the result. validateProviders performs that registration once for
 * every configured provider, optional ones first. Small helpers for XOR, zeroing files, quiet
 * closing and array retyping sit alongside.
 */
package com.soltatra.cypher.misc.util;

import com.soltatra.cypher.fips.util.FipsProvider;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CypherUtil {
	/**
	 * Names under which the two required providers are looked up and registered; PROVIDERS maps
	 * each name to its class.
	 */
	public final static String JCE_NAME = "TWJCE";
	public final static String JCEX_NAME = "TWJCEX";

	/**
	 * Shared generator, created lazily in getSecureRandom under the class lock.
	 */
	private static SecureRandom sm_random;

	/**
	 * LinkedHashMap keeps insertion order, so validateProviders instantiates and adds the
	 * providers in the order they are put below.
	 */
	private static final Map<String, String> OPTIONAL_PROVIDERS = new LinkedHashMap<String, String>();
	private static final Map<String, String> PROVIDERS = new LinkedHashMap<String, String>();

	static {
		OPTIONAL_PROVIDERS.put("IBMJSSEFIPS", "com.ibm.fips.jsse.IBMJSSEFIPSProvider");
		OPTIONAL_PROVIDERS.put("IBMJCEFIPS", "com.ibm.crypto.fips.provider.IBMJCEFIPS");
		PROVIDERS.put(JCE_NAME, "com.soltatra.cypher.fips.jce.provider.TripwireJceProvider");
		PROVIDERS.put(JCEX_NAME, "com.soltatra.cypher.misc.jcex.TripwireJceXProvider");
	}

	/**
	 * Set only after every required provider has loaded; a failure leaves it false, so a later
	 * call retries.
	 */
	private static boolean sm_providersValidated = false;

	public CypherUtil() {
	}

	/**
	 * Same work as validateProviders, under the same class lock.
	 */
	public static synchronized void validateProviderConfiguration() {
		validateProviders();
	}

	/**
	 * Bitwise xors two byte arrays and returns the result
	 * 
	 * @param first the first byte array --never null
	 * @param second the second byte array, must be the same length as first
	 * @return a byte array that is the bitwise XOR of the two input byte arrays
	 */
	public static byte[] xorByteArrays(byte[] first, byte[] second) {
		if (first.length != second.length) {
			throw new IllegalArgumentException("Arrays must be the same length");
		}
		byte[] result = new byte[first.length];
		for (int i = 0, N = first.length; i < N; i++) {
			// Example: 0x0F ^ 0xFF gives 0xF0; the cast keeps the low eight bits of the int
			// result.
			result[i] = (byte) (first[i] ^ second[i]);
		}
		return result;
	}

	/**
	 * Like the other factory methods, this registers the JCE_NAME provider on first use; an
	 * algorithm it lacks gives NoSuchAlgorithmException.
	 */
	public static KeyFactory getKeyFactory(String alg) throws NoSuchAlgorithmException {
		return KeyFactory.getInstance(alg, getProvider(JCE_NAME));
	}

	public static KeyPairGenerator getKeyPairGenerator(String alg) throws NoSuchAlgorithmException {
		return KeyPairGenerator.getInstance(alg, getProvider(JCE_NAME));
	}

	public static Mac getMac(String alg) throws NoSuchAlgorithmException {
		return Mac.getInstance(alg, getProvider(JCE_NAME));
	}

	/**
	 * Unlike getKeyFactory, a missing algorithm is rethrown unchecked as CypherException.
	 */
	public static MessageDigest getMessageDigest(String alg) {
		try {
			return MessageDigest.getInstance(alg, getProvider(JCE_NAME));
		} catch (NoSuchAlgorithmException ex) {
			throw new CypherException(ex);
		}
	}

	public static Signature getSignature(String algo) throws NoSuchAlgorithmException {
		return Signature.getInstance(algo, getProvider(JCE_NAME));
	}

	public static AlgorithmParameterGenerator getAlgorithmParameterGenerator(String alg) throws NoSuchAlgorithmException {
		return AlgorithmParameterGenerator.getInstance(alg, getProvider(JCE_NAME));
	}

	public static AlgorithmParameters getAlgorithmParameters(String alg) throws NoSuchAlgorithmException {
		return AlgorithmParameters.getInstance(alg, getProvider(JCE_NAME));
	}

	/**
	 * Both a missing algorithm and a missing padding scheme are wrapped in CypherException.
	 */
	public static Cipher getCipher(String alg) {
		try {
			return Cipher.getInstance(alg, getProvider(JCE_NAME));
		} catch (NoSuchAlgorithmException ex) {
			throw new CypherException(ex);
		} catch (NoSuchPaddingException ex) {
			throw new CypherException(ex);
		}
	}

	public static SecretKeyFactory getSecretKeyFactory(String alg) throws NoSuchAlgorithmException {
		return SecretKeyFactory.getInstance(alg, getProvider(JCE_NAME));
	}

	public static KeyManagerFactory getKeyManagerFactory(String alg) throws NoSuchAlgorithmException {
		return KeyManagerFactory.getInstance(alg, getProvider(JCE_NAME));
	}

	public static SSLContext getSSLContext(String alg) throws NoSuchAlgorithmException {
		return SSLContext.getInstance(alg, getProvider(JCE_NAME));
	}

	public static TrustManagerFactory getTrustManagerFactory(String alg) throws NoSuchAlgorithmException {
		return TrustManagerFactory.getInstance(alg, getProvider(JCE_NAME));
	}

	/**
	 * The factory's CertificateException is rethrown as an unchecked SecurityException.
	 */
	public static CertificateFactory getCertificateFactory(String alg) throws NoSuchAlgorithmException {
		try {
			return CertificateFactory.getInstance(alg, getProvider(JCE_NAME));
		} catch (CertificateException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Later calls return the same instance; if creation fails the field stays null, so the next
	 * call tries again.
	 */
	public static synchronized SecureRandom getSecureRandom() {
		if (sm_random == null) {
			try {
				sm_random = SecureRandom.getInstance("FIPSPRNG", getProvider(JCE_NAME));
			} catch (NoSuchAlgorithmException ex) {
				throw new IllegalStateException("default SecureRandom is unavailable", ex);
			}
		}
		return sm_random;
	}

	/**
	 * A null class name gives null. With a null arg the no-argument constructor is used, otherwise
	 * a public constructor taking a Provider. Every reflective failure is wrapped in
	 * CypherException.
	 */
	public static Provider createProvider(String cname, Provider arg) {
		if (cname == null) {
			return null;
		}
		try {
			Class clazz = Class.forName(cname);
			if (arg == null) {
				return (Provider) clazz.newInstance();
			}
			Constructor cons = clazz.getConstructor(Provider.class);
			return (Provider) cons.newInstance(new Object[] { arg });

		} catch (InstantiationException ex) {
			throw new CypherException(ex);
		} catch (IllegalAccessException ex) {
			throw new CypherException(ex);
		} catch (ClassNotFoundException ex) {
			throw new CypherException(ex);
		} catch (NoSuchMethodException ex) {
			throw new CypherException(ex);
		} catch (InvocationTargetException ex) {
			throw new CypherException(ex);
		}
	}

	/**
	 * Returns false for anything that is not a regular file, or on an I/O error. It overwrites the
	 * contents with zeros in place and keeps the length. Mode "rwd" makes each content write reach
	 * the storage device synchronously.
	 */
	public static boolean zeroize(File file) {
		if (!file.isFile()) {
			return false;
		}
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "rwd");
			long length = raf.length();
			byte[] filler = new byte[512];
			long remainder;
			// Each write advances the file pointer; for example a 1200-byte file gets writes of
			// 512, 512 and 176 bytes.
			while ((remainder = (length - raf.getFilePointer())) > 0) {
				if (remainder < filler.length) {
					raf.write(filler, 0, (int) remainder);
				} else {
					raf.write(filler);
				}
			}
		} catch (IOException ex) {
			return false;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException ignore) {
				}
			}
		}
		return true;
	}

	/**
	 * Null is ignored and any failure on close is swallowed.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ignore) {
			}
		}
	}

	public static synchronized void validateProviders() {
		if (!sm_providersValidated) {
			for (String name : OPTIONAL_PROVIDERS.keySet()) {
				try {
					// Any failure here is ignored, for example when the class is not on the
					// classpath.
					getProvider(name, OPTIONAL_PROVIDERS.get(name));
				} catch (Exception ignore) {
				}
			}
			for (String name : PROVIDERS.keySet()) {
				// Required providers are not guarded, so a failure propagates and the flag stays
				// unset.
				getProvider(name, PROVIDERS.get(name));
			}
			sm_providersValidated = true;
		}
	}

	/**
	 * The class name comes from PROVIDERS; for a name not in it, the result is null unless
	 * Security already has that provider.
	 */
	public static Provider getProvider(String name) {
		return getProvider(name, PROVIDERS.get(name));
	}

	public static Provider getProvider(String name, String cname) {
		// A provider already registered under this name is returned as is, with no new instance
		// and no entropy seeding.
		Provider retval = Security.getProvider(name);
		if (retval == null) {
			retval = createProvider(cname, null);
			if (retval instanceof FipsProvider) {
				// Seeding happens before the provider is added to Security.
				EntropyGatherer.initFipsProvider((FipsProvider) retval);
			}
			if (retval != null) {
				// Security.addProvider appends the provider at the lowest preference position.
				Security.addProvider(retval);
			}
		}
		return retval;
	}

	/**
	 * Null source gives null. Null entries and entries of another type are dropped, so the result
	 * can be shorter than source.
	 */
	public static <T, X> T[] convertArrayType(Class<T> type, X[] source) {
		if (source == null) {
			return null;
		}
		ArrayList<T> retval = new ArrayList<T>(source.length);
		for (X val : source) {
			if (val != null) {
				try {
					retval.add(type.cast(val));
				} catch (Exception ex) {

				}
			}
		}
		// Array.newInstance gives an array of the real component type, for example String[] rather
		// than Object[].
		return retval.toArray((T[]) Array.newInstance(type, retval.size()));
	}
}
