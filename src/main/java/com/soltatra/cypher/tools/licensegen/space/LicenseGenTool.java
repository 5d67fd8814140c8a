/*
 * A command-line tool that either prints existing license certificates or signs new ones. main
 * calls parseArgs, which for -dump prints every certificate in the file and exits. Otherwise
 * parseArgs checks the options, loads the signing key and certificate from a JKS keystore, and
 * records one license description per -feature. main then creates a certificate for each
 * description, checks its validity window, optionally dumps it, and writes it with exportCert to
 * standard output or the -file target. usage exits the process, so any call to it ends parsing.
 */
package com.soltatra.cypher.tools.licensegen.space;

import com.soltatra.cypher.fips.asn1.DERObjectIdentifier;
import com.soltatra.cypher.fips.asn1.x509.X509Name;
import com.soltatra.cypher.fips.jce.X509Principal;
import com.soltatra.cypher.misc.util.CypherUtil;
import com.soltatra.tools.tetool.crypto.CertedKeyPair;
import com.soltatra.cypher.tools.licensegen.LicenseGenBase;
import com.soltatra.cypher.tools.licensegen.LicenseUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Class to generate licenses.
 */
public class LicenseGenTool extends LicenseGenBase {

    /**
     * createPrincipal reads indexes 5 down to 1 for C, ST, L, O and OU; the CN comes from the
     * feature name instead.
     */
    private static String[] dn = { "*", "License", "Tripwire", "Portland", "OR", "US" };

    // convert to milliseconds required for java Date constructor
    private static final long MILLI_CONV_FROM_DAYS = 86400000;

    /**
     * Key, certificate, descriptions, output file and verbosity are all filled by parseArgs and
     * then read by main.
     */
    private PrivateKey m_privateKey;
    private X509Certificate m_publicCert;
    private ArrayList<LicenseInfo> m_licenseInfo = new ArrayList<LicenseInfo>();
    private File m_certfile;
    private boolean m_verbose;

    /**
     * Creates a new certificate based on the specified information.
     *
     * @param signerCert certificate used to issue the certificate
     * @param signerKey private key used to sign the certificate
     * @param licenseInfo contains attributes specific to the license
     * @param random secure random generator
     * @return a certificate object
     */
    public X509Certificate createLicenseCertificate(X509Certificate signerCert, PrivateKey signerKey, LicenseInfo licenseInfo, SecureRandom random) {
        try {
            LicenseX509Extension lfe = new LicenseX509Extension(licenseInfo.getFeatureName(), licenseInfo.getTargetIdentity(), licenseInfo.getPoolCount(), licenseInfo.getVersion());

            // A fresh 2048-bit DSA key pair is made for every license; only its public key goes
            // into the certificate.
            KeyPair keyPair = LicenseUtil.createKeyPair("DSA", 2048, random);
            PublicKey pubKey = keyPair.getPublic();
            // The issuer is a chain of one: the keystore certificate paired with its private key.
            CertedKeyPair issuer = new CertedKeyPair(new X509Certificate[] { signerCert }, signerKey);
            // The validity window is the license's issue and expiry dates, and the encoded
            // extension is attached under the same OID string that LicenseX509Extension.OID holds.
            X509Certificate cert = LicenseUtil.createCert(issuer, pubKey, createPrincipal(licenseInfo.getFeatureName()), random, licenseInfo.getIssuedOn(), licenseInfo.getExpiresOn(),
                    lfe.getExtensionValue(), new DERObjectIdentifier("2.5.29.167.216.195"));
            return cert;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error: " + e.toString());
            return null;
        }
    }

    /**
     * The Vector fixes the attribute order (C, ST, L, O, OU, CN) and the Hashtable supplies each
     * value.
     */
    private static X509Principal createPrincipal(String cn) {
        Vector ordering = new Vector();
        Hashtable attributes = new Hashtable();

        ordering.add(X509Name.C);
        attributes.put(X509Name.C, dn[5]);

        ordering.add(X509Name.ST);
        attributes.put(X509Name.ST, dn[4]);

        ordering.add(X509Name.L);
        attributes.put(X509Name.L, dn[3]);

        ordering.add(X509Name.O);
        attributes.put(X509Name.O, dn[2]);

        ordering.add(X509Name.OU);
        attributes.put(X509Name.OU, dn[1]);

        ordering.add(X509Name.CN);
        attributes.put(X509Name.CN, cn);

        return new X509Principal(ordering, attributes);
    }

    /**
     * Parses the command line parameters.
     */
    private void parseArgs(String args[]) throws Exception {
        // With no arguments, usage prints help and exits with status 1.
        if (args.length == 0)
            usage(args, "");

        String storename = null;
        String storepass = null;
        ArrayList<String> features = new ArrayList<String>();
        String hostid = null;
        String version = null;
        Date ttl = null;
        Date issuedOn = null;
        int ttlInDays = -1;
        int count = -1;
        boolean force = false;
        // i is kept outside the loop so that after it the code can tell whether the scan stopped
        // at a non-option argument.
        int i = 0;

        for (i = 0; i < args.length; i++) {
            // The first argument not starting with "-" ends option parsing; the check after the
            // loop then rejects it.
            if (!args[i].startsWith("-"))
                break;

            String s = args[i];

            if (s.equalsIgnoreCase("-help")) {
                // usage exits with status 1, so -help ends the program here and the return is not
                // reached.
                usage(null, "");
                return;
            }

            if (s.equalsIgnoreCase("-keystore")) {
                // The pre-increment moves onto the option's value; when the option was the last
                // argument, usage exits instead.
                if (++i == args.length)
                    usage(args, "Missing argument to -keystore");

                storename = stripQuotes(args[i]);
            } else if (s.equalsIgnoreCase("-storepass")) {
                if (++i == args.length)
                    usage(args, "Missing argument to -storepass");

                storepass = stripQuotes(args[i]);
            } else if (s.equalsIgnoreCase("-feature")) {
                if (++i == args.length)
                    usage(args, "Missing argument to -feature");

                // -feature may be repeated, and each occurrence later yields its own license with
                // the same other attributes.
                features.add(stripQuotes(args[i]));
            } else if (s.equalsIgnoreCase("-hostname")) {
                if (++i == args.length)
                    usage(args, "Missing argument to -hostname");

                hostid = stripQuotes(args[i]);
            } else if (s.equalsIgnoreCase("-version")) {
                if (++i == args.length)
                    usage(args, "Missing argument to -version");

                version = stripQuotes(args[i]);
                // one-digit major version, one- or two-digit minor version
                if (!Pattern.compile("\\d\\.\\d{1,2}").matcher(version).matches()) {
                    usage(args, "invalid version format");
                }
            } else if (s.equalsIgnoreCase("-pool")) {
                if (++i == args.length)
                    usage(args, "Missing argument to -pool");

                // A non-numeric value throws NumberFormatException, which reaches main's catch and
                // exits with -1.
                count = Integer.parseInt(stripQuotes(args[i]));
            } else if (s.equalsIgnoreCase("-ttl")) {
                if (++i == args.length)
                    usage(args, "Missing argument to -ttl");

                ttlInDays = Integer.parseInt(stripQuotes(args[i]));
                if (ttlInDays < 0)
                    usage(args, "ttl must not be negative");
                // A TTL of 0 becomes 36,500 days, so later checks such as the 180-day limit see it
                // as a long TTL.
                if (ttlInDays == 0)
                    ttlInDays = 100 * 365; // 100 years

                // convert to milliseconds required for java Date constructor
                ttl = new Date();
                // the licence is issued at the instant its ttl counts from, so 0 stays permanent
                issuedOn = new Date(ttl.getTime());
                // The int day count is widened to long, so 90 days adds 7,776,000,000 ms without
                // overflow.
                ttl.setTime(ttl.getTime() + ttlInDays * MILLI_CONV_FROM_DAYS);
            } else if (s.equalsIgnoreCase("-file")) {
                if (++i == args.length)
                    usage(args, "Missing argument to -file");

                m_certfile = new File(stripQuotes(args[i]));
            } else if (s.equalsIgnoreCase("-dump")) {
                // -dump must be the only option, so the argument array must hold exactly two
                // entries.
                if (++i == args.length || args.length != 2)
                    usage(args, "Missing argument to -dump, or too many arguments");

                m_certfile = new File(stripQuotes(args[i]));

                BufferedInputStream licenseStream = null;
                try {
                    licenseStream = new BufferedInputStream(new FileInputStream(m_certfile));
                    CertificateFactory cf = CertificateFactory.getInstance("X509");
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(licenseStream);
                    dumpLicense(cert);
                    // Further certificates are parsed while more than 10 bytes remain unread, so a
                    // file of concatenated certificates is dumped one after another.
                    while (licenseStream.available() > 10) {
                        dumpLicense((X509Certificate)cf.generateCertificate(licenseStream));
                    }
                    // The process exits directly after dumping, so no license is generated in dump
                    // mode.
                    System.exit(0);
                } catch (Exception e) {
                    System.err.println("Unable to dump license. " + e.toString());
                    System.exit(-1);
                } finally {
                    if (licenseStream != null)
                        try {licenseStream.close();} catch (Exception ignored) {}
                }
            } else if (s.equalsIgnoreCase("-v")) {
                m_verbose = true;
            } else if (s.equalsIgnoreCase("-force")) {
                force = true;
            } else {
                usage(args, "Illegal option:  " + s);
            }
        }

        if (i < args.length)
            usage(args, "Too many arguments");

        if (storename == null)
            usage(args, "Missing storename");

        if (storepass == null)
            usage(args, "Missing storepass");

        if (features.isEmpty())
            usage(args, "Missing feature");

        if (ttl == null)
            usage(args, "Missing ttl");

        // count starts at -1, so a missing -pool, and any pool of 0 or less, is rejected here.
        if (count < 1)
            usage(args, "Invalid count");

        if (hostid == null)
            usage(args, "Missing host id");

        if (version == null)
            usage(args, "Missing version");

        // A wildcard host id with more than 180 days needs -force. Because a TTL of 0 became
        // 36,500 days above, a permanent wildcard license needs -force as well.
        if (!force && ttlInDays > 180 && hostid.equals("*"))
            usage(args, "WARNING: Cannot create a non-node-locked license with ttl greater than 180.");

        // read in keystore
        URL url = new File(storename).toURI().toURL();
        InputStream stream = null;
        try {
            // The same password opens both the keystore and the key entry.
            KeyStore keystore = KeyStore.getInstance("jks");
            stream = url.openStream();
            keystore.load(stream, storepass.toCharArray());

            // The key and certificate are looked up under one fixed alias; if either is missing,
            // usage exits.
            m_privateKey = (PrivateKey)keystore.getKey("tripwire", storepass.toCharArray());
            if (m_privateKey == null) {
                usage(args, "Specified keystore has no Tripwire key");
            }

            m_publicCert = (X509Certificate)keystore.getCertificate("tripwire");
            if (m_publicCert == null) {
                usage(args, "Specified keystore has no Tripwire certificate");
            }
        } finally {
            if (stream != null)
                stream.close();
        }

        // Every description shares the same issue and expiry Date objects, so all licenses from
        // one run have identical validity windows.
        for (String feature : features) {
            m_licenseInfo.add(new LicenseInfo(feature,
                    issuedOn,
                    ttl,
                    count,
                    hostid,
                    version));
        }
    }

    private String stripQuotes(String str) {
        // When the first character is a double quote, both the first and last characters are
        // dropped, e.g. "\"a b\"" becomes "a b". An empty argument throws at charAt.
        if (str.charAt(0) == '"') {
            return str.substring(1, str.length() - 1);
        } else {
            return str;
        }
    }

    /**
     * Every call ends the process with status 1. A null args, as passed for -help, skips echoing
     * the received arguments.
     */
    private void usage(String args[], String message) {
        if (message.length() > 0)
            System.err.println(message);

        System.err.println("LicenseGenTool usage:");
        System.err.println("{");
        System.err.println("   -keystore <keystore containing root key>");
        System.err.println("   -storepass <storepass to root key>");
        System.err.println("   -feature <license feature name>");
        System.err.println("   -hostname <license hostname>");
        System.err.println("   -version <n.m[m]>");
        System.err.println("   -pool <license pool count>");
        System.err.println("   -ttl <expiration in number of days, 0 for permanent>");
        System.err.println("   [-file <resulting_cert_file>]");
        System.err.println("   [-v]");
        System.err.println("} | {");
        System.err.println("   -dump <license_cert_file> ]");
        System.err.println("}");
        System.err.println();

        if (args != null) {
            System.err.println("Argments as received:");

            for (int i = 0; i < args.length; i++) {
                // never echo the keystore password
                boolean secret = i > 0 && args[i - 1].equalsIgnoreCase("-storepass");
                System.err.println("  " + (secret ? "********" : args[i]));
            }
        }

        System.exit(1);
    }

    /**
     * Prints the subject, issuer, validity dates and decoded license extension to standard output.
     * Decoding and validity problems are printed rather than thrown.
     */
    public static void dumpLicense(X509Certificate license) {
        System.out.println("License: " + license.getSubjectDN().toString());
        System.out.println("IssuedBy: " + license.getIssuerDN().toString());
        System.out.println("IssueDate: " + license.getNotBefore().toString());
        System.out.println("EndDate: " + license.getNotAfter().toString());

        Set set = license.getCriticalExtensionOIDs();
        // Only critical extensions are searched, so the same OID marked non-critical is reported
        // as absent.
        if (set != null && !set.isEmpty() && set.contains("2.5.29.167.216.195")) {
            try {
                LicenseX509Extension lfe = new LicenseX509Extension(license.getExtensionValue("2.5.29.167.216.195"));
                System.out.println(lfe.toString());
            } catch (Exception e) {
                System.out.println("Error: Not valid Tripwire License. " + e.toString());
            }
        } else {
            System.out.println("DOES NOT CONTAIN TRIPWIRE LICENSE EXTENSION.");
        }

        try {
            // The check is against the current time, so the two messages distinguish a license
            // that has ended from one whose start lies in the future.
            license.checkValidity();
        } catch (CertificateExpiredException e) {
            System.out.println("LICENSE HAS EXPIRED.");
        } catch (CertificateNotYetValidException e) {
            System.out.println("LICENSE NOT YET VALID.");
        }
    }

    public static void main(String[] args) {
        PrintStream stream = System.out;
        try {
            long startTime = System.currentTimeMillis();

            LicenseGenTool lg = new LicenseGenTool();
            lg.parseArgs(args);
            if (lg.m_certfile != null) {
                // The output file is only opened after parseArgs has returned, so a usage exit
                // never creates or truncates it.
                stream = new PrintStream(new FileOutputStream(lg.m_certfile));
            }

            SecureRandom random = CypherUtil.getSecureRandom();
            for (LicenseInfo info : lg.m_licenseInfo) {
                X509Certificate license = lg.createLicenseCertificate(lg.m_publicCert, lg.m_privateKey, info, random);
                // A certificate whose window excludes the current time throws here and ends the
                // run with -1; certificates already exported to the stream stay written.
                license.checkValidity();

                if (lg.m_verbose)
                    dumpLicense(license);

                lg.exportCert(license, stream);
            }
            // Integer division truncates, so a run of 1.9 seconds reports 1.
            long elapsed = (System.currentTimeMillis() - startTime) / 1000;

            if (lg.m_verbose)
                System.err.println("Completed in " + elapsed + " seconds.");

        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
            System.exit(-1);
        } finally {
            // Only a file stream is closed; standard output is left open.
            if (stream != System.out)
                stream.close();
        }

        // The process exits explicitly with status 0 after a successful run.
        System.exit(0);
    }
}
