/*
 * Reads one certificate from the PEM file named by the first argument and prints diagnostics about
 * it. It first prints the class names of its PKCS#12 bag attribute keys, then each extended key
 * usage OID, with an extra line when a usage matches server authentication. It returns 1 when no
 * path is given and 0 otherwise; parse and cast failures propagate to Main.
 */
package com.soltatra.cypher.misc.cli;

import com.soltatra.cypher.fips.jce.interfaces.PKCS12BagAttributeCarrier;
import com.soltatra.cypher.misc.asn1.x509.KeyPurposeId;
import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.cypher.misc.util.PEMReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

public class DumpCertCmd extends Command {

    @Override
    public int exec(String cmd, String[] args) throws Exception {
        CypherUtil.validateProviderConfiguration();

        if (args.length < 1) {
            System.out.println("You must specify the cert file path!");
            return 1;
        }
        File certFile = new File(args[0]);
        PEMReader reader = new PEMReader(new BufferedReader(new FileReader(
                certFile)));

        X509Certificate cert = null;
        try {
            // Only the first PEM object in the file is read, and the reader is closed whether or
            // not that succeeds. The cast throws ClassCastException if the object is not an
            // X509Certificate.
            cert = (X509Certificate) reader.readObject();
        } finally {
            reader.close();
        }
        // This cast requires the certificate object returned by the reader to also implement
        // PKCS12BagAttributeCarrier. Otherwise ClassCastException propagates out of exec.
        PKCS12BagAttributeCarrier bag = (PKCS12BagAttributeCarrier) cert;
        Enumeration enu = bag.getBagAttributeKeys();
        while (enu.hasMoreElements()) {
            Object key = enu.nextElement();
            System.out.println("key: " + key.getClass().getName());
        }
        // certificates without an extended key usage extension return null
        List<String> usages = cert.getExtendedKeyUsage();
        if (usages != null) {
            for (String usage : usages) {
                System.out.println("thing: " + usage);
                // KeyPurposeId's string form is compared with each OID string from
                // getExtendedKeyUsage.
                if (KeyPurposeId.id_kp_serverAuth.toString().equals(usage)) {
                    System.out.println("yeah!");
                }
            }
        }

        return 0;
    }
}
