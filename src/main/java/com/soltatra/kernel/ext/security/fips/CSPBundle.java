/*
 * Keeps one in-memory key store, guarded by a single passphrase and optionally backed by a file,
 * and runs key, certificate-signing and SSL-factory operations against it. Construction always
 * starts with an empty, initialized store; with a file, the path is canonicalized and the file's
 * contents are loaded at once. createKeyPair, importCertificate and destroyKeyPair write the whole
 * store back to the file after each change, while setSecretKey only changes memory until save is
 * called. The same passphrase array protects the file and every entry, and zeroize wipes that
 * array along with the file's bytes.
 */
package com.soltatra.kernel.ext.security.fips;

import com.soltatra.cypher.fips.asn1.DERSet;
import com.soltatra.cypher.fips.util.Zeroizable;
import com.soltatra.cypher.misc.cert.CertGenUtils;
import com.soltatra.cypher.misc.ssl.KeystoreSSLContextFactory;
import com.soltatra.cypher.misc.ssl.SSLComponentFactory;
import com.soltatra.cypher.misc.ssl.SSLContextFactory;
import com.soltatra.cypher.misc.util.CypherException;
import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.cypher.misc.util.KeyStoreUtil;
import com.soltatra.cypher.misc.util.PEMUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.net.ssl.TrustManager;

/**
 * This class encapsulates all the functionality associated with a CSP.
 */
class CSPBundle implements Zeroizable {

  static {
    // Runs once, when the class is initialized, so the provider configuration check happens before
    // any constructor asks for the key store.
    CypherUtil.validateProviderConfiguration();
  }

  /**
   * The one store that every method reads and writes; because it is final, load replaces its
   * entries rather than the object, so callers holding getKeyStore see later changes.
   */
  protected final KeyStore m_keystore;

  /**
   * Null when the passphrase-only constructor was used; then load, save and the file step of
   * zeroize do nothing.
   */
  protected File m_cspFile;

  /**
   * Holds the caller's own array, not a copy, so zeroize clears it for the caller as well.
   */
  private char[] m_passphrase;

  public CSPBundle(char[] passphrase) {
    try {
      m_passphrase = passphrase;
      // A key store must be loaded, here with null stream and password, before entries can be read
      // or set; both checked failures are rethrown as unchecked CypherException.
      m_keystore = KeyStore.getInstance("TWKS", "TWJCEX");
      //load with a null InputStream - for initialization 
      m_keystore.load(null, null);
    } catch (GeneralSecurityException e) {
      throw new CypherException(e);
    } catch (IOException e) {
      // this should never happen, according to the JDK documentation
      throw new CypherException(e);
    }
  }

  public CSPBundle(char[] passphrase, File cspFile) {
    this(passphrase);
    //canonicalize cspFile if possible
    try {
      // Canonicalizing lets different spellings of one path name the same file; if resolving fails
      // with an I/O error, the absolute path is used instead. load comes last because it needs
      // this field set.
      m_cspFile = cspFile.getCanonicalFile();
    } catch (IOException ignore) {
      m_cspFile = cspFile.getAbsoluteFile();
    }
    load();
  }

  public KeyStore getKeyStore() {
    return m_keystore;
  }

  //////////////////////////////
  // SECRET KEY METHODS
  //////////////////////////////

  public SecretKey getSecretKey(String alias) {
    // Entries are protected by the same passphrase as the store file.
    return KeyStoreUtil.getSecretKey(m_keystore, m_passphrase, alias);
  }

  public void setSecretKey(String alias, SecretKey key) {
    // Changes only the in-memory store; a later save is needed to persist it.
    KeyStoreUtil.setSecretKey(m_keystore, m_passphrase, alias, key);
  }

  //////////////////////////////
  // CSPBundle
  //////////////////////////////

  public char[] getPassphrase() {
    // Returns the live array, which zeroize overwrites.
    return m_passphrase;
  }

  public File getFile() {
    return m_cspFile;
  }

  public void load() {
    if (m_cspFile != null) {
      load(m_keystore, m_passphrase, m_cspFile);
    }
  }

  public void save() {
    if (m_cspFile != null) {
      save(m_keystore, m_passphrase, m_cspFile);
    }
  }

  public void zeroize() {
    // Clears the passphrase in place, then overwrites the backing file with zeros; entries already
    // loaded in the in-memory store are left as they are.
    Arrays.fill(m_passphrase, (char) 0);
    if (m_cspFile != null) {
      zeroize(m_cspFile);
    }
  }

  //////////////////////////////
  // SSL-RELATED METHODS
  //////////////////////////////

  public SSLContextFactory createSSLContextFactory(String[] trustAliases, String[] keyAliases) throws IOException,
      GeneralSecurityException {
    SSLComponentFactory componentFactory = getSSLComponentFactory();
    return createSSLContextFactory(componentFactory, trustAliases, keyAliases);
  }

  public SSLContextFactory createSSLContextFactory(TrustManager[] tms, String[] keyAliases) throws IOException,
      GeneralSecurityException {
    SSLComponentFactory componentFactory = getSSLComponentFactory();
    return createSSLContextFactory(componentFactory, tms, keyAliases);
  }

  public SSLContextFactory createSSLContextFactory(SSLComponentFactory componentFactory, String[] trustAliases,
      String[] keyAliases) throws IOException, GeneralSecurityException {
    // Both the key managers and the trust managers come from this bundle's store and passphrase,
    // selected by the given alias arrays.
    KeystoreSSLContextFactory retval = new KeystoreSSLContextFactory(m_keystore, m_passphrase, componentFactory);
    retval.initKeyManagers(keyAliases);
    retval.initTrustManagers(trustAliases);
    return retval;
  }

  public SSLContextFactory createSSLContextFactory(SSLComponentFactory componentFactory, TrustManager[] tms,
      String[] keyAliases) throws IOException, GeneralSecurityException {
    KeystoreSSLContextFactory retval = new KeystoreSSLContextFactory(m_keystore, m_passphrase, componentFactory);
    retval.initKeyManagers(keyAliases);
    // Same as the alias-based variant, except the caller supplies the trust managers ready-made.
    retval.initTrustManagers(tms);
    return retval;
  }

  public TrustManager[] createTrustManagers(String... aliases) throws GeneralSecurityException, IOException {
    // A factory is built only to derive trust managers from the aliases; it is not kept.
    KeystoreSSLContextFactory retval = new KeystoreSSLContextFactory(m_keystore, m_passphrase, getSSLComponentFactory());
    retval.initTrustManagers(aliases);
    return retval.getTrustManagers();
  }

  //////////////////////////////
  // Cert Gen
  //////////////////////////////

  public boolean createKeyPair(String alias, String subjectDN) {
    boolean retval = CertGenUtils.createKeyPair(m_keystore, m_passphrase, alias, subjectDN);
    // Persists right away, whatever flag the key pair generation returned.
    save();
    return retval;
  }

  public void createKeyPair(String alias, String subjectDN, String issuerAlias, boolean client) {
    try {
      // Without an issuer alias this only creates and saves the key pair. With one, a CSR for the
      // new key is signed by the issuer's key with chainend true, PEM-encoded, and imported back,
      // which saves again. Any failure, Errors included, becomes a CypherException, and the key
      // pair saved first stays in the file.
      createKeyPair(alias, subjectDN);
      // only sign the CSR and import the certificate reply when an issuer alias is given
      if (issuerAlias != null) {
        byte[] serCSR = generateCSR(alias, client);
        byte[] serCert = PEMUtil.encode(processCSR(issuerAlias, serCSR, true));
        importCertificate(serCert);
      }
    } catch (Throwable e) {
      throw new CypherException(e);
    }
  }

  public void createKeyPair(String alias, String subjectDN, String issuerAlias) {
    try {
      createKeyPair(alias, subjectDN);
      // only sign the CSR and import the certificate reply when an issuer alias is given
      if (issuerAlias != null) {
        // Same flow as the client/server variant, but the request is built with purpose UNKNOWN,
        // which reaches generateCSR with a null DERSet.
        byte[] serCSR = generateCSRequest(alias, KeyPairPurpose.UNKNOWN);
        byte[] serCert = PEMUtil.encode(processCSR(issuerAlias, serCSR, true));
        importCertificate(serCert);
      }
    } catch (Throwable e) {
      throw new CypherException(e);
    }
  }

  public byte[] generateCSR(String alias, boolean client) throws GeneralSecurityException, IOException {
    return CertGenUtils.generateCSR(m_keystore, m_passphrase, alias, client);
  }

  public byte[] generateCSR(String alias, DERSet derset) throws GeneralSecurityException, IOException {
    return CertGenUtils.generateCSR(m_keystore, m_passphrase, alias, derset);
  }

  public byte[] genCSR(String alias) {
    return generateCSRequest(alias, KeyPairPurpose.UNKNOWN);
  }

  public byte[] generateCSRequest(String alias, KeyPairPurpose purpose) {
    try {
      // CLIENT maps to generateCSR(alias, true), SERVER to false, and every other purpose to a
      // null DERSet; a null purpose throws NullPointerException at the switch.
      switch (purpose) {
        case CLIENT:
          return generateCSR(alias, true);
        case SERVER:
          return generateCSR(alias, false);
        default:
          return generateCSR(alias, (DERSet) null);
      }
    } catch (IOException e) {
      throw new CypherException(e);
    } catch (GeneralSecurityException e) {
      throw new CypherException(e);
    }
  }

  public X509Certificate[] processCSRequest(String caKeyAlias, byte[] serializedCSR, boolean chainend) {
    try {
      // Unchecked twin of processCSR: the same call, with checked failures wrapped in
      // CypherException.
      return CertGenUtils.processCSR(m_keystore, m_passphrase, caKeyAlias, serializedCSR,
          chainend);
    } catch (IOException e) {
      throw new CypherException(e);
    } catch (GeneralSecurityException e) {
      throw new CypherException(e);
    }
  }

  public X509Certificate[] processCSR(String caKeyAlias, byte[] serializedCSR, boolean chainend)
      throws GeneralSecurityException, IOException {
    return CertGenUtils.processCSR(m_keystore, m_passphrase, caKeyAlias, serializedCSR, chainend);
  }

  public X509Certificate[] importCertificate(byte[] certBytes) {
    X509Certificate[] certChain = PEMUtil.decodeX509CertificateArray(certBytes);
    // A null alias leaves the choice of entry for the decoded PEM chain to
    // CertGenUtils.importCertificate.
    return importCertificate(null, certChain);
  }

  public X509Certificate[] importCertificate(String alias, X509Certificate[] chain) {
    X509Certificate[] retval = CertGenUtils.importCertificate(m_keystore, m_passphrase, alias, chain);
    save();
    return retval;
  }

  public X509Certificate[] getCertificateChain(String keyAlias) {
    return KeyStoreUtil.getX509CertificateChain(m_keystore, keyAlias);
  }

  public void destroyKeyPair(String keyAlias) {
    try {
      // The deletion is persisted at once; a KeyStoreException is wrapped before save runs.
      getKeyStore().deleteEntry(keyAlias);
      save();
    } catch (KeyStoreException e) {
      throw new CypherException(e);
    }
  }

  //////////////////////////////
  // PROTECTED METHODS
  //////////////////////////////

  protected SSLComponentFactory getSSLComponentFactory() {
    // Overridable hook that supplies the component factory for the SSL methods that don't take one
    // as an argument.
    return SSLComponentFactory.createInstance();
  }

  protected PrivateKey getPrivateKey(String alias) {
    return KeyStoreUtil.getPrivateKey(m_keystore, m_passphrase, alias);
  }

  //////////////////////////////
  // PRIVATE METHODS
  //////////////////////////////

  /**
   * Overwrites the whole content of the file with zero bytes.
   *
   * @param file the file to overwrite
   * @return true if the file was overwritten, false if it is not a regular file or an I/O error occurred
   */
  private static boolean zeroize(File file) {
    // Only regular files are overwritten; missing paths and directories return false without being
    // touched. "rwd" mode writes content updates synchronously to the storage device.
    if (file.isFile()) {
      RandomAccessFile raf = null;
      try {
        raf = new RandomAccessFile(file, "rwd");
        long l;
        long length = raf.length();
        int maxCache = 512;
        byte array[] = new byte[maxCache];
        // Each write advances the file pointer, so the remaining count shrinks. For a 1300-byte
        // file, the loop writes 512 bytes, then 512, then the last 276, and stops at 1300; the
        // file keeps its length.
        while ((l = length - raf.getFilePointer()) > 0) {
          if (l < array.length) {
            raf.write(array, 0, (int) l);
          } else {
            raf.write(array);
          }
        }
        return true;
      } catch (IOException e) {
        // report failure below
      } finally {
        if (raf != null) {
          try {
            raf.close();
          } catch (IOException e) {
            // ignore
          }
        }
      }
    }
    return false;
  }

  private void save(KeyStore keystore, char[] passphrase, File file) {
    OutputStream stream = null;
    try {
      file.createNewFile();
      stream = new BufferedOutputStream(new FileOutputStream(file));
      // FileOutputStream truncates the file, so the whole store is serialized in place of the old
      // contents; a failure to close afterwards is ignored.
      keystore.store(stream, passphrase);
      stream.flush();
    } catch (IOException e) {
      throw new CypherException(e);
    } catch (GeneralSecurityException e) {
      throw new CypherException(e);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }

  private void load(KeyStore keystore, char[] passphrase, File file) {
    // A missing or zero-length file leaves the store empty, as the constructor set it up, so a new
    // path is created by the first save. A directory passes this check, fails when FileInputStream
    // opens it, and is rethrown as CypherException.
    if (!file.exists() || (file.isFile() && file.length() < 1l)) {
      // nothing to load from a missing or empty keystore file
      return;
    } else {
      InputStream stream = null;
      try {
        stream = new BufferedInputStream(new FileInputStream(file));
        // Replaces every in-memory entry with the file's contents; a wrong passphrase or a corrupt
        // file comes out as a wrapped exception.
        keystore.load(stream, passphrase);
      } catch (IOException e) {
        throw new CypherException(e);
      } catch (GeneralSecurityException e) {
        throw new CypherException(e);
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (Exception e) {
            // ignore
          }
        }
      }
    }
  }

}
