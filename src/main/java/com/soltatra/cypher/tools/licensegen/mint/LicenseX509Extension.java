package com.soltatra.cypher.tools.licensegen.mint;

import com.soltatra.cypher.fips.asn1.ASN1EncodableVector;
import com.soltatra.cypher.fips.asn1.ASN1InputStream;
import com.soltatra.cypher.fips.asn1.DERInteger;
import com.soltatra.cypher.fips.asn1.DEROctetString;
import com.soltatra.cypher.fips.asn1.DEROutputStream;
import com.soltatra.cypher.fips.asn1.DERPrintableString;
import com.soltatra.cypher.fips.asn1.DERSequence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * Encodes the license fields as a DER SEQUENCE in this order: feature, hostid, count, version,
 * and, from CONSOLE_ID_INTRODUCED on, console id. It also decodes them back.
 */
public class LicenseX509Extension {

    public static final String OID = "2.5.29.167.216.195";
    private final LicenseVersion m_version;
    public static final String IDENT = "x509.info.extensions.LicenseFeature";
    public static final String NAME = "LicenseFeature";

    private final byte[] extensionValue;
    private final String m_feature;
    private final String m_hostid;
    private final int m_count;
    private final String m_consoleId;

    /**
     * Only to be called from LicenseGenTool
     *
     * @param feature Feature
     * @param hostid   host identity
     * @param count    pool count
     * @throws IOException if thrown by DERInteger() or DEROutputStream()
     */
    public LicenseX509Extension(String feature, String hostid, int count, String version, String consoleId) throws IOException {
        m_feature = feature;
        m_hostid = hostid;
        m_count = count;
        // An unknown version string throws IllegalArgumentException before anything is encoded.
        m_version = LicenseVersion.createFrom(version);
        m_consoleId = consoleId;

        // Build a new extension ASN1 sequence
        // Sequence = feature, hostid, pool count, version and, if the version supports it, console id

        ASN1EncodableVector dvec = new ASN1EncodableVector();
        dvec.add(new DERPrintableString(m_feature));    // feature name
        dvec.add(new DERPrintableString(m_hostid));     // hostid
        dvec.add(new DERInteger(m_count));              // pool count
        // The version is written for every version, including 1.0. Only a sequence with no fourth
        // element decodes as 1.0.
        dvec.add(new DERPrintableString(m_version.version()));
        if (m_version.supportsConsoleId()) {
            // For versions before CONSOLE_ID_INTRODUCED the console id is dropped and never
            // encoded.
            dvec.add(new DERPrintableString(m_consoleId));
        }
        DERSequence dseq = new DERSequence(dvec);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // write (encode) the DERSequence ASN1 object to the ByteArrayOutputStream
        DEROutputStream dos = new DEROutputStream(baos);
        dos.writeObject(dseq);
        // save the byte array
        extensionValue = baos.toByteArray();
    }

    /**
     * Constructs an X509Extension object from a byte array.
     *
     * @param data   - the byte array
     */
    public LicenseX509Extension(byte[] data) throws IOException {

        // Get the Extension ASN1 sequence
        DEROctetString octetString = (DEROctetString) new ASN1InputStream(new ByteArrayInputStream(data)).readObject();
        // After unwrapping, this holds the same bare SEQUENCE bytes that the encoding constructor
        // stores.
        extensionValue = octetString.getOctets().clone();
        DERSequence extension = (DERSequence) new ASN1InputStream(new ByteArrayInputStream(extensionValue)).readObject();

        DERPrintableString featureDerStr = (DERPrintableString)extension.getObjectAt(0);
        DERPrintableString hostidDerStr = (DERPrintableString)extension.getObjectAt(1);
        // Fields are read at fixed positions. An element of the wrong type throws
        // ClassCastException.
        DERInteger countDerInt = (DERInteger)extension.getObjectAt(2);

        m_feature = featureDerStr.getString();
        m_hostid = hostidDerStr.getString();
        // intValue keeps only the low 32 bits of a larger encoded integer.
        m_count = countDerInt.getValue().intValue();

        // read the optional version and console id fields
        m_version = getVersion(extension);
        // Index 4 is read only for versions that write it. Otherwise the console id stays null.
        m_consoleId = m_version.supportsConsoleId() ? getStringAt(extension, 4) : null;
    }

    /**
     * prints the string representation of the feature extension
     */
    public String toString() {
        String s = super.toString() + NAME + ":[ ";

        s += "feature:" + m_feature + ", ";
        s += "hostid:" + m_hostid + ", ";
        s += "count:" + m_count + ", ";
        s += "version:" + m_version + ", ";
        s += "consoleId:" + m_consoleId + " ]\n";

        return s;
    }

    public String getName() {
        return NAME;
    }

    public String getFeatureName() {
        return m_feature;
    }

    public String getHostName() {
        return m_hostid;
    }

    public int getPoolCount() {
        return m_count;
    }

    public LicenseVersion getVersion() {
        return m_version;
    }

    public String getConsoleId() {
        return m_consoleId;
    }

    public static LicenseX509Extension extractLicenseExtension(X509Certificate license) {
        Set set = license.getCriticalExtensionOIDs();

        // Only critical extensions are consulted, so the OID carried as a non-critical extension
        // also yields null.
        if (set == null || set.isEmpty() || ! set.contains(OID)) {
            return null;
        }

        try {
            return new LicenseX509Extension(license.getExtensionValue(OID));
        } catch (Throwable ignored) { }
        return null;
    }

    public Object getExtensionId() {
        return OID;
    }

    /**
     * Gets the byte[] as contained in the DERSequence
     */
    public byte[] getExtensionValue() {
        return extensionValue;
    }

    private String getStringAt(DERSequence sequence, int index) {
        return ((DERPrintableString)sequence.getObjectAt(index)).getString();
    }

    private LicenseVersion getVersion(DERSequence sequence) {
        String version;

        try {
            version = getStringAt(sequence, 3);
        } catch (Exception e) {
            // The getObjectAt method throws an exception if there is no item at the index.
            // So in this case we default to previous version.
            version = LicenseVersion.BEFORE_VERSION_FIELD_INTRODUCED.version();
        }

        return LicenseVersion.createFrom(version);
    }
}
