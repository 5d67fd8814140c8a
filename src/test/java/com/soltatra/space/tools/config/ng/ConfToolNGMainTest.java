/*
 * Runs ConfToolNGMain with no arguments against a temporary install and checks the conf files it
 * generates under data/config/gen. tw.home points the tool at that install, and the rule puts the
 * property back after the test. Agent settings come from newagent-default.properties with
 * newagent.properties laid over it. MySQL settings come from newmysql-default.properties, whose
 * keys are grouped into sections by their prefix.
 */
package com.soltatra.space.tools.config.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltatra.test.RestoreSystemProperty;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfToolNGMainTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public final RestoreSystemProperty twHome = new RestoreSystemProperty("tw.home");

    /**
     * FileWriter replaces any existing file and encodes with the platform default charset.
     */
    private static void write(File file, String text) throws IOException
    {
        try (FileWriter out = new FileWriter(file))
        {
            out.write(text);
        }
    }

    @Test
    public void regeneratesAgentAndMysqlConfs() throws Exception
    {
        File home = tmp.newFolder("home");
        File config = new File(home, "data/config");
        config.mkdirs();
        write(new File(config, "newagent-default.properties"),
            "wrapper.java.maxmemory=256\nwrapper.java.additional.1=-Xrs\ntw.local.port=9898\n");
        // The override sets maxmemory to 512 against the default's 256, and the assertions expect
        // 512, so the non-default file wins.
        write(new File(config, "newagent.properties"), "wrapper.java.maxmemory=512\n");
        // The mysqld. and client. prefixes become [mysqld] and [client] sections, each holding
        // port=3306.
        write(new File(config, "newmysql-default.properties"),
            "mysqld.port=3306\nclient.port=3306\nconf.version=8\n_note=x\nsocket=/tmp/mysql.sock\n");
        System.setProperty("tw.home", home.getAbsolutePath());

        ConfToolNGMain.main(new String[0]);

        List<String> agent = ConfToolUtils.readLines(new File(config, "gen/agent.conf"));
        assertTrue(agent.contains("wrapper.java.maxmemory=512"));
        assertTrue(agent.contains("wrapper.java.additional.1=-Xrs"));
        // tw.local.port is not a wrapper key, so it is added as a -D option numbered after the
        // existing additional.1.
        assertTrue(agent.contains("wrapper.java.additional.2=-Dtw.local.port=9898"));
        assertEquals("#include ../data/config/gen/debug_agent.conf", agent.get(agent.size() - 1));

        List<String> mysql = ConfToolUtils.readLines(new File(config, "gen/mysql.conf"));
        assertEquals("port=3306", mysql.get(mysql.indexOf("[mysqld]") + 1));
        assertEquals("port=3306", mysql.get(mysql.indexOf("[client]") + 1));
        assertEquals(5, mysql.size()); // two sections of one line each, the #include; no conf., _ or sectionless key
        // No server properties were written, so no server.conf may be produced.
        assertFalse(new File(config, "gen/server.conf").exists());
    }
}
