/*
 * Feeds DumpCertCmd a PEM file holding one certificate from generateSelfSignedCert and compares
 * its captured standard output and status. With no argument it prints an error and returns 1.
 */
package com.soltatra.cypher.misc.cli;

import static org.junit.Assert.assertEquals;

import com.soltatra.cypher.misc.cert.CertGenUtils;
import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.cypher.misc.util.PEMUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpCertCmdTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dumpcertPrintsExtendedKeyUsagesOfPemCertificate() throws Exception {
        CypherUtil.validateProviderConfiguration();
        KeyPair kp = CertGenUtils.generateRSAKeyPair();
        X509Certificate cert = CertGenUtils.generateSelfSignedCert(kp.getPublic(), "CN=localhost")
                .generate(kp.getPrivate(), "TWJCE");
        File pem = tmp.newFile("cert.pem");
        FileOutputStream out = new FileOutputStream(pem);
        out.write(PEMUtil.encode(new X509Certificate[] {cert}));
        out.close();

        String nl = System.lineSeparator();
        // The certificate carries one extended key usage, whose OID is printed after the label,
        // followed by a fixed closing line.
        assertEquals("thing: 1.3.6.1.5.5.7.3.1" + nl + "yeah!" + nl, run(pem.getPath()));
        assertEquals(0, rc);
        assertEquals("You must specify the cert file path!" + nl, run());
        assertEquals(1, rc);
    }

    /**
     * Set by each run call, so it must be checked before the next run overwrites it.
     */
    private int rc;

    /**
     * Swaps System.out for an autoflushing buffer and restores it in finally, so a throwing exec
     * cannot leave the stream redirected.
     */
    private String run(String... args) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            rc = new DumpCertCmd().exec("dumpcert", args);
        } finally {
            System.setOut(stdout);
        }
        return buf.toString();
    }
}
