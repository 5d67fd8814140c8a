/*
 * Boots the server process: it publishes the common library jars as an HTTP RMI codebase, starts a
 * registry, then loads the server initializer through a two-level class loader chain and runs it
 * on its own thread. initServer sets the codebase system property before starting the registry and
 * creates both loaders before looking up the initializer class. The common loader is the parent of
 * the server loader, so server classes can see common classes but not the reverse.
 */
package com.soltatra.space.bootstrap;

import com.soltatra.kernel.ext.rmi.RmiUtils;
import com.soltatra.kernel.rmi.CloseableRegistry;
import com.soltatra.kernel.util.PropertyExpander;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.tanukisoftware.wrapper.WrapperManager;

public class ServerLauncher extends BootstrapLauncher
{
	private static final String SERVER_BOOTSTRAPABLE = "com.soltatra.space.services.server.ServerInitializer";
	private static final String COMMON_LIBDIR = "${tw.home}/lib/common";
	private static final String SERVER_LIBDIR = "${tw.home}/lib/server";
	/**
	 * Each codebase entry is this prefix plus a bare jar file name, so the common jars must be
	 * served under this path on the codebase port.
	 */
	public static final String RMI_CODEBASE_URL_PREFIX = "http://" + RmiUtils.TW_SERVER_HOST + ":" + RmiUtils.RMI_CODEBASE_PORT + "/jars/common/";

	ServerLauncher()
	{}

	protected void initServer() throws Exception
	{
		System.out.println("Launcher: Configuring the Server codebase URLs...");

		setCodebaseUrls();

		System.out.println("Launcher: Creating registry...");

		startLaunchable(new CloseableRegistry());

		System.out.println("Launcher: Creating class loaders...");

		URLClassLoader commonLoader = createClassLoader(COMMON_LIBDIR, null);
		URLClassLoader serverLoader = createClassLoader(SERVER_LIBDIR, commonLoader);

		// Passing true runs the class's static initializers while it loads through the server
		// loader.
		Class serverInitializerClass = Class.forName(SERVER_BOOTSTRAPABLE, true, serverLoader);

		// The class needs a public no-argument constructor and must implement Runnable, or the
		// cast fails.
		Runnable serverInitializer = (Runnable)serverInitializerClass.newInstance();

		System.out.println("Launcher: Initializing...");

		// run the server bootstrap thread
		Thread thread = new Thread(serverInitializer, "Server Initializer");
		// Code on the new thread that finds classes through the context loader then sees the
		// server jars.
		thread.setContextClassLoader(serverLoader);
		thread.start();
	}

	private void setCodebaseUrls() throws MalformedURLException
	{
		System.setProperty("java.rmi.server.codebase", getConcatenatedCodebaseUrls());
	}

	private static String getConcatenatedCodebaseUrls()
	{
		File libCommonDirectory = new File(PropertyExpander.expandString(COMMON_LIBDIR));
		Set fileBasedUrls = new HashSet();
		addClassLoaderUrls(fileBasedUrls, libCommonDirectory);
		return convertFileBasedUrlsToHttpBasedUrls(fileBasedUrls);
	}

	private static String convertFileBasedUrlsToHttpBasedUrls(Set urlSet)
	{
		StringBuffer urls = new StringBuffer(urlSet.size());
		for(Iterator iterator = urlSet.iterator(); iterator.hasNext();)
		{
			String urlString = iterator.next().toString();
			// Keeps only the text after the last slash: a file URL ending in /lib/common/core.jar
			// becomes the prefix plus core.jar and a space, so a non-empty result ends with a
			// space, in set iteration order.
			String filename = urlString.substring(urlString.lastIndexOf('/') + 1, urlString.length());
			urls.append(RMI_CODEBASE_URL_PREFIX + filename).append(" ");
		}
		return urls.toString();
	}

	private static URLClassLoader createClassLoader(String dir, ClassLoader parent)
	{
		File root = new File(PropertyExpander.expandString(dir)).getAbsoluteFile();

		Set urls = new HashSet();

		addClassLoaderUrls(urls, root);
		
		URL[] urlArray = (URL[])urls.toArray(new URL[urls.size()]);

		// With no parent given, URLClassLoader uses the system class loader as its parent.
		if(parent == null)
			return new URLClassLoader(urlArray);
		else
			return new URLClassLoader(urlArray, parent);
	}

	private static void addClassLoaderUrls(Set urls, File dir)
	{
		// A missing path, or one that is not a directory, adds nothing and yields a loader with no
		// URLs.
		if(!dir.exists() || !dir.isDirectory())
			return;

		File[] files = dir.getAbsoluteFile().listFiles();

		for(int i = 0; i < files.length; i++)
		{
			File file = files[i];

			if(!file.exists())
			{
				continue;
			}
			else if(file.isFile())
			{
				try
				{
					String filename = file.getName();
					// Only top-level .jar and .zip files are added; subdirectories are not
					// searched.
					if(filename.endsWith(".jar") || filename.endsWith(".zip"))
					{
						urls.add(file.toURI().toURL());
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(file.isDirectory())
			{
			}
		}
	}

	public static void main(String[] args)
	{
		WrapperManager.start(new ServerLauncher(), args);
	}
}
