/*
 * Abstract base for subcommands. Main passes each one the subcommand name and the remaining
 * arguments, then exits the JVM with the int that exec returns.
 */
package com.soltatra.cypher.misc.cli;

/**
 * Base class for CLI commands.
 */
public abstract class Command {

    public abstract int exec(String cmd, String[] args) throws Exception;

    protected void log(String msgFmt) {
    }
}
