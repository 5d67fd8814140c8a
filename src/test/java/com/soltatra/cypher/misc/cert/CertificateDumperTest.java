/*
 * Stores a certificate made by genCert under the alias twjca in metaconf/keys/twjca.ks below a
 * temporary directory. It runs CertificateDumper there in a separate JVM, with the store password
 * as its only argument, and compares the captured output byte for byte. The output must be the
 * certificate's PEM as a Java string literal, followed by an issuer line that does not depend on
 * the generated certificate.
 */
package com.soltatra.cypher.misc.cert;

import static org.junit.Assert.assertEquals;

import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.cypher.misc.util.PEMUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateDumperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsTwjcaCertificateAsJavaLiteralAndEmbeddedIssuer() throws Exception {
        CypherUtil.validateProviderConfiguration();
        X509Certificate cert = CertGenUtils.genCert(CertGenUtils.generateRSAKeyPair(), "CN=twjca")[0];
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("twjca", cert);
        File dir = tmp.getRoot();
        // The path is relative to the child's working directory, which the process builder sets to
        // dir.
        File keys = new File(dir, "metaconf/keys");
        keys.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(keys, "twjca.ks"));
        ks.store(out, "storepass".toCharArray());
        out.close();

        File log = new File(dir, "out.txt");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), CertificateDumper.class.getName(), "storepass")
                .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        assertEquals(0, p.waitFor());

        String pem = new String(PEMUtil.encode(new X509Certificate[] {cert}), StandardCharsets.ISO_8859_1);
        // Each CRLF becomes the escape text \r\n, a closing quote, " + ", a real newline and an
        // opening quote. So every PEM line turns into one quoted source line, and the whole ends
        // with ";.
        String literal = "\"" + pem.replace("\r\n", "\\r\\n\" + \n\"") + "\";";
        String issuer = "issuer: CN=JCE Code Signing CA, OU=Java Software Code Signing, O=Sun Microsystems Inc, "
                + "L=Palo Alto, ST=CA, C=US";
        String nl = System.lineSeparator();
        // ISO-8859-1 maps each byte to one char, and both expected lines end with the platform
        // separator.
        assertEquals(literal + nl + issuer + nl, new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1));
    }
}
