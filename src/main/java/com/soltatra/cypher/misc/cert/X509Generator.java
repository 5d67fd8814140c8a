/*
 * Declares the operations of an X.509 certificate generator: setting the serial number, validity
 * dates and subject, adding extensions, copying an extension from another certificate, and
 * producing certificates. Extensions are identified either by a dotted-string oid or by a
 * DERObjectIdentifier, with the value given as an ASN.1 encodable or as raw bytes. generate takes
 * no arguments and returns an array, so any signing key must reach an implementation by other
 * means.
 */
package com.soltatra.cypher.misc.cert;

import com.soltatra.cypher.fips.asn1.DEREncodable;
import com.soltatra.cypher.fips.asn1.DERObjectIdentifier;
import com.soltatra.cypher.fips.asn1.x509.X509Name;

import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public interface X509Generator {
	/**
	 * The serial number goes into the generated certificate as given.
	 */
	public void setSerialNumber(BigInteger serialNumber);

	/**
	 * Together with setNotAfter, this sets the validity window of the generated certificate.
	 */
	public void setNotBefore(Date date);

	public void setNotAfter(Date date);

	/**
	 * There are two ways to set the subject: an X500Principal, or the library's X509Name.
	 */
	public void setSubjectDN(X500Principal principal);

	public void setSubjectDN(X509Name x509Name);

	/**
	 * The oid is in dotted-string form; the other overloads take a DERObjectIdentifier or a byte[]
	 * value instead.
	 */
	public void addExtension(
			String       oid,
			boolean      critical,
			DEREncodable value);

	/**
	 * add a given extension field for the standard extensions tag (tag 3)
	 */
	public void addExtension(
			DERObjectIdentifier oid,
			boolean             critical,
			DEREncodable        value);

	/**
	 * add a given extension field for the standard extensions tag (tag 3),
	 * copying the extension value from another certificate.
	 * @throws CertificateParsingException if the extension cannot be extracted.
	 */
	public void copyAndAddExtension(
			String          oid,
			boolean         critical,
			X509Certificate cert) throws CertificateParsingException;

	/**
	 * add a given extension field for the standard extensions tag (tag 3),
	 * copying the extension value from another certificate.
	 * @throws CertificateParsingException if the extension cannot be extracted.
	 */
	public void copyAndAddExtension(
			DERObjectIdentifier  oid,
			boolean              critical,
			X509Certificate      cert) throws CertificateParsingException;

	/**
	 * add an extension to this certificate
	 *
	 * @param oid its object identifier
	 * @param critical if true it marks the extension critical.
	 * @param value byte[] containing the value of this extension
	 */
	public void addExtension(
			String       oid,
			boolean      critical,
			byte[]       value);

	/**
	 * add an extension using an object identifier and a byte[] as the value.
	 */
	public void addExtension(
			DERObjectIdentifier  oid,
			boolean          	 critical,
			byte[]               value);

	/**
	 * generate an X509 certificate, based on the current issuer and subject
	 */
	public X509Certificate[] generate();
}
