/*
 * Subcommand that runs the check tool's static main with the given arguments.
 */
package com.soltatra.tools.tetool.config;

/**
 * The check subcommand: runs the main of the check tool, as ClassLauncher's "check" does.
 */
public class Check extends Run
{
	public Check()
	{
		super("com.soltatra.tools.tetool.check.CheckTool", false);
	}
}
