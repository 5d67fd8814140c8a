/*
 * Loads a class through a fresh loader over the install's lib jars. A Command class is created and
 * its exec status returned; any other class has its static main called. exec resets the status to
 * 0 before calling run, which sets it only for a Command or a usage error, so a main that returns
 * normally exits with 0.
 */
package com.soltatra.tools.tetool.config;

import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a class by name: the first of m_classnames that loads. With m_command set the class is a
 * Command, created and given the typed name and the arguments; otherwise its static main gets the
 * arguments. With no class names (the "run" subcommand) the first argument names the class.
 */
public class Run extends SimpleCommand
{
	protected String[] m_classnames;
	protected boolean m_command;

	/** exit status of the last exec; set by run when it runs a Command or shows the usage */
	private int m_status;

	public Run()
	{
		// this(false) calls the varargs constructor with an empty class list, which makes run take
		// the class name from the first argument.
		this(false);
	}

	public Run(String classname, boolean command)
	{
		this(command, classname);
	}

	public Run(boolean command, String... classnames)
	{
		m_command = command;
		m_classnames = classnames;
	}

	@Override
	public int exec(String cmd, String[] args) throws Exception
	{
		m_status = 0;
		run(cmd, args);
		return m_status;
	}

	@Override
	public void run(String cmd, String[] args) throws Exception
	{
		String[] classnames = m_classnames;
		if (classnames.length == 0) {
			// Example: tetool run com.x.Tool a b loads com.x.Tool and passes it {a, b}.
			if (args.length < 1) {
				System.err.println("usage: tetool " + cmd + " <fully.qualified.Class> [args]");
				m_status = 1;
				return;
			}
			classnames = new String[] { args[0] };
			args = Arrays.copyOfRange(args, 1, args.length);
		}

		Class<?> clazz = findAvailableClass(getNewClassLoader(), classnames);
		if (m_command) {
			m_status = ((Command) clazz.getDeclaredConstructor().newInstance()).exec(cmd, args);
			return;
		}
		try {
			// The cast to Object passes args as main's single String[] parameter instead of
			// spreading it over invoke's varargs.
			clazz.getMethod("main", String[].class).invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			// what main threw, unwrapped, so Main sees the command's own exception
			Throwable cause = e.getCause();
			if (cause instanceof Exception)
				throw (Exception) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw e;
		}
	}

	/**
	 * A loader over the jars of ${tw.home}/lib that asks this class's loader first, so classes
	 * already loaded (Command, CommandDisabledException, the package-private legacybc commands)
	 * stay the same classes.
	 */
	protected ClassLoader getNewClassLoader() throws Exception
	{
		List<URL> urls = new ArrayList<URL>();
		File[] files = ConfFileUtil.getFile("${tw.home}${/}lib").listFiles();
		// listFiles gives null when the lib folder is missing; the loader then has no jars and
		// finds classes only through its parent.
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".jar"))
					urls.add(file.toURI().toURL());
			}
		}
		return new URLClassLoader(urls.toArray(new URL[urls.size()]), Run.class.getClassLoader());
	}

	/**
	 * Returns the first class of classnames that loader finds.
	 *
	 * @throws ClassNotFoundException if none of them is found
	 */
	protected Class<?> findAvailableClass(ClassLoader loader, String[] classnames) throws ClassNotFoundException
	{
		for (String classname : classnames) {
			try {
				return loader.loadClass(classname);
			} catch (ClassNotFoundException e) {
				// try the next name
			}
		}
		// With class names A and B the message reads "class A or B is not in this installation".
		throw new ClassNotFoundException("class " + String.join(" or ", classnames) + " is not in this installation");
	}
}
