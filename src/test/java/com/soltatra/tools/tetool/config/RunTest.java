/*
 * Checks that Run tries its candidate Command classes in order and runs the first one that loads.
 * The first name given is not on the test class path, so CountArgs receives the call and returns 2
 * for the two arguments. When the absent class is the only candidate, exec throws
 * ClassNotFoundException.
 */
package com.soltatra.tools.tetool.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RunTest
{
    /** A command that returns the number of its arguments, if it was called as "fips". */
    public static class CountArgs extends Command
    {
        @Override
        public int exec(String cmd, String[] args)
        {
            // -1 for any other name means the result of 2 also proves that the command name was
            // passed through unchanged.
            return "fips".equals(cmd) ? args.length : -1;
        }
    }

    @Test
    public void runFallsBackToTheNextClassWhenTheFirstIsAbsent() throws Exception
    {
        Run run = new Run(true, "com.soltatra.tools.tetool.server.fips.FipsServerCommand", CountArgs.class.getName());
        assertEquals(2, run.exec("fips", new String[] { "--enable", "--hostname=localhost" }));

        try
        {
            new Run("com.soltatra.tools.tetool.server.fips.FipsServerCommand", true).exec("fips", new String[0]);
            fail("no class of the command loads");
        }
        catch (ClassNotFoundException expected)
        {
        }
    }
}
