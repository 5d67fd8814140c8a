/*
 * Edits a properties file. config loads the file into m_props when it exists and then calls
 * configImpl, which subclasses override to change keys through setIfNeeded and unset. save writes
 * the entries back to the same file. configAndSave saves only when configImpl reports true.
 * Because the PropertiesFile can be passed in, several setters can share one set of entries.
 */
package com.soltatra.tools.tetool.crypto.fips;

import com.soltatra.space.tools.config.editors.PropertiesFile;
import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;
import java.io.IOException;

public class ConfigSetter
{
	protected final File m_file;
	protected final PropertiesFile m_props;

	public ConfigSetter(String filepath)
	{
		this(filepath, null);
	}

	public ConfigSetter(String filepath, PropertiesFile props)
	{
		m_file = ConfFileUtil.getFile(filepath);
		// A null argument gets a new, empty PropertiesFile, so m_props is never null.
		m_props = props != null ? props : new PropertiesFile();
	}

	public final boolean config() throws IOException
	{
		// A missing file is not an error: configImpl then works on whatever entries m_props
		// already holds.
		if (m_file.isFile()) {
			loadFrom(m_file);
		}
		return configImpl();
	}

	public ConfigSetter save() throws IOException
	{
		m_props.store(m_file);
		return this;
	}

	public boolean configAndSave() throws IOException
	{
		if (!config())
			return false;
		save();
		return true;
	}

	public File getPropFile()
	{
		return m_file;
	}

	public String getPropFilePath()
	{
		return getPropFile().getPath();
	}

	public void loadFrom(File file) throws IOException
	{
		m_props.load(file);
	}

	protected void unset(String key)
	{
		m_props.remove(key);
	}

	protected boolean setIfNeeded(String key, int val)
	{
		return setIfNeeded(key, val, true);
	}

	protected boolean setIfNeeded(String key, int val, boolean override)
	{
		// Integer.MIN_VALUE means "no value" and writes nothing; any other number is stored as its
		// decimal text, so 8080 becomes "8080".
		if (val == Integer.MIN_VALUE)
			return false;
		return setIfNeeded(key, "" + val, override);
	}

	protected boolean setIfNeeded(String key, String val)
	{
		return setIfNeeded(key, val, true);
	}

	protected boolean setIfNeeded(String key, String val, boolean override)
	{
		if (val == null)
			return false;

		// A null value is never written; with override false an existing entry is kept and the
		// method reports false.
		if (!override && (m_props.get(key) != null))
			return false;
		m_props.put(key, val);
		return true;
	}

	public String getProperty(String key)
	{
		return getProperty(key, null);
	}

	public String getProperty(String key, String def)
	{
		String retval = getPropertyImpl(key);
		if (retval == null)
			retval = def;
		return retval;
	}

	/**
	 * Attempt to retrieve a {@link String} representation of a property as an
	 * <code>int</code> value.
	 * 
	 * @param prop
	 *            The property name to retrieve.
	 * @param def
	 *            The default value to use should the fetched property value be
	 *            not convertible to an <code>int</code>.
	 */
	public int getPropertyAsInt(String prop, int def)
	{
		int value = def;
		try {
			String propVal = getPropertyImpl(prop);
			if (propVal != null) {
				// Text that is not a decimal int, such as "12a", leaves def as the result.
				value = Integer.parseInt(propVal);
			}
		} catch (NumberFormatException ignored) {
		}
		return value;
	}

	public boolean getPropertyAsBoolean(String prop, boolean def)
	{
		boolean retval = def;
		String propVal = getPropertyImpl(prop);
		if (propVal != null) {
			// Any present value other than "true", in any letter case, gives false rather than
			// def; for example "yes" gives false.
			retval = "true".equalsIgnoreCase(propVal);
		}
		return retval;
	}

	protected String getPropertyImpl(String key)
	{
		return m_props.get(key);
	}

	protected boolean configImpl() throws IOException
	{
		return true;
	}
}
