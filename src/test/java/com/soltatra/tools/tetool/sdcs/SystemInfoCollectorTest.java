/*
 * Runs SystemInfoCollector's collectsysinfo command, with ticket ID T42 and an output folder,
 * against a temporary tw.home that holds only an empty data/config, and captures standard output.
 * It then expects exactly one zip whose name carries the ticket ID, that zip's absolute path in
 * the printed text, a manifest naming the ticket, and a directory entry for data/config.
 */
package com.soltatra.tools.tetool.sdcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltatra.test.RestoreSystemProperty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemInfoCollectorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public final RestoreSystemProperty twHome = new RestoreSystemProperty("tw.home");

    @Test
    public void writesTheArchiveWithTicketIdIntoTheFolder() throws Exception
    {
        File home = tmp.newFolder("home");
        new File(home, "data/config").mkdirs();
        File dest = new File(tmp.getRoot(), "out");
        PrintStream oldOut = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("tw.home", home.getAbsolutePath());
        // The capture flushes on every write; the finally block restores the old stream even when
        // exec throws.
        System.setOut(new PrintStream(printed, true));
        int status;
        try
        {
            status = new SystemInfoCollector().exec("collectsysinfo", new String[] { "T42", dest.getPath() });
        }
        finally
        {
            System.setOut(oldOut);
        }

        assertEquals(0, status);
        File[] zips = dest.listFiles();
        assertEquals(1, zips.length);
        // The name must be te_support_, then an optional part ending in an underscore, then
        // ticket_id_T42_, fourteen digits, a plus or minus sign and four digits.
        assertTrue(zips[0].getName(), zips[0].getName().matches("te_support_(.*_)?ticket_id_T42_\\d{14}[-+]\\d{4}\\.zip"));
        assertTrue(printed.toString().contains(zips[0].getAbsolutePath()));
        try (ZipFile zip = new ZipFile(zips[0]))
        {
            String manifest = new String(zip.getInputStream(zip.getEntry("Acme_Support_Manifest.txt")).readAllBytes());
            assertTrue(manifest, manifest.contains("Support Ticket ID: T42"));
            // The trailing slash asks for a directory entry, so the empty folder itself must be
            // archived.
            assertTrue(zip.getEntry("data/config/") != null);
        }
    }
}
