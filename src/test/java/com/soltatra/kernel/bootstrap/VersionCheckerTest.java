/*
 * Checks that VersionChecker.main prints the Build-Version manifest attribute of tw-launcher.jar
 * when that jar is one entry among others on java.class.path. The test writes a jar that holds
 * only a manifest, then swaps the class path property and System.out. It restores both in a
 * finally block, so later tests in the same JVM see the original values.
 */
package com.soltatra.kernel.bootstrap;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionCheckerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showversionPrintsBuildVersionOfLauncherJar() throws Exception
    {
        File lib = tmp.newFolder("lib");
        File jar = new File(lib, "tw-launcher.jar");
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Build-Version", "7.5.1");
        // The jar has no entries besides the manifest, and closing the stream writes it to disk.
        new JarOutputStream(new FileOutputStream(jar), mf).close();

        String cp = System.getProperty("java.class.path");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The launcher jar sits between two other entries, so the test does not depend on it being
        // first or last.
        System.setProperty("java.class.path", "a.jar" + File.pathSeparator + jar.getPath()
            + File.pathSeparator + "b.jar");
        System.setOut(new PrintStream(buf, true));
        try
        {
            VersionChecker.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
            System.setProperty("java.class.path", cp);
        }
        // trim drops any trailing line separator, so only the version text itself is compared.
        assertEquals("7.5.1", buf.toString().trim());
    }
}
