// Stand-in for the maker's BouncyCastle build (com.soltatra.cypher.fips), which no registry serves:
// only the members the callers use, handing the work on to BouncyCastle 1.49.
package com.soltatra.cypher.fips.asn1.x509;

/**
 * Splits a distinguished name such as "CN=host, O=Org" into its components ("CN=host", "O=Org"),
 * minding quotes and escapes.
 */
public class X509NameTokenizer extends org.bouncycastle.asn1.x509.X509NameTokenizer {
    public X509NameTokenizer(String oid) {
        super(oid);
    }

    /**
     * @return the next component, without the blanks around it
     */
    public String nextToken() {
        String token = super.nextToken();
        return token == null ? null : token.trim();
    }
}
