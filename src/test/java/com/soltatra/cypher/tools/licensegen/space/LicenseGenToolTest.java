/*
 * Runs the genlicense command end to end in a child JVM, signing license certificates with the key
 * from a JKS keystore made before each test. The tests parse, verify and dump the results, or
 * check the error text and exit status for bad options. Every run leaves its combined standard
 * output and error in m_output, which each assertion reads right after the run.
 */
package com.soltatra.cypher.tools.licensegen.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltatra.cypher.misc.cert.CertGenUtils;
import com.soltatra.cypher.misc.util.CypherUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseGenToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Recreated before each test in a fresh temporary folder; the key entry and the store share
     * the password storepw.
     */
    private File m_keystore;
    private X509Certificate m_signer;
    /**
     * Holds the output of the most recent genlicense run only; each run replaces it.
     */
    private String m_output;

    @Before
    public void makeSigningKeystore() throws Exception {
        CypherUtil.validateProviderConfiguration();
        KeyPair kp = CertGenUtils.generateRSAKeyPair();
        // Licences issued from this keystore must name this certificate's subject as issuer and
        // verify against its public key.
        m_signer = CertGenUtils.genCert(kp, "CN=Licence Signer")[0];
        KeyStore ks = KeyStore.getInstance("jks");
        ks.load(null, null);
        ks.setKeyEntry("tripwire", kp.getPrivate(), "storepw".toCharArray(), new Certificate[] { m_signer });
        m_keystore = tmp.newFile("ks.jks");
        try (FileOutputStream out = new FileOutputStream(m_keystore)) {
            ks.store(out, "storepw".toCharArray());
        }
    }

    /** Runs cypher.tools.util.Main genlicense in its own JVM (the tool ends with System.exit). */
    private int genlicense(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "com.soltatra.cypher.tools.util.Main", "genlicense"));
        cmd.addAll(Arrays.asList(args));
        // A fresh log file for each run, so earlier output cannot leak into m_output.
        File log = tmp.newFile();
        // The temporary folder is the working directory, and stderr is merged so that error
        // messages reach m_output too.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
        int rc = p.waitFor();
        m_output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        return rc;
    }

    /**
     * Fixes the keystore, the password and feature A; more appends trailing options such as
     * -force.
     */
    private int generate(String hostname, String version, String pool, String ttl, String... more) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("-keystore", m_keystore.getPath(), "-storepass", "storepw",
                "-feature", "A", "-hostname", hostname, "-version", version, "-pool", pool, "-ttl", ttl));
        args.addAll(Arrays.asList(more));
        return genlicense(args.toArray(new String[0]));
    }

    @Test
    public void generatesSignedLicencesThatDumpReadsBack() throws Exception {
        File out = new File(tmp.getRoot(), "out.pem");
        // Two -feature options give two certificates in one file, one per feature in the given
        // order, sharing host, pool and version.
        assertEquals(0, genlicense("-keystore", m_keystore.getPath(), "-storepass", "storepw", "-feature", "A", "-feature", "B",
                "-hostname", "host1", "-version", "3.0", "-pool", "5", "-ttl", "0", "-file", out.getPath()));

        Collection<? extends Certificate> certs;
        try (FileInputStream in = new FileInputStream(out)) {
            certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
        assertEquals(2, certs.size());
        String[] features = { "A", "B" };
        int i = 0;
        for (Certificate c : certs) {
            X509Certificate cert = (X509Certificate) c;
            cert.verify(m_signer.getPublicKey());
            assertEquals(m_signer.getSubjectX500Principal(), cert.getIssuerX500Principal());
            // The license extension is critical and decodes from getExtensionValue; the first
            // certificate, for example, gives "A host1 5 3.0".
            assertTrue(cert.getCriticalExtensionOIDs().contains(LicenseX509Extension.OID));
            LicenseX509Extension ext = new LicenseX509Extension(cert.getExtensionValue(LicenseX509Extension.OID));
            assertEquals(features[i++] + " host1 5 3.0",
                    ext.getFeatureName() + " " + ext.getHostName() + " " + ext.getPoolCount() + " " + ext.getVersion());
            // -ttl 0 is permanent: the licence's own dates span the full hundred years
            assertTrue(new LicenseInfo("A", cert.getNotBefore(), cert.getNotAfter(), 5, "host1", "3.0").isPermanent());
        }

        // -dump reads the file back and prints each feature with its issuer; only B's line is
        // checked, along with the signer's DN.
        assertEquals(0, genlicense("-dump", out.getPath()));
        assertTrue(m_output, m_output.contains("LicenseFeature:[ feature:B, hostid:host1, count:5, version:3.0 ]"));
        assertTrue(m_output, m_output.contains("IssuedBy: CN=Licence Signer"));
    }

    @Test
    public void missingOptionGivesUsage() throws Exception {
        assertEquals(1, genlicense());
        assertTrue(m_output.contains("LicenseGenTool usage:"));
        // Hostname, version and pool are also absent, yet the output begins with the ttl
        // complaint.
        assertEquals(1, genlicense("-keystore", m_keystore.getPath(), "-storepass", "storepw", "-feature", "A"));
        assertTrue(m_output.startsWith("Missing ttl"));
    }

    @Test
    public void unlockedLongLicenceNeedsForce() throws Exception {
        // An unlocked host "*" with ttl 365 exceeds the 180 limit and fails without -force. With
        // -force it succeeds, and the certificate PEM appears in the output because no -file is
        // given.
        assertEquals(1, generate("*", "3.0", "1", "365"));
        assertTrue(m_output.contains("non-node-locked license with ttl greater than 180"));
        assertEquals(0, generate("*", "3.0", "1", "365", "-force"));
        assertTrue(m_output.contains("-----BEGIN CERTIFICATE-----"));
    }

    @Test
    public void versionMustBeDigitDotOneOrTwoDigits() throws Exception {
        // Three digits after the dot are refused.
        assertEquals(1, generate("h", "3.100", "1", "3"));
        assertTrue(m_output.startsWith("invalid version format"));
    }

    @Test
    public void poolMustBeAtLeastOne() throws Exception {
        // A pool of 0 fails with the count message.
        assertEquals(1, generate("h", "3.1", "0", "3"));
        assertTrue(m_output.startsWith("Invalid count"));
    }
}
