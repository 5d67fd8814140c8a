/*
 * Feeds AgentConfBuilder a set of properties and checks every line of the wrapper conf it writes.
 * In the expected output, set.N values come first as set.<value> lines and wrapper.* keys pass
 * through unchanged. Other keys become -D options numbered on from the existing
 * wrapper.java.additional.1, here bar at 2 and foo at 3. conf.* keys are dropped, and the file
 * ends with a blank line and an #include.
 */
package com.soltatra.space.tools.config.ng;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractWrapperConfBuilderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wrapperSetConfAndOtherKeys() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("wrapper.java.mainclass", "Main");
        props.setProperty("wrapper.java.additional.1", "-Xrs");
        props.setProperty("set.1", "A=b");
        props.setProperty("conf.version", "8");
        props.setProperty("foo", "a b");
        props.setProperty("bar", "${tw.home}/x");

        File out = new File(tmp.getRoot(), "agent.conf");
        AgentConfBuilder builder = new AgentConfBuilder();
        builder.setOutputStream(out);
        builder.setProperties(props);
        builder.buildConfig();

        // The foo option is quoted as a whole because its value holds a space, and ${tw.home} in
        // bar is replaced by %_APPHOME%.
        assertEquals(Arrays.asList(
            "set.A=b",
            "wrapper.java.mainclass=Main",
            "wrapper.java.additional.1=-Xrs",
            "wrapper.java.additional.2=-Dbar=%_APPHOME%/x",
            "wrapper.java.additional.3=\"-Dfoo=a b\"",
            "",
            "#include ../data/config/gen/debug_agent.conf"),
            ConfToolUtils.readLines(out));
    }
}
