/*
 * Covers how ConfFileUtil resolves paths. ${name} expands from system properties, ${/} expands to
 * File.separator, and an unknown name is left as written. The install home comes from the tw.home
 * property when it is set, and otherwise from the folder above the lib folder of the jar holding
 * the class. The rule restores tw.home after each test.
 */
package com.soltatra.space.tools.config.util;

import static org.junit.Assert.assertEquals;

import com.soltatra.test.RestoreSystemProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfFileUtilTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public final RestoreSystemProperty twHome = new RestoreSystemProperty("tw.home");

    @Test
    public void getFileExpandsSystemPropertiesAndSeparator()
    {
        System.setProperty("tw.test.dir", "/opt/te");
        assertEquals(new File("/opt/te" + File.separator + "data/x"),
            ConfFileUtil.getFile("${tw.test.dir}${/}data/x"));
        // An unknown name stays as the literal ${...} text rather than expanding to nothing.
        assertEquals("${tw.unknown.name}/a", ConfPropsUtil.expand("${tw.unknown.name}/a"));
    }

    @Test
    public void getTWHomeTakesPropertyFirst()
    {
        System.setProperty("tw.home", "/some/home");
        assertEquals(new File("/some/home"), ConfFileUtil.getTWHome());
    }

    @Test
    public void getTWHomeElseFolderAboveLibOfTheJar() throws Exception
    {
        // Lays out home/lib/tools.jar holding just ConfFileUtil's class file, copied from the
        // class-path directory this test class loads from.
        File home = tmp.newFolder("home");
        File jar = new File(new File(home, "lib"), "tools.jar");
        jar.getParentFile().mkdirs();
        String name = ConfFileUtil.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
             FileInputStream in = new FileInputStream(
                 new File(ConfFileUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()
                     .getPath(), name)))
        {
            out.putNextEntry(new JarEntry(name));
            in.transferTo(out);
        }
        // With tw.home unset, getTWHome has to fall back to the location of the jar.
        System.clearProperty("tw.home");
        // A null parent keeps the loader from delegating to the application class path, so
        // ConfFileUtil is defined again from tools.jar and its code source is that jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null))
        {
            // The class from this loader is distinct from the one compiled against, so the static
            // method is reached through reflection; File comes from the platform, so the cast
            // still works.
            Object found = loader.loadClass(ConfFileUtil.class.getName()).getMethod("getTWHome").invoke(null);
            // Both sides are made canonical so that equivalent but differently spelled paths
            // compare equal.
            assertEquals(home.getCanonicalFile(), ((File) found).getCanonicalFile());
        }
    }
}
