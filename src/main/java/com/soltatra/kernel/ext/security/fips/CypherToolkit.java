/*
 * Abstract base for the cryptographic toolkit. Callers get one shared instance through
 * getInstance, which loads a subclass by name on first use and caches it. The abstract methods are
 * left to that subclass. createPingRequest is built on two of them: it takes the sideband URL and
 * connection from the shared instance and exchanges Properties over an HTTP POST.
 */
package com.soltatra.kernel.ext.security.fips;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CypherToolkit 
{
	/**
	 * Synchronized so that concurrent first calls load the implementation only once. A failed load
	 * throws and leaves the field null, so the next call tries again.
	 */
	public static synchronized CypherToolkit getInstance()
	{
		if (null == sm_instance)
		{
			sm_instance = retrieveInstance();
		}
		return sm_instance;
	}
	
	public abstract void validateProviders();
	public abstract boolean validateChain(KeyStore keystore, X509Certificate [] rawcerts);
	public abstract URL getSidebandUrl(boolean allowGetCert)
	throws MalformedURLException;
	
	public abstract HttpURLConnection createSidebandConnection(URL signServletURL)
	throws IOException;

	public abstract CryptoModule createCryptoModule(char [] csppass, File cspfile);

	public abstract void validateRMISetup();

	public abstract String generateRandomString(int length);
	
	private static final Logger LOG = Logger.getLogger(CypherToolkit.class.getName());

	private static CypherToolkit sm_instance = null;
	
	/**
	 * Accepts null and swallows any failure, so it can run in a finally block without hiding the
	 * real outcome.
	 */
	public static void close(InputStream closeable)
	{
		if (null != closeable)
		{
			try
			{
				closeable.close();
			}
			catch (Exception e)
			{
				// Ignore
			}
		}
	}

	/**
	 * Sends the form body ping=<encoded text>, in which, for example, '=' in the properties text
	 * becomes %3D. The reply body is parsed as a Properties file. Any IOException, whether on
	 * connect, write or parse, is logged at FINE and yields null.
	 */
	Properties createPingRequest(Properties ping, boolean allowGetCert)
	{
		InputStream is = null;
		try
		{
			final CypherToolkit toolkit = CypherToolkit.getInstance();
			final URL url = toolkit.getSidebandUrl(allowGetCert);
			final HttpURLConnection conn = toolkit.createSidebandConnection(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// post the ping properties as a form parameter
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ping.store(baos, "ping properties");

			// Properties.store writes ISO-8859-1, so decoding with that charset recovers the exact
			// text before it is URL-encoded.
			final String pingProp = URLEncoder.encode(new String(baos.toByteArray(), "ISO-8859-1"), "UTF-8");
			final OutputStream os = conn.getOutputStream();
			os.write(URLEncoder.encode("ping", "UTF-8").getBytes());
			os.write("=".getBytes());
			os.write(pingProp.getBytes());

			is = new BufferedInputStream(conn.getInputStream());

			final Properties retval = new Properties();
			retval.load(is);

			return retval;
		}
		catch(IOException ex)
		{
			LOG.log(Level.FINE, "Unable to connect to ping server over HTTP.", ex);

			return null;
		}
		finally
		{
			close(is);
		}
	}
	
	/**
	 * Loads the class named as this class plus Impl with this class's loader, then reflectively
	 * calls its public static no-argument getInstance. Each reflective failure is wrapped in a
	 * TeFipsException.
	 */
	private static CypherToolkit retrieveInstance()
	{
		try
		{
			final Class<CypherToolkit> toolkitClass = CypherToolkit.class;
			final String implName = toolkitClass.getName() + "Impl";
			final Class clazz = toolkitClass.getClassLoader().loadClass(implName);
			final Method getInstanceMethod = clazz.getMethod("getInstance", (Class[])null);
			return (CypherToolkit)getInstanceMethod.invoke(null, (Object[])null);
		}
		catch(ClassNotFoundException e)
		{
			throw new TeFipsException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new TeFipsException(e);
		}
		catch(NoSuchMethodException e)
		{
			throw new TeFipsException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new TeFipsException(e);
		}
	}
}
