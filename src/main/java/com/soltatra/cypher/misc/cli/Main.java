/*
 * Entry point that looks up the first command-line argument among the registered Commands, passes
 * it the remaining arguments, and exits the JVM with that command's status.
 */
package com.soltatra.cypher.misc.cli;

import java.util.HashMap;
import java.util.Map;

public class Main {

    /**
     * Filled once at class load. The keys are the subcommand names as typed on the command line.
     */
    private final static Map<String, Command> sm_commands;

    static {
        sm_commands = new HashMap<String, Command>();
        sm_commands.put("getcert", new GetCertCmd());
        sm_commands.put("dumpcert", new DumpCertCmd());
    }

    public static void main(String[] args) {
        // Stays 1 for an unknown subcommand or any exception, so only a command's own return value
        // can produce another status.
        int retval = 1;
        try {
            // With no arguments this throws ArrayIndexOutOfBoundsException, which is caught below
            // and printed.
            String cmdname = args[0];
            String[] newargs = CliUtil.reformArgs(args);
            Command cmd = sm_commands.get(cmdname);
            if (cmd != null) {
                retval = cmd.exec(cmdname, newargs);
            } else {
                System.err.printf("Unrecognized subcommand: %s", cmdname);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.exit(retval);
    }

}
