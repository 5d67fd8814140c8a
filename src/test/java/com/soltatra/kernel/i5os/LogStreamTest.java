/*
 * Checks that LogStream, configured through tw.wrapper.logfile system properties when it is
 * constructed, rolls its file over to numbered copies and keeps no more than maxfiles of them. The
 * properties are cleared right after construction so they do not leak into other tests.
 */
package com.soltatra.kernel.i5os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogStreamTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rollsToNumberedFilesKeepingMaxFiles() throws Exception
    {
        File log = new File(tmp.getRoot(), "agent.log");
        System.setProperty("tw.wrapper.logfile", log.getPath());
        System.setProperty("tw.wrapper.logfile.maxsize", "1k");
        System.setProperty("tw.wrapper.logfile.maxfiles", "3");
        LogStream stream;
        try
        {
            stream = new LogStream();
        }
        finally
        {
            System.clearProperty("tw.wrapper.logfile");
            System.clearProperty("tw.wrapper.logfile.maxsize");
            System.clearProperty("tw.wrapper.logfile.maxfiles");
        }
        // Each write is 300 bytes whose first byte marks its order: 'a' for the first write
        // through 'l' for the twelfth.
        byte[] line = new byte[300];
        for (int i = 0; i < 12; i++)
        {
            line[0] = (byte) ('a' + i);
            stream.write(line, 0, line.length);
        }
        stream.close();

        // 3 lines of 300 bytes fit under 1024; the 12 writes give 4 files' worth, of which the
        // base and -1, -2 are kept (maxfiles 3).
        assertEquals(900, log.length());
        // Writes j, k and l are the last three and fill the base file, so it starts with 'j'. File
        // -1 starts with 'g' and file -2 with 'd'. The file that began with 'a' has been dropped.
        assertEquals('j', Files.readAllBytes(log.toPath())[0]);
        assertEquals('g', Files.readAllBytes(new File(log.getPath() + "-1").toPath())[0]);
        assertEquals('d', Files.readAllBytes(new File(log.getPath() + "-2").toPath())[0]);
        // File -2 holds writes d, e and f, a full 900 bytes like the base file.
        assertTrue(new File(log.getPath() + "-2").length() == 900);
        assertFalse(new File(log.getPath() + "-3").exists());
    }
}
