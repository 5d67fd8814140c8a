/*
 * Dispatches a subcommand: if the first argument is genlicense, the remaining arguments go to
 * LicenseGenTool.main; any other subcommand does nothing.
 */
package com.soltatra.cypher.tools.util;

import com.soltatra.cypher.tools.licensegen.space.LicenseGenTool;

public class Main {
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("ERROR: You must specify a subcommand!");
        } else if ("genlicense".equals(args[0])) {
            LicenseGenTool.main(reformArgs(args));
        }
    }
    
    private static String[] reformArgs(String[] args) {
        // Drops args[0]; main calls this only when length is at least one.
        String[] retval = new String[args.length-1];
        System.arraycopy(args, 1, retval, 0, retval.length);
        return retval;
    }
}
