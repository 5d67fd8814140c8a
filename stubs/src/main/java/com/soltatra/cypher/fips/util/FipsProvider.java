// Stand-in for the maker's own BouncyCastle build with a FIPS JCE provider
// (com.soltatra.cypher.fips), which no registry serves. Only the members callers use.
package com.soltatra.cypher.fips.util;

import java.security.Provider;

/**
 * A JCA provider that takes seed material from its caller before it is used.
 */
public abstract class FipsProvider extends Provider {

    private static final long serialVersionUID = 1L;

    protected FipsProvider(String name, double version, String info) {
        super(name, version, info);
    }

    /**
     * Adds seed bytes to the provider's random generators.
     */
    public abstract void addEntropy(byte[] entropy);
}
