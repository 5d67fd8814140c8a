/*
 * Encodes a license feature extension with one of the two LicenseX509Extension classes, puts it in
 * a certificate and decodes it with both. This checks what each class reads from the other's
 * encoding. Feature, host and pool count pass through both ways; the version and console id do
 * not. mint maps a space-encoded value to its VERSION_FIELD_INTRODUCED constant with a null
 * console id, and reads its own encoding back as CONSOLE_ID_INTRODUCED, while space reads the mint
 * encoding's version as the plain string.
 */
package com.soltatra.cypher.misc.asn1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soltatra.cypher.fips.asn1.DERObjectIdentifier;
import com.soltatra.cypher.misc.cert.CertGenUtils;
import com.soltatra.cypher.misc.cert.X509V3CertificateGenerator;
import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.cypher.tools.licensegen.mint.LicenseVersion;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

/**
 * The LicenseFeature extension through both LicenseX509Extension classes (space and mint).
 */
public class LicenseFeatureExtensionTest {

    /**
     * Both tests place the value under the space class's OID, so both classes must find their data
     * at that one OID. The extension is marked critical, and the certificate is signed with the
     * same key pair whose public half it carries.
     */
    private static X509Certificate certWith(byte[] extensionValue) throws Exception {
        CypherUtil.validateProviderConfiguration();
        KeyPair kp = CertGenUtils.generateRSAKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(new X500Principal("CN=issuer"));
        gen.setSubjectDN(new X500Principal("CN=feature"));
        gen.setNotBefore(new Date());
        // 86400000 ms is 24 hours, so the certificate is valid for one day from creation.
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(kp.getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSA");
        gen.addExtension(new DERObjectIdentifier(com.soltatra.cypher.tools.licensegen.space.LicenseX509Extension.OID), true,
                extensionValue);
        return gen.generate(kp.getPrivate(), "TWJCE");
    }

    @Test
    public void spaceExtensionReadsBackThroughBothClasses() throws Exception {
        X509Certificate cert = certWith(new com.soltatra.cypher.tools.licensegen.space.LicenseX509Extension(
                "TE Agent", "*", 25, "3.0").getExtensionValue());

        com.soltatra.cypher.tools.licensegen.space.LicenseX509Extension space =
                com.soltatra.cypher.tools.licensegen.space.LicenseX509Extension.extractLicenseExtension(cert);
        assertEquals("TE Agent", space.getFeatureName());
        assertEquals("*", space.getHostName());
        assertEquals(25, space.getPoolCount());
        assertEquals("3.0", space.getVersion());

        com.soltatra.cypher.tools.licensegen.mint.LicenseX509Extension mint =
                com.soltatra.cypher.tools.licensegen.mint.LicenseX509Extension.extractLicenseExtension(cert);
        assertEquals("TE Agent", mint.getFeatureName());
        assertEquals(25, mint.getPoolCount());
        // This is not the "3.0" that was encoded: the space encoding comes back through mint as
        // this LicenseVersion constant.
        assertEquals(LicenseVersion.VERSION_FIELD_INTRODUCED, mint.getVersion());
        assertNull(mint.getConsoleId());
    }

    @Test
    public void mintExtensionKeepsConsoleId() throws Exception {
        X509Certificate cert = certWith(new com.soltatra.cypher.tools.licensegen.mint.LicenseX509Extension(
                "TE Console", "host1", 3, "4.0", "console-7").getExtensionValue());

        com.soltatra.cypher.tools.licensegen.mint.LicenseX509Extension mint =
                com.soltatra.cypher.tools.licensegen.mint.LicenseX509Extension.extractLicenseExtension(cert);
        assertEquals("host1", mint.getHostName());
        // Likewise the "4.0" passed in reads back through mint as a constant, while space below
        // returns the string itself.
        assertEquals(LicenseVersion.CONSOLE_ID_INTRODUCED, mint.getVersion());
        assertEquals("console-7", mint.getConsoleId());
        assertEquals("4.0", com.soltatra.cypher.tools.licensegen.space.LicenseX509Extension
                .extractLicenseExtension(cert).getVersion());
    }
}
