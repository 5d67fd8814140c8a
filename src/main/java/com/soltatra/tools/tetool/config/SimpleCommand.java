/*
 * Lets a Command subclass implement only run: exec passes cmd and args on unchanged and turns a
 * normal return into status 0.
 */
package com.soltatra.tools.tetool.config;

/**
 * A command that does its work in run and always ends with status 0; failures are thrown.
 */
public abstract class SimpleCommand extends Command
{
	@Override
	public int exec(String cmd, String[] args) throws Exception
	{
		run(cmd, args);
		return 0;
	}

	public abstract void run(String cmd, String[] args) throws Exception;
}
