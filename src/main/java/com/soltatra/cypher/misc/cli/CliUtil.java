/*
 * Removes the subcommand name from the command line so each command receives only its own
 * arguments.
 */
package com.soltatra.cypher.misc.cli;

class CliUtil {

    /**
     * Creates a new arg array from the given arg list, omitting the first
     * element.
     * 
     * @param args
     *            the original arg list.
     * @return the new arg list.
     */
    public static String[] reformArgs(String[] args) {
        // For args of length 3 the copy holds elements 1 and 2. An empty array makes the size -1,
        // which throws NegativeArraySizeException.
        String[] retval = new String[args.length - 1];
        System.arraycopy(args, 1, retval, 0, retval.length);
        return retval;
    }
}
