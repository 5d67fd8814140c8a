/*
 * Checks which passphrases PassphraseTool accepts, and that the channel.cfg written by the tetool
 * setup job is read back by ChannelConfiguration. The second test runs setup in a temporary home,
 * then starts ReadChannelCfg through tetool run in a separate JVM and compares the name and
 * passphrase it prints.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.tools.tetool.config.TetoolJobsTest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PassphraseRulesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void passphraseFormatRules()
    {
        PassphraseTool tool = new PassphraseTool();
        // Six characters pass and five fail, so six is the shortest length the test accepts.
        assertTrue(tool.isPassphraseValid("abc123"));
        assertFalse(tool.isPassphraseValid("abc12"));
        // A zeroed array of 64 chars with every NUL replaced by 'x' gives 64 x's, the longest
        // length that passes; the next check with 65 must fail.
        assertTrue(tool.isPassphraseValid(new String(new char[64]).replace('\0', 'x')));
        assertFalse(tool.isPassphraseValid(new String(new char[65]).replace('\0', 'x')));
        assertTrue(tool.isPassphraseValid("pass word!#%"));
        // Each refused character sits between valid letters, so it alone decides the result, and
        // the input doubles as the failure message.
        for (String bad : new String[] { "abc<def", "abc>def", "abc'def", "abc\"def", "abc\\def", "abc\u00e9def" })
            assertFalse(bad, tool.isPassphraseValid(bad));
    }

    /** Prints the channel name and passphrase of the channel.cfg it is given, as ChannelConfiguration reads them. */
    public static class ReadChannelCfg
    {
        public static void main(String[] args) throws Exception
        {
            ChannelConfiguration.doLoad(args[0]);
            // getValue gets a null default, so a key missing from the file prints as the text
            // null.
            System.out.println(ChannelConfiguration.getValue("tw.channel.name", null) + " "
                + ChannelConfiguration.getValue("tw.channel.passphrase", null));
        }
    }

    @Test
    public void channelCfgWrittenBySetupIsReadByChannelConfiguration() throws Exception
    {
        File home = tmp.newFolder("home");
        assertEquals(0, TetoolJobsTest.tetool(home, "setup", "--passphrase", "Secret-1").status);

        // in its own JVM: ChannelConfiguration loads one file per JVM
        TetoolJobsTest.Result r = TetoolJobsTest.tetool(home, "run", ReadChannelCfg.class.getName(),
            new File(home, "data/security/channel.cfg").getPath());
        assertEquals(r.out, "spacechannel Secret-1", r.out.trim());
    }
}
