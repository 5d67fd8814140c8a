// Stand-in for the maker's own BouncyCastle build with a FIPS JCE provider
// (com.soltatra.cypher.fips), which no registry serves. Only the members callers use;
// the work is handed on to BouncyCastle.
package com.soltatra.cypher.fips.util.encoders;

public class Base64 {

    /**
     * The Base64 encoding of data, as ASCII bytes.
     */
    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.encode(data);
    }
}
