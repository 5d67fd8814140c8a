/*
 * Base of subcommands; exec returns the process exit status or throws.
 */
package com.soltatra.tools.tetool.config;

/**
 * A tetool subcommand. Main hands it the name that was typed and the arguments after it; the
 * value exec returns is the exit status of the process.
 */
public abstract class Command
{
	public abstract int exec(String cmd, String[] args) throws Exception;
}
