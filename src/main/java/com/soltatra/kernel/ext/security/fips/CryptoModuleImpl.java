/*
 * Provides MAC-checked symmetric encryption, SHA-512 hashing, certificate-chain checks and SSL
 * contexts on top of a CSPBundle, with one cached instance per canonical CSP file. The constructor
 * fetches an AES key and an HMAC key from the bundle, or creates and saves them, then initializes
 * one encryption cipher, one decryption cipher and one MAC engine that every call reuses. encrypt
 * puts an HMAC of the plaintext in front of it and encrypts both; decrypt reverses this and
 * compares the leading MAC with a freshly computed one. The digest and MAC are locked on their
 * engine objects, and both ciphers are locked on the module instance.
 */
package com.soltatra.kernel.ext.security.fips;

import com.soltatra.cypher.misc.ssl.SSLContextFactory;
import com.soltatra.cypher.misc.ssl.SSLUtil;
import com.soltatra.cypher.misc.util.CypherException;
import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.cypher.misc.util.KeyStoreUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Safe for multithreaded use: the cipher, MAC and digest operations are mutex locked to one thread at a time.
 */
class CryptoModuleImpl implements CryptoModule {
  private static final String DIGEST_ALGORITHM = "SHA-512"; // fips pub 180-2

  private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

  private static final String SECRET_KEY_ALIAS = "secretKey";

  private static final String HMAC_KEY_ALIAS = "hmacKey";

  private CSPBundle m_cspbundle;

  /**
   * Initialized once and reused; each doFinal returns the cipher to its initialized state, so
   * every message starts from the same IV.
   */
  private final Cipher m_encryptionEngine;

  private final Cipher m_decryptionEngine;

  private final Mac m_macEngine;

  private final MessageDigest m_digest;

  // file -> CryptoModule
  private static final WeakHashMap<File, CryptoModuleImpl> sm_modmap = new WeakHashMap<File, CryptoModuleImpl>();

  public CryptoModuleImpl(CSPBundle cspbundle) {
    try {
      m_cspbundle = cspbundle;

      // create digest engine
      m_digest = CypherUtil.getMessageDigest(DIGEST_ALGORITHM);

      // Runs before the ciphers are built and may write a new key to the CSP file.
      SecretKey skeySpec = getEncryptionKey(m_cspbundle);

      // 16 bytes, the AES block size, shared by both engines so decryption uses the same IV as
      // encryption.
      byte[] initialVector = new byte[16];
      IvParameterSpec ivs = new IvParameterSpec(initialVector);

      // create encryption cipher
      m_encryptionEngine = CypherUtil.getCipher(CIPHER_ALGORITHM);
      m_encryptionEngine.init(Cipher.ENCRYPT_MODE, skeySpec, ivs);

      // create decryption cipher
      m_decryptionEngine = CypherUtil.getCipher(CIPHER_ALGORITHM);
      m_decryptionEngine.init(Cipher.DECRYPT_MODE, skeySpec, ivs);

      // create mac engine
      m_macEngine = CypherUtil.getMac("HmacSHA1");
      m_macEngine.init(getHmacKey(m_cspbundle));
    } catch (GeneralSecurityException e) {
      throw new CypherException(e);
    }
  }

  public static CryptoModuleImpl getInstance(String csppath, char[] passphrase) {
    CypherUtil.validateProviders();

    File cspfile = new File(csppath);

    try {
      // Canonicalizing means different spellings of one path share a single cached module.
      cspfile = cspfile.getCanonicalFile();
    } catch (IOException ignore) {
      cspfile = cspfile.getAbsoluteFile();
    }

    // one cached module per CSP file
    CryptoModuleImpl retval;
    // Locking the map stops two threads from building, and generating keys for, two modules for
    // the same file. The passphrase is used only when the module is first built; later calls for
    // the same file get the cached module whatever passphrase they pass.
    synchronized (sm_modmap) {
      retval = sm_modmap.get(cspfile);
      if (retval == null) {
        CSPBundle cspbundle = new CSPBundle(passphrase, cspfile);
        retval = new CryptoModuleImpl(cspbundle);
        sm_modmap.put(cspfile, retval);
      }
    }
    return retval;
  }

  @Override
  public int getStatus() {
    return 0;
  }

  @Override
  public byte[] encode(byte[] source) {
    return encrypt(source);
  }

  @Override
  public byte[] decode(byte[] source) {
    return decrypt(source);
  }

  @Override
  public byte[] digest(byte[] data) {
    // MessageDigest keeps internal state, so calls are serialized; digest() resets the engine for
    // the next call.
    synchronized (m_digest) {
      return m_digest.digest(data);
    }
  }

  @Override
  public boolean validateChain(String rootAlias, String leafAlias) {
    try {
      X509Certificate[] clientChain = KeyStoreUtil.getX509CertificateChain(getKeyStore(), leafAlias);
      // The trust store holds only the root alias's certificate; any exception, such as an unknown
      // alias, yields false instead of propagating.
      KeyStore trustStore = SSLUtil.createTrustManagerStore(getKeyStore(), new String[] { rootAlias });
      CypherToolkit toolkit = CypherToolkit.getInstance();
      return toolkit.validateChain(trustStore, clientChain);
    } catch (Exception e) {
      return false;
    }
  }

  public CSPBundle getCspbundle() {
    return m_cspbundle;
  }

  public KeyStore getKeyStore() {
    return m_cspbundle.getKeyStore();
  }

  public char[] getPassphrase() {
    return m_cspbundle.getPassphrase();
  }

  @Override
  public byte[] encrypt(byte[] plaintext) {
    assert (plaintext != null);
    byte[] plainWithMac = addHmac(plaintext);
    return doCipher(plainWithMac, m_encryptionEngine);
  }

  @Override
  public byte[] decrypt(byte[] ciphertext) {
    assert (ciphertext != null);
    // The empty array is returned as is; encrypt never produces empty output, because the MAC plus
    // padding is always at least one block.
    if (ciphertext.length == 0) {
      return ciphertext;
    }
    byte[] plainWithMac = doCipher(ciphertext, m_decryptionEngine);
    return verifyAndRemoveHmac(plainWithMac);
  }

  private byte[] doCipher(byte[] data, Cipher cipher) {
    try {
      int inBlockSize = data.length;
      // getOutputSize is an upper bound, and decryption removes padding, so the result is trimmed
      // to the actual size. Encrypting 5 bytes: 20 bytes of HmacSHA1 MAC plus 5 make 25, padded to
      // 32; decrypting those 32 yields 25 after trimming.
      int outBlockSize = cipher.getOutputSize(inBlockSize);

      byte[] processed = new byte[outBlockSize];

      // One lock, on this module, covers both ciphers, so only one encryption or decryption runs
      // at a time.
      synchronized (this) {
        int outSize = cipher.update(data, 0, inBlockSize, processed, 0);
        outSize += cipher.doFinal(processed, outSize);
        byte[] temp = new byte[outSize];
        System.arraycopy(processed, 0, temp, 0, outSize);
        processed = temp;
      }
      return processed;
    } catch (GeneralSecurityException e) {
      throw new CypherException(e);
    }
  }

  private byte[] verifyAndRemoveHmac(byte[] plainWithMac) {
    // Layout written by addHmac: the first getMacLength bytes are the MAC, and the rest is the
    // plaintext.
    byte[] mac = new byte[m_macEngine.getMacLength()];
    byte[] plain = new byte[plainWithMac.length - mac.length];
    System.arraycopy(plainWithMac, 0, mac, 0, mac.length);
    System.arraycopy(plainWithMac, mac.length, plain, 0, plain.length);

    byte[] newMac = doHmac(plain);

    // A mismatch throws CypherException, and the message shows both MACs.
    if (!Arrays.equals(mac, newMac)) {
      throw new CypherException(String.format("MAC verification failed. Expected %s but got %s", Arrays.toString(mac),
          Arrays.toString(newMac)));
    }

    return plain;
  }

  public byte[] addHmac(byte[] data) {
    byte[] mac = doHmac(data);
    // The MAC comes first, then the data, so a 5-byte input becomes 25 bytes.
    byte[] macPlusData = new byte[mac.length + data.length];
    System.arraycopy(mac, 0, macPlusData, 0, mac.length);
    System.arraycopy(data, 0, macPlusData, mac.length, data.length);
    return macPlusData;
  }

  private byte[] doHmac(byte[] data) {
    try {
      byte[] mac = new byte[m_macEngine.getMacLength()];
      synchronized (m_macEngine) {
        // update and doFinal must run under one lock so inputs don't interleave; doFinal also
        // resets the engine for the next call.
        m_macEngine.update(data, 0, data.length);
        m_macEngine.doFinal(mac, 0);
      }
      return mac;
    } catch (ShortBufferException e) {
      throw new CypherException(e);
    }
  }

  private SecretKey getEncryptionKey(CSPBundle cspbundle) {
    // A CypherException from the lookup is treated like a missing entry: a new random 32-byte AES
    // key is stored under the alias and saved at once, so later runs decrypt with the same key.
    SecretKey encryptionKey = getSecretKey(cspbundle, SECRET_KEY_ALIAS);

    if (encryptionKey == null) {
      byte[] randomAesKey = new byte[32];
      CypherUtil.getSecureRandom().nextBytes(randomAesKey);
      encryptionKey = new SecretKeySpec(randomAesKey, "AES");
      cspbundle.setSecretKey(SECRET_KEY_ALIAS, encryptionKey);
      cspbundle.save();
    }

    return encryptionKey;
  }

  private SecretKey getSecretKey(CSPBundle cspbundle, String alias) {
    try {
      return cspbundle.getSecretKey(alias);
    } catch (CypherException e) {
      return null;
    }
  }

  private SecretKey getHmacKey(CSPBundle cspbundle) {
    // Same fetch-or-create rule as the encryption key, with a 32-byte random HMAC key under its
    // own alias.
    SecretKey hmacKey = getSecretKey(cspbundle, HMAC_KEY_ALIAS);

    if (hmacKey == null) {
      byte[] randomHmacKey = new byte[32];
      CypherUtil.getSecureRandom().nextBytes(randomHmacKey);
      hmacKey = new SecretKeySpec(randomHmacKey, "HMAC");
      cspbundle.setSecretKey(HMAC_KEY_ALIAS, hmacKey);
      cspbundle.save();
    }

    return hmacKey;
  }

  public SSLContext createSSLContext(String[] keyAliases, String[] trustAliases) {
    try {
      KeyStore oks = getKeyStore();
      char[] pass = getPassphrase();
      // Separate key-manager and trust stores are cut from the bundle's store by alias, and the
      // passphrase unlocks the key entries.
      KeyStore ks = SSLUtil.createKeyManagerStore(oks, pass, keyAliases);
      KeyStore ts = SSLUtil.createTrustManagerStore(oks, trustAliases);

      SpaceSSLContextFactory factory = new SpaceSSLContextFactory();
      factory.initKeyManagers(ks, pass);
      factory.initTrustManagers(ts);
      return factory.createSSLContext();
    } catch (GeneralSecurityException e) {
      throw new CypherException(e);
    } catch (IOException e) {
      throw new CypherException(e);
    }
  }

  public SSLContext createSSLContext(String[] keyAliases) {
    try {
      // Trusts every trusted-certificate entry in the store, and none of the private-key entries.
      return createSSLContext(keyAliases, trustedCertAliases(getKeyStore()));
    } catch (GeneralSecurityException e) {
      throw new CypherException(e);
    }
  }

  public SSLContext createHttpsContext(TrustManager[] trustManagers) {
    try {
      // Uses only the WEB_CERT key pair, with trust managers from the caller; failures are wrapped
      // in TeFipsException rather than CypherException.
      SSLContextFactory ctxFac = m_cspbundle.createSSLContextFactory(trustManagers, new String[] { SpaceKeyPairId.WEB_CERT
          .getAlias() });
      return ctxFac.createSSLContext();
    } catch (GeneralSecurityException e) {
      throw new TeFipsException(e);
    } catch (IOException e) {
      throw new TeFipsException(e);
    }
  }

  public X509Certificate[] generateCSResponse(byte[] csrBytes) {
    try {
      // Signs the request with the MASTER key pair, with chainend false.
      return getCspbundle().processCSR(SpaceKeyPairId.MASTER.getAlias(), csrBytes, false);
    } catch (GeneralSecurityException e) {
      throw new TeFipsException(e);
    } catch (IOException e) {
      throw new TeFipsException(e);
    }

  }

  private String[] trustedCertAliases(KeyStore ks) throws KeyStoreException {
    List<String> trustedCertAliases = new ArrayList<String>();
    Enumeration<String> aliases = ks.aliases();
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();
      // True only for trusted-certificate entries, so key entries are skipped; an empty store
      // gives an empty array.
      if (ks.isCertificateEntry(alias)) {
        trustedCertAliases.add(alias);
      }
    }
    return trustedCertAliases.toArray(new String[trustedCertAliases.size()]);
  }

}
