/*
 * Builds a support archive from a temporary install and checks which entries the zip holds. The
 * temporary root holds a "home" install, which tw.home names, and a sibling "Server" folder. After
 * the archive is closed, its entry names are split into sysinfo/ command output and everything
 * else, which must match exactly. The expected set shows what is taken: agent.log but not its .zip
 * or x.xml, security.properties but not trust.ks. Directory entries appear only for data/config,
 * data/log and Server/data/config, all named relative to the install.
 */
package com.soltatra.space.tools.config.util;

import static org.junit.Assert.assertEquals;

import com.soltatra.test.RestoreSystemProperty;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TeSupportDataArchiveTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public final RestoreSystemProperty twHome = new RestoreSystemProperty("tw.home");

    /**
     * The file's own relative path is written as its content, so every file is non-empty.
     */
    private void touch(String path) throws IOException
    {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file))
        {
            out.write(path);
        }
    }

    @Test
    public void entryNamesAreRelativeToTheInstall() throws Exception
    {
        touch("home/data/config/agent.properties");
        touch("home/data/log/agent.log");
        touch("home/data/log/agent.log.zip");
        touch("home/data/log/x.xml");
        touch("home/data/security/security.properties");
        touch("home/data/security/trust.ks");
        touch("home/bin/agent.conf");
        touch("Server/data/config/server.properties");
        System.setProperty("tw.home", new File(tmp.getRoot(), "home").getAbsolutePath());

        // The archive is read only after close, once build has run with a null first argument and
        // a fresh output folder.
        TeSupportDataArchive archive = new TeSupportDataArchive(null, tmp.newFolder("out").getAbsolutePath());
        archive.build();
        archive.close();

        Set<String> names = new TreeSet<String>();
        Set<String> sysinfo = new TreeSet<String>();
        try (ZipFile zip = new ZipFile(archive.getFile()))
        {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
            {
                // Each name lands in exactly one of the two sets, chosen by its sysinfo/ prefix.
                String name = e.nextElement().getName();
                (name.startsWith("sysinfo/") ? sysinfo : names).add(name);
            }
        }
        assertEquals(new TreeSet<String>(java.util.Arrays.asList(
            "data/config/", "data/config/agent.properties", "data/log/", "data/log/agent.log",
            "data/security/security.properties", "bin/agent.conf",
            "Server/data/config/", "Server/data/config/server.properties",
            "Acme_Support_Manifest.txt")), names);
        // one entry per system command whose tool is there; ls and uname are on every Unix
        assertEquals(true, sysinfo.contains("sysinfo/ls-l-activemq-kahadb") && sysinfo.contains("sysinfo/uname-a"));
    }
}
