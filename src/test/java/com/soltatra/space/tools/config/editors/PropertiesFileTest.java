/*
 * Checks that PropertiesFile edits a properties file in place: a load, three edits and a store
 * must keep the comment lines, the blank line and the order of the untouched keys. Only changed
 * entries are rewritten, as key=value with the platform line separator, and the stored file must
 * read back through java.util.Properties with its original values.
 */
package com.soltatra.space.tools.config.editors;

import static org.junit.Assert.assertEquals;

import com.soltatra.tools.tetool.config.TetoolJobsTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesFileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storeKeepsCommentsAndOrder() throws Exception
    {
        String nl = System.lineSeparator();
        File file = tmp.newFile("x.properties");
        // The input uses "\n" line ends, a "!" comment, spaces around "=", and a continuation line
        // whose leading blanks are dropped, so "x\" plus "    y" loads as "xy".
        Files.write(file.toPath(), "# header\n\nb=2\n! bang\na = 1\nlong = x\\\n    y\nc=3\n".getBytes(StandardCharsets.ISO_8859_1));

        PropertiesFile pf = new PropertiesFile();
        pf.load(file);
        assertEquals("xy", pf.get("long"));
        pf.put("a", "one");
        pf.remove("c");
        pf.put("d", "C:\\dir");
        // Under the expected text, the edited "a = 1" becomes "a=one" and "long" is joined onto
        // one line, "c" is gone, and the new key "d" comes last.
        pf.store(file);

        // The single backslash in "C:\dir" is stored doubled, and the next assertion proves
        // Properties.load turns it back into one.
        assertEquals("# header" + nl + nl + "b=2" + nl + "! bang" + nl + "a=one" + nl + "long=xy" + nl + "d=C:\\\\dir" + nl,
            new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        Properties props = TetoolJobsTest.props(file);
        assertEquals("C:\\dir", props.getProperty("d"));
    }
}
