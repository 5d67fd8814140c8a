/*
 * Runs a tool class by name inside a class loader from getNewClassLoader, which is also set as the
 * thread's context class loader, and restores the previous loader afterwards. Each constant here
 * names one class with the command flag set, so run creates it as a SimpleCommand and passes cmd
 * and args; without the flag a static main(String[]) is invoked instead.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.tools.tetool.config.Run;
import com.soltatra.tools.tetool.config.SimpleCommand;

import java.lang.reflect.Method;

public final class LegacyBCRunner extends Run
{
	public static final LegacyBCRunner INSTALL_CONFIGURATOR = new LegacyBCRunner(
			"com.soltatra.tools.tetool.crypto.legacybc.InstallConfigurator",
			true);
	public static final LegacyBCRunner PASSPHRASE_TOOL = new LegacyBCRunner(
			"com.soltatra.tools.tetool.crypto.legacybc.PassphraseTool",
			true);

	/**
	 * Constructs a new run with the specified class / method name.
	 */
	private LegacyBCRunner(String classname, boolean command)
	{
		super(classname, command);
	}

	@Override
	public void run(String cmd, String[] args) throws Exception
	{
		Thread curThread = Thread.currentThread();
		ClassLoader originalLoader = curThread.getContextClassLoader();
		ClassLoader cmdLoader =  getNewClassLoader();
		
		try
		{
			// Run the command with its own context class loader.
			curThread.setContextClassLoader(cmdLoader);
			
			@SuppressWarnings("unchecked")
			Class clazz = findAvailableClass(cmdLoader, m_classnames);
			if (m_command)
			{
				// Class.newInstance needs an accessible no-argument constructor, and the class
				// must be a SimpleCommand or the cast fails.
				SimpleCommand cmdobj = (SimpleCommand) clazz.newInstance();
				cmdobj.run(cmd, args);
			}
			else
			{
				Method method = clazz.getMethod("main",  new Class [] { String[].class });
				method.invoke(null,  new Object [] { args });
			}
		}
		finally
		{
			// Restored in finally so that a failing command does not leave the caller's thread on
			// the command's loader.
			curThread.setContextClassLoader(originalLoader);
		}
	}
}
