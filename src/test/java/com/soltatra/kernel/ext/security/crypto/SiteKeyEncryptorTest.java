/*
 * Runs SiteKeyEncryptor encode and decode in a separate JVM, started through TetoolJobsTest.tetool
 * on a home set up in FIPS mode. The first run has no security policy and the second has one that
 * grants the two site key permissions. RoundTrip's main is the program that child JVM runs, and
 * the outer test checks only its exit status and output. Setup must come first, because RoundTrip
 * finds site.data through the tw.home property and expects the file not to exist yet.
 */
package com.soltatra.kernel.ext.security.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.tools.tetool.config.TetoolJobsTest;
import com.soltatra.tools.tetool.config.TetoolJobsTest.Result;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SiteKeyEncryptorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The caller, on a home in FIPS mode: the legacy path first, then the FIPS path. */
    public static class RoundTrip
    {
        public static void main(String[] args) throws Exception
        {
            byte[] plain = "site secret".getBytes("UTF-8");
            File siteData = new File(System.getProperty("tw.home"), "data/security/site.data");

            // With the legacy flag set, the first encode creates data/security/site.data, which
            // the asserts on either side check.
            System.setProperty("tw.te.crypto.legacy_sitekey_enabled", "true");
            assertFalse(siteData.exists());
            byte[] legacy = SiteKeyEncryptor.encode(plain);
            assertTrue(siteData.isFile());
            assertArrayEquals(plain, SiteKeyEncryptor.decode(legacy));

            // Clearing the flag sends encode down the FIPS path. Its output must be readable by
            // the crypto module directly and also by SiteKeyEncryptor.decode, so decode has to
            // accept both the legacy and the FIPS form.
            System.clearProperty("tw.te.crypto.legacy_sitekey_enabled");
            byte[] fips = SiteKeyEncryptor.encode(plain);
            assertArrayEquals(plain, CypherModuleAdapter.getCryptoModule().decrypt(fips));
            assertArrayEquals(plain, SiteKeyEncryptor.decode(fips));
            // The outer test requires this line at the very end of the child's output.
            System.out.println("site key: OK");
        }
    }

    @Test
    public void encodeDecodeOnLegacyAndFipsPaths() throws Exception
    {
        File home = tmp.newFolder("home");
        assertEquals(0, TetoolJobsTest.tetool(home, "setup", "--passphrase", "Secret-1", "--fips").status);

        // without a grant of the site key permissions the call is refused
        Result r = TetoolJobsTest.tetool(home, "run", RoundTrip.class.getName());
        // The refusal shows up as exit status 1, with the denied SecurityPermission named in the
        // output.
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.contains("access denied (\"java.security.SecurityPermission\" \"tripwire.sitekey.encode\")"));

        File policy = tmp.newFile("sitekey.policy");
        Files.write(policy.toPath(), Arrays.asList("grant {",
            "    permission java.security.SecurityPermission \"tripwire.sitekey.encode\";",
            "    permission java.security.SecurityPermission \"tripwire.sitekey.decode\";",
            "};"), StandardCharsets.UTF_8);
        // The security manager is switched on with the policy file written above. Both permissions
        // are needed because RoundTrip calls both encode and decode.
        r = TetoolJobsTest.tetoolWith(home, Arrays.asList("-Djava.security.manager=allow", "-Djava.security.policy=" + policy),
            "run", RoundTrip.class.getName());
        assertEquals(r.out, 0, r.status);
        assertTrue(r.out, r.out.endsWith("site key: OK\n"));
    }
}
