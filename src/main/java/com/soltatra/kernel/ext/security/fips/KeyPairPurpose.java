/*
 * Classifies a key pair as a CA, client, server or unknown key.
 */
package com.soltatra.kernel.ext.security.fips;

enum KeyPairPurpose {
    UNKNOWN, CLIENT, SERVER, CA
}
