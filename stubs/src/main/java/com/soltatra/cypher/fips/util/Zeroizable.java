// Stand-in for the maker's own BouncyCastle build with a FIPS JCE provider
// (com.soltatra.cypher.fips), which no registry serves. Only the members callers use.
package com.soltatra.cypher.fips.util;

/**
 * Something holding secret material that can be wiped.
 */
public interface Zeroizable {

    void zeroize();
}
