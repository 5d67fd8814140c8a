/*
 * Points the inherited ConfigSetter at the server or agent properties file under ${tw.home}, as
 * the constructor flag chooses. It routes the inherited configImpl step into configImplEx, whose
 * default makes no change and reports success.
 */
package com.soltatra.tools.tetool.crypto.fips;

import java.io.IOException;

/**
 * A ConfigSetter on the properties file of the server (data/config/server.properties) or of the
 * agent (data/config/agent.properties) of the install. Callers override configImplEx.
 */
public class ConfigSetterEx extends ConfigSetter
{
	public ConfigSetterEx(boolean server)
	{
		super("${tw.home}${/}data${/}config${/}" + (server ? "server" : "agent") + ".properties");
	}

	/**
	 * Whether the install has this properties file.
	 */
	public boolean isValid()
	{
		return m_file.isFile();
	}

	/**
	 * Final, so subclasses can hook in only through configImplEx, which declares no checked
	 * exceptions.
	 */
	@Override
	protected final boolean configImpl() throws IOException
	{
		return configImplEx();
	}

	protected boolean configImplEx()
	{
		return true;
	}
}
