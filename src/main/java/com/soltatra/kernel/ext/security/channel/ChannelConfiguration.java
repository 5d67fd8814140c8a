/*
 * Holds one process-wide set of channel properties, loaded at most once from a file and optionally
 * written back. When the plain-text flag is off, both load and store wrap the file stream in a
 * password-based cipher with identical parameters, so a file written in one mode can only be read
 * in that same mode. getValue resolves each name in a fixed order: JVM system property, then
 * Security property, then the loaded file, then the caller's default. The shared static fields
 * properties and m_loaded link these methods. store and setValue work on whatever the last load or
 * store left in properties.
 */
package com.soltatra.kernel.ext.security.channel;

import com.soltatra.kernel.ext.security.TripwireSecurityManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * All state is static, so every caller in the JVM sees the same configuration.
 */
public class ChannelConfiguration
{
	// static salt to use in encrypting the channel config
	static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0 };

	// iteration count for passphrase encryption
	static final int ITER = 2000;

	// the cipher to use
	static final String CIPHER = "PBEWithMD5AndDES";

	// has the configuration been loaded
	private static boolean m_loaded = false;

	// these are the loaded channel properties for the application
	private static Properties properties;


	/**
	 * Loads the channel settings from file.
	 */
	public static synchronized void load(final String fName) throws IOException
	{
		// if already loaded, then ignore
		if (m_loaded) return;

		// at++ == 3 compares before incrementing. Failures at at = 0, 1 and 2 retry at once; the
		// fourth failure (at = 3) throws, so there are four attempts with no delay between them.
		int at = 0;

		do
		{
			try
			{
				// load the stuff
				doLoad(fName);

				// The loop is left only here on success or by the throw below; doLoad has already
				// set m_loaded.
				break;
			}
			catch (Exception e)
			{
				if (at++ == 3)
				{
					// An IOException is rethrown as is so its message and type reach the caller;
					// any other exception is wrapped.
					throw e instanceof IOException ? (IOException) e : new IOException(e);
				}
			}

		} while (true);
	}


	/**
	 * Not synchronized, but it repeats the m_loaded check, so a call after a successful load does
	 * nothing.
	 */
	public static void doLoad(final String fname) throws IOException
	{
		// if already loaded, then ignore
		if (m_loaded) return;

		// One variable holds the outermost stream, so the finally block closes the cipher
		// decorator, which also closes the file stream beneath it.
		InputStream stream = null;

		try
		{
			// trace the property
			if (ChannelConstants.TRACE) System.err.println("CHANNEL_CFG_LOAD: " + fname);

			// make sure the configuration path was specified
			if (fname == null || fname.length() == 0) throw new IOException("No channel configuration specified.");

			// open a file input stream
			stream = new FileInputStream(TripwireSecurityManager.expandProperty(fname));

			// if we shouldn't use plain text, decorate with cipher
			if (!usePlainText()) {
				// define the key and cipher for decrypting the properties
				SecretKey key = SecretKeyFactory.getInstance(CIPHER).generateSecret(new PBEKeySpec("CHANGE_ME".toCharArray()));
				Cipher cipher = Cipher.getInstance(CIPHER);
				// Must match the algorithm, passphrase, salt and iteration count used in store, or
				// the decrypted bytes are garbage or the cipher fails; either case ends in the
				// Throwable branch below.
				cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(SALT, ITER));

				// decorate the input stream with the specified cipher
				stream = new CipherInputStream(stream, cipher);
			}

			// read the properties
			Properties props = new Properties();
			props.load(stream);

			// an SSLv3 context is replaced with TLSv1
			if (ChannelConstants.ChannelContextOldDefault.equals(props.getProperty(ChannelConstants.ChannelContextProp))) {
				// Example: tw.channel.context=SSLv3 becomes TLSv1 in memory only; the file keeps
				// SSLv3 until store is called.
				props.setProperty(ChannelConstants.ChannelContextProp, ChannelConstants.ChannelContextDefault);
			}

			// keep the loaded properties
			properties = props;

			// set the loaded flag
			m_loaded = true;

			// trace the properties, hiding the passphrase
			if (ChannelConstants.TRACE) {
				// A copy is masked, so the passphrase stays intact in the live properties.
				Properties traced = new Properties();
				traced.putAll(props);
				if (traced.containsKey(ChannelConstants.ChannelPassphraseProp)) {
					traced.setProperty(ChannelConstants.ChannelPassphraseProp, "****");
				}
				System.out.println("CHANNEL_PROPS: " + traced.toString());
			}
		}
		catch (IOException e)
		{
			// trace the exception
			if (ChannelConstants.TRACE) System.err.println("CHANNEL_CFG_LOAD_FAILED: " + e.toString());

			// set the default properties
			properties = null;

			// throw the exception
			throw e;
		}
		catch (Throwable e)
		{
			// trace the exception
			if (ChannelConstants.TRACE) System.err.println("CHANNEL_CFG_LOAD_FAILED: " + e.toString());

			// set the default properties
			properties = null;

			// throw the exception, translating to IOException
			throw new IOException("Unable to decrypt configuration. " + e.toString());
		}
		finally
		{
			// Close errors are ignored so they cannot replace the original exception or undo a
			// successful load.
			if (stream != null) try
			{
				stream.close();
			}
			catch (Exception e)
			{}
		}
	}


	/**
	 * Stores the channel settings to file
	 */
	public static synchronized void store(final String fname) throws IOException
	{
		OutputStream stream = null;

		try
		{
			// trace the property
			if (ChannelConstants.TRACE) System.err.println("CHANNEL_CFG_STORE: " + fname);

			// make sure the configuration path was specified
			if (fname == null || fname.length() == 0) throw new IOException("No channel configuration specified.");

			// If nothing was ever loaded, an empty set is written. The file then holds only the
			// date line that Properties.store always emits, and later setValue calls have a map to
			// write into.
			if (properties == null) {
				properties = new Properties();
			}

			// open a file output stream
			stream = new FileOutputStream(TripwireSecurityManager.expandProperty(fname));

			// if we shouldn't use plain text, decorate with cipher
			if (!usePlainText()) {
				// define the key and cipher for encrypting the properties
				SecretKey key = SecretKeyFactory.getInstance(CIPHER).generateSecret(new PBEKeySpec("CHANGE_ME".toCharArray()));
				Cipher cipher = Cipher.getInstance(CIPHER);
				// Parameters must stay identical to doLoad's, or the file written here cannot be
				// read back.
				cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(SALT, ITER));

				// decorate the output stream with the specified cipher
				stream = new CipherOutputStream(stream, cipher);
			}

			// store the channel properties
			properties.store(stream, null);
		}
		catch (IOException e)
		{
			// trace the exception
			if (ChannelConstants.TRACE) System.err.println("CHANNEL_CFG_STORE_FAILED: " + e.toString());

			// throw the exception
			throw e;
		}
		catch (Exception e)
		{
			// trace the exception
			if (ChannelConstants.TRACE) System.err.println("CHANNEL_CFG_STORE_FAILED: " + e.toString());

			// throw the exception, translating to IOException
			throw new IOException("Unable to encrypt configuration. " + e.toString());
		}
		finally
		{
			// Closing the cipher stream writes its final block, so the file is complete only once
			// this close has run.
			if (stream != null) try
			{
				stream.close();
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * Determines whether plain text has been specified in configuration (not encrypted).
	 *
	 */
	public static boolean usePlainText()
	{
		// get the plaintext value to see whether plain text is being used
		String value = System.getProperty(ChannelConstants.ChannelCfgPlainTextProp);
		// Falls back from system property to Security property to "false". Only "true" in any case
		// enables plain text, so "TRUE" gives true and "yes" gives false.
		if (value == null) {
			value = Security.getProperty(ChannelConstants.ChannelCfgPlainTextProp);
			if (value == null)
				value = "false";
		}

		// trace the property
		if (ChannelConstants.TRACE) System.err.println("USE_PLAINTEXT: " + value);

		// return flag
		return value.equalsIgnoreCase("true");
	}

	/** Returns whether a channel configuration path has been specified. */
	public static boolean isAutoConfig() {
		boolean value = false;
		// True as soon as a path is resolvable; nothing checks that the file exists or can be
		// read.
		if (getConfigurationPath() != null) value = true;

		if (ChannelConstants.TRACE) System.err.println("IS_AUTO_CONFIG: " + value);

		return value;
	}

	public static synchronized String getRequiredValue(final String propName)
	{
		// The "undefined" sentinel means that a property whose value is literally "undefined" is
		// rejected exactly like a missing one.
		final String value = getValue(propName, "undefined");
		if (value.equals("undefined"))
		{
			throw new RuntimeException("Property '" + propName + "' is not set");
		}

		return value;
	}

	/**
	 * Get the configuration value used with a channel.
	 */
	public static synchronized String getValue(final String propName, final String defaultValue)
	{
		// Example: -Dtw.channel.timeout=30 wins over a file value of 10, and the file value wins
		// over the caller's default.
		String value = System.getProperty(propName);
		if (value == null)
		{
			value = Security.getProperty(propName);
			if (value == null)
			{
				// properties is null before any load or store and after a failed load, so the
				// default is used then.
				if (properties == null)
				{
					value = defaultValue;
				}
				else
				{
					//	try to read the property
					value = properties.getProperty(propName, defaultValue);
				}
			}
		}

		//	substitute defined properties
		value = TripwireSecurityManager.expandProperty(value);

		//	trace the value, hiding the passphrase
		if (ChannelConstants.TRACE) System.err.println("CHANNEL_PROP: " + propName + "="
				+ (ChannelConstants.ChannelPassphraseProp.equals(propName) ? "****" : value));

		//	return value
		return value;
	}


	public static int getValueAsInt(final String prop, final int defaultValue)
	{
		int value = defaultValue;
		try
		{
			// A null default lets a missing value be told apart from a bad one. Example: "abc" or
			// " 30" (leading space) throws NumberFormatException, which is logged, and
			// defaultValue is returned.
			String propVal = getValue(prop,null);
			if (propVal != null)
			{
				value = Integer.parseInt(propVal);
			}
		}
		catch (NumberFormatException e)
		{
			System.err.println(prop + ": " + e.toString());
		}
		return value;
	}


	/**
	 * Set the configuration value used with a channel.
	 */
	public static synchronized void setValue(final String propName, final String newValue)
	{
		// set the property
		properties.setProperty(propName, newValue);
	}


	/**
	 * Returns the configuration path used to load the channel.
	 */
	public static String getConfigurationPath()
	{
		// try to read the system property
		String cfgFile = System.getProperty(ChannelConstants.ChannelCfgProp);
		// Same precedence as getValue minus the file lookup, since this path names that file.
		if (cfgFile == null) {
			cfgFile = Security.getProperty(ChannelConstants.ChannelCfgProp);
			if (cfgFile == null)
				return null;
		}

		// substitute defined properties
		cfgFile = TripwireSecurityManager.expandProperty(cfgFile);

		// return cfg path
		return cfgFile;
	}

}
