/*
 * Holds a license's feature name, host id, pool count and version, and converts them to and from
 * the DER bytes of a certificate extension. The four-value constructor encodes the values at once
 * through encodeThis, while the Object constructor parses the raw value returned by a
 * certificate's getExtensionValue. In both cases extensionValue ends up as the bare DER SEQUENCE.
 * extractLicenseExtension is the entry point for certificates: it checks that OID is among the
 * critical extensions and builds the object from the extension bytes, returning null on any
 * failure.
 */
package com.soltatra.cypher.tools.licensegen.space;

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
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * License feature data carried as a critical X509 certificate extension
 */

public class LicenseX509Extension {
	/**
	 * Key looked up among the certificate's critical extensions by extractLicenseExtension and
	 * returned by getExtensionId.
	 */
	public static final String OID = "2.5.29.167.216.195";
	public static final String DEFAULT_VERSION = "3.0";
	public static final String IDENT = "x509.info.extensions.LicenseFeature";
	public static final String NAME = "LicenseFeature";

	/**
	 * DER SEQUENCE of feature, hostid, count and version, stored without the OCTET STRING wrapper
	 * in both constructors.
	 */
	private byte[] extensionValue;

	private String m_feature;
	private String m_hostid;
	private int m_count;
	private String m_version;

	public LicenseX509Extension(String feature, String hostid, int count, String version) throws IOException {
		m_feature = feature;
		m_hostid = hostid;
		m_count = count;
		m_version = version;

		// Encoding here fills extensionValue, so getExtensionValue is usable right after
		// construction.
		encodeThis();
	}

	/**
	 * Expects the bytes from X509Certificate.getExtensionValue; a non-byte[] argument throws
	 * IOException, and a different ASN.1 layout fails in the casts below.
	 */
	public LicenseX509Extension(Object obj) throws IOException {
		if (!(obj instanceof byte[])) {
			throw new IOException("Invalid argument type");
		}

		byte[] data = (byte[]) obj;
		ASN1InputStream s = new ASN1InputStream(new ByteArrayInputStream(data));
		// X509Certificate.getExtensionValue returns the value wrapped in a DER OCTET STRING, so
		// the wrapper is removed before the sequence is read.
		DEROctetString d = (DEROctetString) s.readObject();
		byte[] d_bytes = d.getOctets();

		int i = d_bytes.length;

		extensionValue = new byte[i];
		// Keeps a copy of the unwrapped sequence so extensionValue matches what encodeThis
		// produces.
		System.arraycopy(d_bytes, 0, getExtensionValue(), 0, i);

		s = new ASN1InputStream(new ByteArrayInputStream(d_bytes));
		DERSequence extension = (DERSequence) s.readObject();

		// Elements are read by position in the order encodeThis writes them: 0 feature, 1 hostid,
		// 2 count, 3 version.
		DERPrintableString featureDerStr = (DERPrintableString) extension.getObjectAt(0);
		DERPrintableString hostidDerStr = (DERPrintableString) extension.getObjectAt(1);
		DERInteger countDerInt = (DERInteger) extension.getObjectAt(2);

		m_feature = featureDerStr.getString();
		m_hostid = hostidDerStr.getString();
		m_count = countDerInt.getValue().intValue();

		//Support old data that doesn't have version
		try {
			// If reading or casting a fourth element fails, as with three-element data, the
			// version falls back to DEFAULT_VERSION.
			m_version = ((DERPrintableString) extension.getObjectAt(3)).getString();
		} catch (Exception e) {			
			m_version = LicenseX509Extension.DEFAULT_VERSION;
		}
	}

	/**
	 * produces a informational string that represents the contents of the
	 * object components
	 * 
	 * @return is a non-null string providing details
	 */
	public String toString() {
		String s = super.toString() + NAME + ":" + "[ ";
		s += "feature:" + m_feature + ", ";
		s += "hostid:" + m_hostid + ", ";
		s += "count:" + m_count + ", ";
		s += "version:" + m_version + " ]\n";

		return s;
	}

	public void decode(InputStream inputstream) throws IOException {
		// Parsing happens only in the Object constructor, so this always throws.
		throw new IOException("Method not to be called directly.");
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

	public String getVersion() {
		// Null or empty versions are reported as DEFAULT_VERSION, e.g. "" gives "3.0".
		if (m_version == null || m_version.length() == 0) {
			return LicenseX509Extension.DEFAULT_VERSION;
		}
		
		return m_version;
	}

	/**
	 * If suitable, extracts {@link LicenseX509Extension} object out from the
	 * X509v3 certificate supplied as input
	 * 
	 * @param license
	 *            license (X509v3) certificate from which
	 *            {@link LicenseX509Extension} needs to be extracted
	 * @return extracted {@link LicenseX509Extension} object from X509v3
	 *         certificate. null, if no critical {@link LicenseX509Extension#OID}
	 *         extension exists in the provided certificate or it cannot be
	 *         parsed.
	 */
	public static LicenseX509Extension extractLicenseExtension(X509Certificate license) {
		Set set = license.getCriticalExtensionOIDs();

		// getCriticalExtensionOIDs returns null when the certificate has no extensions.
		if (set == null || set.isEmpty()) {
			return null;
		}
		if (!set.contains(OID)) {
			return null;
		}

		try {
			byte[] extbytes = license.getExtensionValue(OID);
			return new LicenseX509Extension(extbytes);
		} catch (Throwable t) {
			return null;
		}
	}

	private void encodeThis() throws IOException {
		ASN1EncodableVector dvec = new ASN1EncodableVector();
		dvec.add(new DERPrintableString(m_feature));
		dvec.add(new DERPrintableString(m_hostid));
		dvec.add(new DERInteger(m_count));
		dvec.add(new DERPrintableString(m_version));
		DERSequence dseq = new DERSequence(dvec);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DEROutputStream dos = new DEROutputStream(baos);

		dos.writeObject(dseq);

		// The sequence is stored unwrapped; the caller adding it to a certificate supplies any
		// OCTET STRING wrapper.
		extensionValue = baos.toByteArray();
	}

	public Object getExtensionId() {
		return OID;
	}

	public byte[] getExtensionValue() {
		return extensionValue;
	}
}
