/*
 * Signs a CSR whose extension request asks for key usage, extended key usage, basic constraints
 * and a subject key identifier. It then checks which of these processCSR carries into the issued
 * certificate. Key usage and extended key usage come through with the requested values and
 * criticality; basic constraints and the subject key identifier keep the values processCSR sets
 * itself.
 */
package com.soltatra.cypher.misc.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltatra.cypher.fips.asn1.DEROctetString;
import com.soltatra.cypher.fips.asn1.DERSet;
import com.soltatra.cypher.fips.asn1.pkcs.PKCSObjectIdentifiers;
import com.soltatra.cypher.fips.asn1.x509.BasicConstraints;
import com.soltatra.cypher.fips.asn1.x509.KeyUsage;
import com.soltatra.cypher.fips.asn1.x509.X509Extension;
import com.soltatra.cypher.fips.asn1.x509.X509Extensions;
import com.soltatra.cypher.misc.asn1.pkcs.Attribute;
import com.soltatra.cypher.misc.asn1.x509.ExtendedKeyUsage;
import com.soltatra.cypher.misc.asn1.x509.KeyPurposeId;
import com.soltatra.cypher.misc.cert.extension.SubjectKeyIdentifierStructure;
import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.cypher.misc.util.KeyStoreUtil;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ProcessCsrExtensionsTest {
    private static final char[] PW = "pw".toCharArray();

    @Test
    public void copiesRequestedUsagesAndRefusesIssuerControlledExtensions() throws Exception {
        CypherUtil.validateProviderConfiguration();
        KeyStore ks = KeyStoreUtil.load(null, null, "TWKS", "TWJCEX");
        CertGenUtils.createKeyPair(ks, PW, "ca", "CN=ca");
        CertGenUtils.createKeyPair(ks, PW, "req", "CN=req");

        // These are raw parallel vectors, the form X509Extensions takes: the OID at each index
        // pairs with the extension at the same index, so the adds must stay in step.
        Vector oids = new Vector();
        Vector values = new Vector();
        oids.add(X509Extensions.KeyUsage);
        // Asks only for keyCertSign, marked critical.
        values.add(new X509Extension(true, new DEROctetString(new KeyUsage(KeyUsage.keyCertSign))));
        oids.add(X509Extensions.ExtendedKeyUsage);
        values.add(new X509Extension(false, new DEROctetString(new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))));
        oids.add(X509Extensions.BasicConstraints);
        // Requests a path length of 5; the issued certificate still reports -1, not a CA.
        values.add(new X509Extension(true, new DEROctetString(new BasicConstraints(5))));
        oids.add(X509Extensions.SubjectKeyIdentifier);
        // A three-byte identifier that, if copied, would replace the one derived from the public
        // key.
        values.add(new X509Extension(false, new DEROctetString(new DEROctetString(new byte[] {1, 2, 3}))));
        // The extensions travel as the single value of a PKCS#9 extensionRequest attribute, which
        // generateCSR takes inside a set of attributes.
        Attribute request = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new DERSet(new X509Extensions(oids, values)));

        byte[] csr = CertGenUtils.generateCSR(ks, PW, "req", new DERSet(request));
        X509Certificate cert = CertGenUtils.processCSR(ks, PW, "ca", csr, true)[0];

        // copied, with the requested criticality
        assertTrue(cert.getKeyUsage()[5]);
        // Bit 5 in getKeyUsage order is keyCertSign. The key usage OID is also among the critical
        // ones, as requested.
        assertTrue(cert.getCriticalExtensionOIDs().contains("2.5.29.15"));
        assertEquals(Arrays.asList(KeyPurposeId.id_kp_serverAuth.toString()), cert.getExtendedKeyUsage());
        assertTrue(cert.getNonCriticalExtensionOIDs().contains("2.5.29.37"));
        // refused: the issuer's own values stand
        assertEquals(-1, cert.getBasicConstraints());
        // getExtensionValue returns the extension value wrapped in a DER OCTET STRING, hence the
        // outer DEROctetString around the identifier computed from the public key.
        assertArrayEquals(new DEROctetString(new SubjectKeyIdentifierStructure(cert.getPublicKey())).getEncoded(),
                cert.getExtensionValue("2.5.29.14"));
    }
}
