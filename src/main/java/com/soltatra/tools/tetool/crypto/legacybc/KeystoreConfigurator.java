/*
 * Creates and maintains the key stores and encrypted settings for SSL channels, built on two root
 * key pairs (DSA-1024 and RSA-2048) that are derived from the server passphrase with fixed
 * subjects and validity, then cached per instance. configure() drives the sequence. On a server it
 * may first replace the TOMCAT_KEYSTORE credentials, and it then refreshes the trust store, then
 * the CA store, then writes the channel key store, each fed by the lazily built root pairs. When
 * master.ks exists on a server (transition mode), the legacy master pair is also loaded and stored
 * beside the roots; otherwise its "old" entries are removed. generateConfigs() separately writes
 * the channel settings as an encrypted properties file, and the dump methods print certificates,
 * keys and stores for diagnostics.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.space.tools.config.editors.PropertiesFile;
import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.space.tools.config.util.ConfStreamUtil;
import com.soltatra.tools.tetool.crypto.CertedKeyPair;
import com.soltatra.tools.tetool.util.HexDump;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * Legacy BouncyCastle implementation for creating and managing the key stores, public key
 * certificates and private keys used to create SSL-secured communication channels.
 */
class KeystoreConfigurator {
  /**
   * 60 * 60 * 24 = 86400, computed in int arithmetic (which fits) and then widened to long.
   */
  public static final long SECONDS_IN_A_DAY = 60 * 60 * 24;

  /**
   * Written into the channel settings as tw.channel.context by generateConfigs().
   */
  public static final String SSL_VERSION_STRING = "TLSv1";
  // path to the trust store used for SSL client connections; stores the public key certificates
  // of the trusted issuing Certificate Authorities (CA) within the installation
  public static final String TRUST_KEYSTORE = "${tw.home}${/}data${/}security${/}trust.ks";

  // path to the configuration file containing the encrypted SSL channel settings, i.e.
  // SSL version, trust store, channel key store, channel alias, host name and passphrases
  public static final String CHANNEL_CONFIG = "${tw.home}${/}data${/}security${/}channel.cfg";
  // value of the subject (subject DN common name value) for the channel certificate
  public static final String CHANNEL_SUBJECT = "service";
  // channel certificate's entry alias within the channel key store
  public static final String CHANNEL_ALIAS = "spacechannel";
  // path to the channel credentials keystore
  public static final String CHANNEL_KEYSTORE = "${tw.home}${/}data${/}security${/}channel.ks";
  // tomcat certificate's entry alias within the tomcat key store
  public static final String TOMCAT_ALIAS = "tomcat";
  // tomcat keystore which contains an RSA private key and a child (issued) key-cert used for Web
  // Services, generated from the RSA root key pair
  public static final String TOMCAT_KEYSTORE = "${tw.home}${/}data${/}security${/}tomcat.ks";
  // Java installation key store
  public static final String JRE_CACERTS_KEYSTORE = "${java.home}/lib/security/cacerts";
  // installation copy of the CA key store, including the root certificates and any
  // additional Certificate Authorities merged in from its backup
  public static final String TWCACERTS_KEYSTORE = "${tw.home}${/}data${/}security${/}cacerts.ks";
  // legacy key store holding the old master key pair
  public static final String MASTER_KEYSTORE = "${tw.home}${/}data${/}security${/}master.ks";
  // alias of the master entry within the key stores
  public static final String MASTER_ALIAS = "tripmaster";
  /**
   * Because this name is a prefix of CN_TRIPWIRE_SITE_MASTER_RSA, a substring test for it also
   * matches issuers named by the RSA constant.
   */
  public static final String CN_TRIPWIRE_SITE_MASTER_DSA = "CN=Tripwire Site Master";
  public static final String CN_TRIPWIRE_SITE_MASTER_RSA = "CN=Tripwire Site Master RSA";
  public static final String CN_TRIPMASTER_DSA = "CN=TripmasterDSA";
  /**
   * Used for the DSA root and the service certificates; the 2048 size is used for the RSA root and
   * the TOMCAT_KEYSTORE key.
   */
  private static final int KEY_SIZE_1024 = 1024;
  private static final int KEY_SIZE_2048 = 2048;
  /**
   * Aliases that updateCacertsKeystore() never copies from the backup store, so a backup cannot
   * replace the root or master entries set just before the merge. The list includes MASTER_ALIAS,
   * its "rsa" form and "tripmasterold", which equals MASTER_ALIAS + "old".
   */
  private static final List KNOWN_ALIASES =
      Arrays.asList(
          new String[] {
            "baltimorecodesigningca",
            "baltimorecybertrustca",
            "entrust2048ca",
            "entrustclientca",
            "entrustglobalclientca",
            "entrustgsslca",
            "entrustsslca",
            "equifaxsecureca",
            "equifaxsecureebusinessca1",
            "equifaxsecureebusinessca2",
            "equifaxsecureglobalebusinessca1",
            "geotrustglobalca",
            "godaddyclass2ca",
            "gtecybertrust5ca",
            "gtecybertrustca",
            "gtecybertrustglobalca",
            "starfieldclass2ca",
            "thawtepersonalbasicca",
            "thawtepersonalfreemailca",
            "thawtepersonalpremiumca",
            "thawtepremiumserverca",
            "thawteserverca",
            MASTER_ALIAS,
            MASTER_ALIAS + "rsa",
            "tripmasterold",
            "valicertclass2ca",
            "verisignclass1ca",
            "verisignclass1g2ca",
            "verisignclass1g3ca",
            "verisignclass2ca",
            "verisignclass2g2ca",
            "verisignclass2g3ca",
            "verisignclass3ca",
            "verisignclass3g2ca",
            "verisignclass3g3ca",
            "verisignclass4ca",
            "verisignserverca",
          });
  /** server private key passphrase; also seeds the generation of the root key pairs */
  private char[] m_passphrase = null;
  /** the host name of the machine targeted by the SSL Channel to-be-created */
  private String m_hostname;
  /**
   * the DSA-1024 private key, one of the root trust anchor key pairs shared by all server
   * installations
   */
  private CertedKeyPair m_uberDsaKeys;
  /**
   * the RSA-2048 private key, one of the root trust anchor key pairs shared by all server
   * installations
   */
  private CertedKeyPair m_uberRsaKeys;
  /**
   * When true, configure() may write TOMCAT_KEYSTORE and useOldAuth() can report transition mode;
   * on a client the master pair is never used.
   */
  private boolean m_server;

  /** the legacy master key pair from master.ks, used to issue the old channel credentials. */
  private CertedKeyPair m_masterCertedKeyPair;

  /**
   * Resolved once at class load and reused by configure() and useOldAuth() on every call.
   */
  private static File sm_masterKeystore;

  static {
    // Runs once at class load, before any constructor or static method of this class can run.
    LegacyBCUtil.setupEnvironment();
    sm_masterKeystore = ConfFileUtil.getFile(MASTER_KEYSTORE);
  }

  /**
   * Initializes KeyStore configurator with server private key passphrase and hostname.
   *
   * @param passphrase the server's private key passphrase
   * @param hostname the HostName associated with the server (used in the SubjectName field)
   * @param server indicates whether this process is running on the server or a client
   */
  public KeystoreConfigurator(char[] passphrase, String hostname, boolean server) {
    // The array reference is stored rather than copied, so the caller must not clear it before the
    // root pairs and stores are made.
    m_passphrase = passphrase;
    m_hostname = hostname;
    m_server = server;
  }

  /**
   * Generates the various public certificate trusts, credentials and service certs and keys needed
   * for this server.
   *
   * @return true if a new tomcat key store was written
   * @throws GeneralSecurityException if any digest or encryption algorithms in an algorithm in the
   *     key store can't be found
   * @throws IOException if errors occur trying to access the key stores on disk
   */
  public boolean configure(char[] httpserverpass) throws GeneralSecurityException, IOException {
    // we'll get rid of the old master.ks -- we no longer use it.
    if (!m_server && sm_masterKeystore.isFile()) {
      // On a client useOldAuth() is already false because it also requires m_server, so removing
      // the file only tidies the installation.
      sm_masterKeystore.delete();
    }

    boolean wroteNewTomcatKeystore = false;

    // The tomcat check runs first, then the trust store, the CA store and the channel key store;
    // each of these calls the root-pair getters, and the first getter call derives and caches the
    // pair.
    if (m_server && shouldWriteNewTomcatKs()) {
      generateTomcatCreds(httpserverpass);
      wroteNewTomcatKeystore = true;
    }
    // The same passphrase is passed as both old and new, so the trust store is reopened and saved
    // under an unchanged passphrase.
    updateTrustKeystore(m_passphrase, m_passphrase);
    updateCacertsKeystore();
    genServiceCreds();

    return wroteNewTomcatKeystore;
  }

  /**
   * Returns true when no TOMCAT_KEYSTORE file exists, or when its TOMCAT_ALIAS certificate was
   * issued under one of the three subjects named above. A store whose certificate has any other
   * issuer, or that has no X.509 certificate under that alias, is kept.
   */
  private boolean shouldWriteNewTomcatKs()
      throws GeneralSecurityException, IOException {
    File keystoreFile = ConfFileUtil.getFile(TOMCAT_KEYSTORE);
    if (!keystoreFile.exists()) {
      // there's no current keystore -- we should write

      return true;
    }

    // The existing store is opened with the passphrase recorded in server.properties, not with the
    // httpserverpass given to configure().
    String tomcatKeyStorePassword = getOldTomcatKeyStorePassword();
    KeyStore tomcatKS =
        CryptoUtils.loadKeystore(keystoreFile, tomcatKeyStorePassword.toCharArray());

    Certificate certificate = tomcatKS.getCertificate(TOMCAT_ALIAS);
    if (certificate instanceof X509Certificate) {
      X509Certificate x509Cert = (X509Certificate) certificate;
      // Because contains() tests substrings rather than whole DN components, an issuer name
      // holding CN_TRIPMASTER_DSA anywhere in it matches.
      String issuer = x509Cert.getIssuerDN().getName();
      return issuer.contains(CN_TRIPMASTER_DSA)
          || issuer.contains(CN_TRIPWIRE_SITE_MASTER_DSA)
          || issuer.contains(CN_TRIPWIRE_SITE_MASTER_RSA);
    }

    return false;
  }

  /**
   * Generates the tomcat key store holding a key pair issued by the RSA root key pair.
   *
   * @throws GeneralSecurityException if any digest or encryption algorithms in an algorithm in the
   *     key store can't be found
   * @throws IOException if errors occur trying to access the key stores on disk
   */
  public void generateTomcatCreds(char[] httpserverpass)
      throws GeneralSecurityException, IOException {
    // The issuer is the RSA root, so the new key is RSA as well, since createCertedKeyPair takes
    // the key algorithm from the issuer certificate. The root signs with SHA256withRSA, which
    // getSignatureAlgorithm() returns unchanged.
    CertedKeyPair issuer = getUberKeyPairRSA();
    CertedKeyPair certKeyPair =
        createCertedKeyPair(
            m_hostname,
            issuer,
            getSignatureAlgorithm(issuer.getCert().getSigAlgName()),
            new SecureRandom(),
            KEY_SIZE_2048,
            /* isCA */ false);

    // The store is built from nothing rather than read from disk, so the saved file holds only the
    // TOMCAT_ALIAS entry and replaces whatever was there before.
    KeyStore tomcatKS = CryptoUtils.loadKeystore(null, null);

    // httpserverpass protects both this private key entry and, below, the store file itself.
    tomcatKS.setKeyEntry(
        TOMCAT_ALIAS,
        certKeyPair.getPrivateKey(),
        httpserverpass,
        certKeyPair.getCertChain());

    CryptoUtils.saveKeystore(tomcatKS, httpserverpass, ConfFileUtil.getFile(TOMCAT_KEYSTORE));
  }

  /**
   * Reads webserver.keystore.passphrase from server.properties under ${tw.home}; this is the
   * passphrase of the store already on disk.
   */
  private String getOldTomcatKeyStorePassword() throws IOException {
    PropertiesFile propertiesFile = new PropertiesFile();
    propertiesFile.load(ConfFileUtil.getFile("${tw.home}/data/config/server.properties"));
    return propertiesFile.get("webserver.keystore.passphrase");
  }

  /**
   * Rebuilds CHANNEL_KEYSTORE from an empty store on every call. It holds CHANNEL_ALIAS issued by
   * the DSA root and, in transition mode, CHANNEL_ALIAS + "old" issued by the master pair;
   * m_passphrase protects both the entries and the file.
   */
  public void genServiceCreds() throws GeneralSecurityException, IOException {
    KeyStore serviceks = CryptoUtils.loadKeystore(null, null);

    if (useOldAuth()) {
      // if master.ks exists generate a certificate entry/cert chain, sign it with master
      // create a certificate for us
      CertedKeyPair issuer = getMasterKeyPair();
      // This four-argument overload keeps the master certificate's own signature algorithm
      // unconverted and makes a 1024-bit key of the master key's algorithm.
      CertedKeyPair certKeyPair =
          createCertedKeyPair(m_hostname, issuer, new SecureRandom(), /* isCA */ false);
      serviceks.setKeyEntry(
          CHANNEL_ALIAS + "old",
          certKeyPair.getPrivateKey(),
          m_passphrase,
          certKeyPair.getCertChain());
    }

    CertedKeyPair issuer = getUberKeyPairDSA();
    // The DSA root signs with SHA1withDSA. getSignatureAlgorithm() upper-cases that to
    // SHA1WITHDSA, finds SHA1 but neither RSA nor ECDSA, and returns SHA256withDSA for the channel
    // certificate.
    CertedKeyPair certKeyPair =
        createCertedKeyPair(
            m_hostname,
            issuer,
            getSignatureAlgorithm(issuer.getCert().getSigAlgName()),
            new SecureRandom(),
            KEY_SIZE_1024,
            /* isCA */ false);

    serviceks.setKeyEntry(
        CHANNEL_ALIAS, certKeyPair.getPrivateKey(), m_passphrase, certKeyPair.getCertChain());
    CryptoUtils.saveKeystore(serviceks, m_passphrase, ConfFileUtil.getFile(CHANNEL_KEYSTORE));
  }

  /**
   * Reopens TRUST_KEYSTORE with oldpassphrase, sets the root certificate entries and rewrites the
   * file with newpassphrase; entries under other aliases are kept.
   */
  public void updateTrustKeystore(char[] oldpassphrase, char[] newpassphrase)
      throws GeneralSecurityException, IOException {
    File trustKsFile = ConfFileUtil.getFile(TRUST_KEYSTORE);
    // A missing, corrupt or differently protected file all give null here, and the store then
    // starts empty, so entries the old file held are not carried into the saved one.
    KeyStore trustks = loadIfPossible(trustKsFile, oldpassphrase);

    if (trustks == null) {
      System.out.println("Creating new trust.ks");
      trustks = CryptoUtils.initializeEmptyKeystore();
    }

    // put in tripmaster
    if (useOldAuth()) {
      trustks.setCertificateEntry(MASTER_ALIAS + "old", getMasterKeyPair().getCert());
    }
    // setCertificateEntry replaces an existing entry of the same alias, so a rerun refreshes the
    // root certificates rather than adding duplicates.
    trustks.setCertificateEntry(MASTER_ALIAS, getUberKeyPairDSA().getCert());
    trustks.setCertificateEntry(MASTER_ALIAS + "rsa", getUberKeyPairRSA().getCert());

    // The add above and this delete test opposite conditions, so after saving, the "old" alias
    // exists exactly when transition mode is on.
    if (!useOldAuth()) {
      // if we're not in transition mode, get rid of the tripmaster old entry.
      deleteAlias(trustks, MASTER_ALIAS + "old");
    }

    // Saved back to the same file it was read from.
    CryptoUtils.saveKeystore(trustks, newpassphrase, trustKsFile);
  }

  /**
   * Swallows both checked failure kinds so updateTrustKeystore() can fall back to a new store;
   * runtime exceptions still propagate.
   */
  private KeyStore loadIfPossible(File trustKsFile, char[] oldpassphrase) {
    try {
      return CryptoUtils.loadKeystore(trustKsFile, oldpassphrase);
    } catch (IOException e) {
      // we'll create a new store in this case
    } catch (GeneralSecurityException e) {
      // we'll create a new store in this case
    }

    return null;
  }

  /**
   * Builds the installation CA store. It starts from its own copy if one exists, else from the JRE
   * cacerts, adds the root certificates (and the master one in transition mode), merges extra
   * aliases from a .bak copy and saves to TWCACERTS_KEYSTORE. The JRE file is only read.
   */
  public void updateCacertsKeystore() throws IOException, GeneralSecurityException {
    // cacerts lies in the JRE installation {java.home}/lib/security
    File cacertsFile = ConfFileUtil.getFile(JRE_CACERTS_KEYSTORE);
    File teCacertsFile = ConfFileUtil.getFile(TWCACERTS_KEYSTORE);

    // Both sources and the backup are opened with the passphrase "changeit", and the result is
    // saved with it too.
    KeyStore caks =
        teCacertsFile.exists()
            ? CryptoUtils.loadKeystore(teCacertsFile, "changeit".toCharArray())
            : CryptoUtils.loadKeystore(cacertsFile, "changeit".toCharArray());

    if (useOldAuth()) {
      caks.setCertificateEntry(MASTER_ALIAS + "old", getMasterKeyPair().getCert());
    }
    // As in the trust store, these replace any same-named entries, so the roots are refreshed on
    // every run.
    caks.setCertificateEntry(MASTER_ALIAS, getUberKeyPairDSA().getCert());
    caks.setCertificateEntry(MASTER_ALIAS + "rsa", getUberKeyPairRSA().getCert());

    // grab the backup (including current tripmaster entry)
    File caksTargetFile = ConfFileUtil.getFile(TWCACERTS_KEYSTORE);
    // The backup sits beside TWCACERTS_KEYSTORE with a .bak suffix; this method reads it but never
    // creates it.
    File caksBackupFile =
        ConfFileUtil.getFile(TWCACERTS_KEYSTORE + ".bak");

    // merge the custom entries of the backup, if there is one
    if (caksBackupFile.exists()) {
      KeyStore oldcaks = CryptoUtils.loadKeystore(caksBackupFile, "changeit".toCharArray());

      Enumeration aliases = oldcaks.aliases();
      while (aliases.hasMoreElements()) {
        String alias = (String) aliases.nextElement();
        // if it's a known alias, we ignore it, otherwise, we merge it in.
        if (!KNOWN_ALIASES.contains(alias)) {
          // For a key entry this yields the first certificate of its chain, which is then stored
          // as a plain certificate entry.
          Certificate oldcert = oldcaks.getCertificate(alias);
          // Unknown aliases are copied after the roots were set, so a backup entry overwrites any
          // same-named entry already in caks.
          caks.setCertificateEntry(alias, oldcert);
        }
      }
    }

    if (!useOldAuth()) {
      // if we're not in transition mode, get rid of the tripmaster old entry.
      deleteAlias(caks, MASTER_ALIAS + "old");
    }

    // Saved to the installation copy, which then exists and becomes the starting store on the next
    // run.
    CryptoUtils.saveKeystore(caks, "changeit".toCharArray(), caksTargetFile);
  }

  /**
   * Checking containsAlias first keeps a missing alias from reaching deleteEntry.
   */
  private void deleteAlias(KeyStore keyStore, String alias) throws KeyStoreException {
    if (keyStore.containsAlias(alias)) {
      keyStore.deleteEntry(alias);
    }
  }

  /**
   * @return "transition mode" indicator; true if this is an installation server and there is a
   *     "legacy" master.ks file, otherwise false.
   */
  private boolean useOldAuth() {
    // Checked afresh on every call, so a master.ks that appears or vanishes between calls changes
    // the result.
    return m_server && sm_masterKeystore.isFile();
  }

  /**
   * Returns the legacy key pair from master.ks, loading it on first use.
   *
   * @return the master CertedKeyPair
   * @throws GeneralSecurityException if any digest or encryption algorithms in an algorithm in the
   *     key store can't be found
   * @throws IOException if errors occur trying to access the key stores on disk
   */
  private synchronized CertedKeyPair getMasterKeyPair()
      throws GeneralSecurityException, IOException {
    // Cached after the first successful load; a failed load leaves the field null, so the next
    // call tries again.
    if (m_masterCertedKeyPair == null) {
      // Both the store and the key entry are opened with MASTER_ALIAS as their passphrase.
      final char[] passphrase = MASTER_ALIAS.toCharArray();
      // get the old certificate, if any, so we can get this upgrade to go properly
      KeyStore masterKs = CryptoUtils.loadKeystore(ConfFileUtil.getFile(MASTER_KEYSTORE), passphrase);

      // I think there's only one cert in the chain, but I'm not sure.
      m_masterCertedKeyPair =
          new CertedKeyPair(
              new X509Certificate[] {
                (X509Certificate) masterKs.getCertificate(MASTER_ALIAS)
              },
              (PrivateKey) masterKs.getKey(MASTER_ALIAS, passphrase));
    }

    return m_masterCertedKeyPair;
  }

  /**
   * Gets the DSA key pair, deriving it from the passphrase on first use.
   *
   * @return the DSA key pair
   * @throws GeneralSecurityException if any digest or encryption algorithms in an algorithm in the
   *     key store can't be found
   */
  private synchronized CertedKeyPair getUberKeyPairDSA() throws GeneralSecurityException {
    // The method is synchronized together with this null check, so concurrent callers get the one
    // cached pair; all the getters lock on this instance.
    if (m_uberDsaKeys == null) {
      X509Name subject = new X509Name(CN_TRIPWIRE_SITE_MASTER_DSA);
      String sigAlg = "SHA1withDSA";

      // Pairs SHA1withDSA with a 1024-bit DSA key, while the RSA getter below uses SHA256withRSA
      // and 2048 bits.
      m_uberDsaKeys = getKeyPair(subject, "DSA", sigAlg, KEY_SIZE_1024);
    }

    return m_uberDsaKeys;
  }

  private synchronized CertedKeyPair getUberKeyPairRSA() throws GeneralSecurityException {
    if (m_uberRsaKeys == null) {
      X509Name subject = new X509Name(CN_TRIPWIRE_SITE_MASTER_RSA);
      String sigAlg = "SHA256withRSA";

      // generateTomcatCreds() issues from this RSA root.
      m_uberRsaKeys = getKeyPair(subject, "RSA", sigAlg, KEY_SIZE_2048);
    }

    return m_uberRsaKeys;
  }

  /**
   * Generates a new key pair with a TWSecureRandom seeded from an MD5 digest of m_passphrase's
   * UTF-8 bytes, then wraps it in a self-signed CA certificate. The certificate's validity dates
   * are fixed, not taken from the clock.
   */
  private synchronized CertedKeyPair getKeyPair(
      X509Name subject, String algorithm, String sigAlg, int key_size)
      throws GeneralSecurityException {
    // fixed validity period: 50 years from 2014-01-01
    GregorianCalendar cal = new GregorianCalendar(2014, 0, 1);
    // notAfter is exactly 50 calendar years after notBefore, both at local midnight in the default
    // time zone.
    Date notBefore = cal.getTime();
    cal.add(Calendar.YEAR, 50);
    Date notAfter = cal.getTime();

    SecureRandom random = new TWSecureRandom();
    // seed the random with the md5 of the passphrase, so the same passphrase yields the same key pair
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      // new String(m_passphrase) throws NullPointerException if the passphrase was null.
      byte[] seed = md5.digest(new String(m_passphrase).getBytes("UTF-8"));
      random.setSeed(seed);
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is a charset every Java platform must support, so this branch is not reached in
      // practice.
      throw new RuntimeException(e);
    }

    // "BC" selects the BouncyCastle provider by name; if it is not registered this throws
    // NoSuchProviderException, which is a GeneralSecurityException.
    KeyPairGenerator fac = KeyPairGenerator.getInstance(algorithm, "BC");
    // The same seeded random is passed on to createCert below, after key generation has drawn from
    // it.
    fac.initialize(key_size, random);
    KeyPair keyPair = fac.genKeyPair();

    // for now we will self sign this since we have no parent
    X509Certificate cert =
        CryptoUtils.createCert(
            keyPair,
            subject,
            /* signatureAlgorithm */ sigAlg,
            notBefore,
            notAfter,
            random,
            /* isCA */ true);

    // A one-element chain, because the self-signed certificate is its own issuer.
    return new CertedKeyPair(
        new X509Certificate[] {cert}, keyPair.getPrivate());
  }

  /**
   * Chooses a child certificate's signature algorithm from its parent's. A plain "DSA" maps to
   * SHA1withDSA, names containing SHA1, MD5 or MD2 are upgraded to SHA-256 while keeping the key
   * type, and anything else is returned unchanged.
   */
  private static String getSignatureAlgorithm(String parentAlgoRaw) {
    // Upper-casing makes the tests case-insensitive. For example, "md5WithRSAEncryption" becomes
    // MD5WITHRSAENCRYPTION, contains MD5 and RSA, and yields SHA256withRSA.
    String parentAlgorithm = parentAlgoRaw.toUpperCase();
    if (parentAlgorithm.equals("DSA")) {
      return "SHA1withDSA";
    }
    if (parentAlgorithm.contains("SHA1")
        || parentAlgorithm.contains("MD5")
        || parentAlgorithm.contains("MD2")) {
      // replace weak digests with SHA-256
      if (parentAlgorithm.contains("RSA")) {
        return "SHA256withRSA";
      } else if (parentAlgorithm.contains("ECDSA")) {
        // ECDSA names never contain "RSA", so they reach this branch; for example, SHA1WITHECDSA
        // gives SHA256withECDSA.
        return "SHA256withECDSA";
      } else {
        // Any other weak name lands here; for example, SHA1WITHDSA becomes SHA256withDSA.
        return "SHA256withDSA";
      }
    } else {
      // The name is returned in its original case, so SHA256withRSA stays exactly as given.
      return parentAlgoRaw;
    }
  }

  /**
   * Creates (subject) key pair and returns its (subject) CertedKeyPair.
   *
   * @param subject the new key's subject
   * @param issuer the issuers key and cert chain
   * @param sigAlg signature algorithm of new key
   * @param random the randomizer
   * @return the (subject) CertedKeyPair
   * @throws GeneralSecurityException if any digest or encryption algorithms in an algorithm in the
   *     key store can't be found
   */
  private CertedKeyPair createCertedKeyPair(
      String subject,
      CertedKeyPair issuer,
      String sigAlg,
      SecureRandom random,
      int key_size,
      boolean isCA)
      throws GeneralSecurityException {
    // The new chain is one longer than the issuer's: index 0 receives the new certificate, and the
    // issuer chain is copied unchanged into index 1 onward. For example, a one-certificate root
    // chain gives a two-element chain.
    X509Certificate[] certChain =
        new X509Certificate[issuer.getCertChain().length + 1];
    System.arraycopy(issuer.getCertChain(), 0, certChain, 1, certChain.length - 1);

    // The key algorithm follows the issuer certificate at index 1, so a DSA root issues DSA keys
    // and an RSA root issues RSA keys; key_size must be valid for that algorithm.
    String keyAlg = certChain[1].getPublicKey().getAlgorithm();

    KeyPair keyPair = CryptoUtils.createKeyPair(keyAlg, key_size, random);
    PrivateKey privKey = keyPair.getPrivate();

    // The subject DN is only a common name built from the given string, such as m_hostname.
    X509Name x509subj = new X509Name("CN=" + subject);
    // The new public key is certified through the issuer pair and sigAlg passed in, and isCA is
    // forwarded as given.
    certChain[0] =
        CryptoUtils.createCert(
            issuer, keyPair.getPublic(), x509subj, sigAlg, random, /* isCA */ isCA);

    return new CertedKeyPair(certChain, privKey);
  }

  /**
   * Uses the issuer certificate's own signature algorithm name unchanged, without the upgrade
   * getSignatureAlgorithm() applies.
   */
  private CertedKeyPair createCertedKeyPair(
      String subject,
      CertedKeyPair issuer,
      SecureRandom random,
      int key_size,
      boolean isCA /* is the generated key a cert authority */)
      throws GeneralSecurityException {
    return createCertedKeyPair(
        subject, issuer, issuer.getCert().getSigAlgName(), random, key_size, isCA);
  }

  /**
   * Generates all the channel properties files required by the server.
   *
   * @param timeout the install server socket timeout value
   * @param dbpassphrase database passphrase for use by server
   * @param passphrase server private key passphrase for use by server
   * @param verbose true for verbose console messages, otherwise false
   * @param hostname the hostname to use for channel
   * @throws IOException if the configuration file can't be written
   * @throws GeneralSecurityException if any digest or encryption algorithms in an algorithm in the
   *     key store can't be found
   */
  public static void generateConfigs(
      String timeout,
      String dbpassphrase,
      char[] passphrase,
      boolean verbose,
      String hostname)
      throws IOException, GeneralSecurityException {
    // The encrypting cipher comes from CryptoUtils; dumpProps() builds the matching decrypting one
    // through the same call in DECRYPT_MODE.
    Cipher cipher = CryptoUtils.createCipher(Cipher.ENCRYPT_MODE);

    // CHANNEL_KEYSTORE and TRUST_KEYSTORE are stored as their unexpanded ${tw.home} paths.
    Properties props = new Properties();
    props.setProperty("tw.channel.name", CHANNEL_ALIAS);
    props.setProperty("tw.channel.timeout", timeout);
    props.setProperty("tw.channel.context", SSL_VERSION_STRING);
    props.setProperty("tw.channel.keystore", CHANNEL_KEYSTORE);
    props.setProperty("tw.channel.truststore", TRUST_KEYSTORE);
    props.setProperty("tw.channel.hostname", hostname);
    // The passphrase is kept as plain text inside the encrypted file.
    props.setProperty("tw.channel.passphrase", new String(passphrase));
    // A null dbpassphrase falls back to the channel passphrase, so both settings then hold the
    // same value.
    if (dbpassphrase == null) {
      props.setProperty("tw.database.passphrase", new String(passphrase));
    } else {
      props.setProperty("tw.database.passphrase", dbpassphrase);
    }

    // Opening a FileOutputStream truncates any existing file, so the settings are rewritten in
    // full each time.
    File cfgFile = ConfFileUtil.getFile(CHANNEL_CONFIG);
    OutputStream os = null;

    try {
      os = new CipherOutputStream(new FileOutputStream(cfgFile), cipher);
      // Properties.store writes a timestamp comment line and ISO 8859-1 text, all of which pass
      // through the cipher before reaching the file.
      props.store(os, null);
      os.flush();
      // close() rather than flush() makes the cipher stream finish and write its final block;
      // without it the file would end short.
      os.close();
      // Nulling os after the explicit close keeps the finally block from closing it again; if an
      // exception comes earlier, the finally close still releases the file.
      os = null;

      if (verbose) {
        // The file is read back only after it is closed, so the decrypting stream sees the
        // complete data.
        dumpProps(cfgFile);
      }
    } finally {
      ConfStreamUtil.close(os);
    }
  }

  /**
   * Creates (subject) key pair and returns its (subject) CertedKeyPair.
   *
   * @param subject the new key's subject
   * @param issuer the issuers key and cert chain
   * @param random the randomizer
   * @return the (subject) CertedKeyPair
   * @throws GeneralSecurityException if any digest or encryption algorithms in an algorithm in the
   *     key store can't be found
   */
  private CertedKeyPair createCertedKeyPair(
      String subject, CertedKeyPair issuer, SecureRandom random, boolean isCA)
      throws GeneralSecurityException {
    // Defaults the key size to 1024 bits and, through the next overload, the signature algorithm
    // to the issuer's own.
    return createCertedKeyPair(subject, issuer, random, KEY_SIZE_1024, isCA);
  }

  /**
   * Utility method to dump properties file.
   *
   * @param path the path to the properties file
   * @throws IOException if unable to decrypt properties file
   */
  private static void dumpProps(File path) throws IOException {
    // Decrypts the file with a fresh DECRYPT_MODE cipher, loads it as Properties and prints it
    // through ConfigUtils.dumpProperties.
    InputStream stream = null;

    try {
      stream = new FileInputStream(path);
      Cipher cipher = CryptoUtils.createCipher(Cipher.DECRYPT_MODE);
      // The file stream is wrapped only after the cipher is created, so if creation fails, the
      // finally block still closes the raw file stream.
      stream = new CipherInputStream(stream, cipher);

      Properties props = new Properties();
      props.load(stream);

      System.out.println("CONFIG: " + path);
      ConfigUtils.dumpProperties(props);
    } catch (IOException e) {
      // allow IOException to pass-through
      throw e;
    } catch (Exception e) {
      // all other exceptions wrap
      throw new IOException("Unable to decrypt configuration " + path + ". " + e.toString());
    } finally {
      // Closes the outermost stream, and closing a CipherInputStream also closes the file stream
      // it wraps.
      ConfStreamUtil.close(stream);
    }
  }

  /**
   * Prints with an empty prefix.
   */
  private static void dumpX509Cert(X509Certificate cert) {
    dumpX509Cert(null, cert);
  }

  private static void dumpX509Cert(String prefix, X509Certificate cert) {
    if (prefix == null) {
      prefix = "";
    }

    // For this class the method stops after the encoding and MD5 dump; every other X509Certificate
    // type gets the field-by-field listing below.
    if (cert instanceof X509CertificateObject) {
      // the BouncyCastle certificate prints its own details
      System.out.println(cert.toString());
      try {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] md5bytes = digest.digest(cert.getEncoded());
        // The encoding is computed a second time here for the hex dump, and the prefix indents
        // each dumped line.
        System.out.println(prefix + "encoded:\n" + HexDump.hexDump(prefix + "  ", cert.getEncoded()));
        System.out.println(prefix + "MD5:\n" + HexDump.hexDump(prefix + "  ", md5bytes));
      } catch (Exception e) {
        // Any failure is printed and the method still returns normally, so a bad certificate does
        // not stop the caller.
        e.printStackTrace();
      }
      return;
    }
    System.out.println(prefix + "Version: " + cert.getVersion());
    System.out.println(prefix + "Serial Number: " + cert.getSerialNumber());
    System.out.println(prefix + "Issuer DN: " + cert.getIssuerDN());
    System.out.println(prefix + "Issuer X500 Principal: " + cert.getIssuerX500Principal());
    System.out.println(prefix + "Subject DN: " + cert.getSubjectDN());
    System.out.println(prefix + "Subject X500 Principal: " + cert.getSubjectX500Principal());
    System.out.println(prefix + "Not Before: " + cert.getNotBefore());
    System.out.println(prefix + "Not After: " + cert.getNotAfter());
    try {
      // The TBS part is the signed portion of the certificate, without the signature.
      System.out.println(prefix + "TBS Cert:\n" + HexDump.hexDump(prefix + "  ", cert.getTBSCertificate()));
    } catch (CertificateEncodingException e) {
      e.printStackTrace();
    }
    System.out.println(prefix + "Sig Alg Name: " + cert.getSigAlgName());
    System.out.println(prefix + "Sig Alg Oid: " + cert.getSigAlgOID());
    System.out.println(prefix + "Sig Alg Params:\n" + HexDump.hexDump(prefix + "  ", cert.getSigAlgParams()));
    System.out.println(prefix + "Issuer Unique ID: " + cert.getIssuerUniqueID());
    System.out.println(prefix + "Subject Unique ID: " + cert.getSubjectUniqueID());

    System.out.println(prefix + "Key Usage: " + cert.getKeyUsage());

    try {
      // A null list means the certificate has no extended key usage extension, which is reported
      // as Null below.
      List l = cert.getExtendedKeyUsage();
      if (l != null) {
        System.out.println(prefix + "Extended Key Usage:\n");
        for (Iterator iterator = l.iterator(); iterator.hasNext(); ) {
          String s = (String) iterator.next();
          System.out.println(prefix + "  " + s);
        }
      } else {
        System.out.println(prefix + "Extended Key Usage: Null");
      }
    } catch (CertificateParsingException e) {
      e.printStackTrace();
    }
    // -1 here means the certificate is not a CA; otherwise the value is its path length limit.
    System.out.println(prefix + "Basic Constraints: " + cert.getBasicConstraints());

    try {
      Collection names = cert.getSubjectAlternativeNames();
      if (names != null) {
        System.out.println(prefix + "Subject Alternative Names:\n");
        for (Iterator iterator = names.iterator(); iterator.hasNext(); ) {
          // each entry is a (type, value) list
          Object s = iterator.next();
          System.out.println(prefix + "  " + s);
        }
      } else {
        System.out.println(prefix + "Subject Alternative Names: Null");
      }
    } catch (CertificateParsingException e) {
      e.printStackTrace();
    }

    try {
      Collection names = cert.getIssuerAlternativeNames();
      if (names != null) {
        System.out.println(prefix + "Issuer Alternative Names:\n");
        for (Iterator iterator = names.iterator(); iterator.hasNext(); ) {
          // each entry is a (type, value) list
          Object s = iterator.next();
          System.out.println(prefix + "  " + s);
        }
      } else {
        System.out.println(prefix + "Issuer Alternative Names: Null");
      }
    } catch (CertificateParsingException e) {
      e.printStackTrace();
    }

    try {
      // A digest of the full DER encoding, matching the MD5 printed in the BouncyCastle branch
      // above.
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] md5bytes = digest.digest(cert.getEncoded());
      System.out.println(prefix + "MD5:\n" + HexDump.hexDump(prefix + "  ", md5bytes));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Prints with an empty prefix.
   */
  protected void dumpKey(Key k) {
    dumpKey(null, k);
  }

  protected void dumpKey(String prefix, Key k) {
    if (prefix == null) {
      prefix = "";
    }

    System.out.println(prefix + "algorithm: " + k.getAlgorithm());
    System.out.println(prefix + "format: " + k.getFormat());
    // The whole encoded key is dumped, which includes a private key's material when one is passed.
    System.out.println(HexDump.hexDump(prefix, k.getEncoded()));
  }

  /**
   * The one passphrase is used to read every key entry.
   */
  protected void dumpKeyStore(KeyStore ks, String passphrase) {
    dumpKeyStore(null, ks, passphrase);
  }

  /**
   * Walks every alias, printing its certificate and then its key. Any exception, such as a
   * non-X.509 certificate or a wrong passphrase, ends the whole walk and is printed to standard
   * error.
   */
  protected void dumpKeyStore(String prefix, KeyStore ks, String passphrase) {
    if (prefix == null) {
      prefix = "";
    }

    try {
      for (Enumeration aliasesEnum = ks.aliases(); aliasesEnum.hasMoreElements(); ) {
        String alias = (String) aliasesEnum.nextElement();

        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        if (cert != null) {
          System.out.println(prefix + "Public Certificate: " + alias);
          dumpX509Cert(prefix + "  ", cert);
        }

        // Trusted-certificate entries yield null here and are skipped, while every key entry must
        // open with the same passphrase.
        PrivateKey key = (PrivateKey) ks.getKey(alias, passphrase.toCharArray());
        if (key != null) {
          System.out.println(prefix + "Private Key: " + alias);
          dumpKey(prefix + "  ", key);
        }
      }

      // A blank line separates this store's output from whatever is printed next.
      System.out.println("");
    } catch (Exception ex) {
      System.err.println(ex.toString());
    }
  }
}
