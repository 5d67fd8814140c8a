/*
 * A command-line tool that loads a keystore and prints the certificate stored at alias "twjca" as
 * PEM, reformatted as Java string-literal concatenation like the constant below. It then parses
 * that embedded constant with the BouncyCastle "BC" provider and prints its issuer. The two
 * byte/string helpers map each byte to one char and back, which connects PEM bytes to Java
 * strings.
 */
package com.soltatra.cypher.misc.cert;

import com.soltatra.cypher.misc.util.PEMWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateDumper
{
	/**
	 * PEM text with CRLF line endings, parsed in main through CertificateFactory.
	 */
	private static final String EMBEDDED_SIGNING_CERT = 
			  "-----BEGIN CERTIFICATE-----\r\n"
			+ "MIIDsDCCA26gAwIBAgICAtMwCwYHKoZIzjgEAwUAMIGQMQswCQYDVQQGEwJVUzEL\r\n"
			+ "MAkGA1UECBMCQ0ExEjAQBgNVBAcTCVBhbG8gQWx0bzEdMBsGA1UEChMUU3VuIE1p\r\n"
			+ "Y3Jvc3lzdGVtcyBJbmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWdu\r\n"
			+ "aW5nMRwwGgYDVQQDExNKQ0UgQ29kZSBTaWduaW5nIENBMB4XDTA5MDQyODIyNDAx\r\n"
			+ "MFoXDTE0MDUwMjIyNDAxMFowWzEdMBsGA1UEChMUU3VuIE1pY3Jvc3lzdGVtcyBJ\r\n"
			+ "bmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWduaW5nMRUwEwYDVQQD\r\n"
			+ "EwxUcmlwd2lyZSBJbmMwggG3MIIBLAYHKoZIzjgEATCCAR8CgYEA/X9TgR11EilS\r\n"
			+ "30qcLuzk5/YRt1I870QAwx4/gLZRJmlFXUAiUftZPY1Y+r/F9bow9subVWzXgTuA\r\n"
			+ "HTRv8mZgt2uZUKWkn5/oBHsQIsJPu6nX/rfGG/g7V+fGqKYVDwT7g/bTxR7DAjVU\r\n"
			+ "E1oWkTL2dfOuK2HXKu/yIgMZndFIAccCFQCXYFCPFSMLzLKSuYKi64QL8Fgc9QKB\r\n"
			+ "gQD34aCF1ps93su8q1w2uFe5eZSvu/o66oL5V0wLPQeCZ1FZV4661FlP5nEHEIGA\r\n"
			+ "tEkWcSPoTCgWE7fPCTKMyKbhPBZ6i1R8jSjgo64eK7OmdZFuo38L+iE1YvH7YnoB\r\n" 
			+ "JDvMpPG+qFGQiaiD3+Fa5Z8GkotmXoB7VSVkAUw7/s9JKgOBhAACgYAU0ffyZojv\r\n"
 	                + "w+Xntr5CUdWFYBwiDeubW/R5BLXD6ib76ZDGAcCWVSZ8EcT9zLG8xTjcNhb0pvL5\r\n"
 	                + "Tj/pg9UWJhsrjOb8GhZPf9JMuzaX/Tc6oOKVu01f5lUrxYvWJezPLkJiOzqizwyW\r\n"
	                + "tWcfOcX7Lu+gsicb0hkU+f9G4VA7kZ4E2aOBijCBhzARBglghkgBhvhCAQEEBAMC\r\n"
	                + "BBAwDgYDVR0PAQH/BAQDAgXgMB0GA1UdDgQWBBSp9pOWEuUng5hGCpNn4OU+k+d8\r\n"
	                + "zzAfBgNVHSMEGDAWgBRl4vSGydNO8JFOWKJq9dh4WprBpjAiBgNVHREEGzAZgRdw\r\n"
	                + "d29vZHdvcnRoQHRyaXB3aXJlLmNvbTALBgcqhkjOOAQDBQADLwAwLAIUbmzuW5BE\r\n"
	                + "ildnSuK+7W6/Ys4O740CFH62ab6MnHRdSGqoujT3uS0hCSUY\r\n"
	                + "-----END CERTIFICATE-----\r\n";

	
	/**
	 * The main method.
	 * @param args
	 * @throws Exception
	 */
	public static void main( String[] args) throws Exception
	{
		Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance()); //$NON-NLS-1$;
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		// The keystore password is args[0]; running with no arguments throws
		// ArrayIndexOutOfBoundsException.
		char[] pw = args[0].toCharArray();
		// The relative path is resolved against the working directory, and the stream is closed in
		// finally even if loading fails.
		InputStream ksIn = new FileInputStream("metaconf/keys/twjca.ks"); //$NON-NLS-1$
		try {
			keystore.load(ksIn, pw);
		} finally {
			ksIn.close();
		}
		X509Certificate xcert = (X509Certificate) keystore.getCertificate("twjca"); //$NON-NLS-1$
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		PEMWriter pemWrt = new PEMWriter(new OutputStreamWriter(bOut));
		pemWrt.writeObject(xcert);
		// The writer must be closed before bOut is read, so that the buffered PEM is flushed.
		pemWrt.close();
		bOut.close();
		String certStr = CertificateDumper.utilsToString(bOut.toByteArray());
		certStr = "\"" + certStr.replaceAll("\r\n", "\\\\r\\\\n\" + \n\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$   
		certStr += "\";";                                                   //$NON-NLS-1$
		System.out.println(certStr);
		// One byte per char is enough here because PEM text is ASCII.
		InputStream in = new ByteArrayInputStream(CertificateDumper.utilsToByteArray(EMBEDDED_SIGNING_CERT));
		CertificateFactory fact = CertificateFactory.getInstance("X.509","BC"); //$NON-NLS-1$  //$NON-NLS-2$
		X509Certificate x509Cert = (X509Certificate) fact.generateCertificate(in);
		System.out.println("issuer: " + x509Cert.getIssuerX500Principal()); //$NON-NLS-1$
	}
	
    /**
     * string of the given length taken from the passed in byte array.
     * @param bytes
     * @param length
     * @return
     */
    public static String utilsToString( byte[] bytes, int length)
    {
        // Takes length chars from the start of bytes; a length greater than bytes.length throws
        // ArrayIndexOutOfBoundsException.
        char[] chars = new char[length];
        for (int i = 0; i != chars.length; i++)
        {
            // Masking with 0xff stops sign extension, so byte -1 becomes char 255 and not char
            // 65535.
            chars[i] = (char)(bytes[i] & 0xff);
        }
        return new String(chars);
    }

    /**
     * string taken from the passed in byte array.
     * @param bytes
     * @return
     */
    public static String utilsToString( byte[] bytes)
    {
        return utilsToString(bytes, bytes.length);
    }

    /**
     * byte[] taken from passed in string.
     * @param string
     * @return
     */
    public static byte[] utilsToByteArray( String string)
    {
        byte[] bytes = new byte[string.length()];
        char[] chars = string.toCharArray();
        for (int i = 0; i != chars.length; i++)
        {
            bytes[i] = (byte)chars[i];
        }
        return bytes;
    }

	
}
