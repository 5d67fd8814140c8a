/*
 * Sets only the application name, server; all building is inherited.
 */
package com.soltatra.space.tools.config.ng;

public class ServerConfBuilder extends AbstractWrapperConfBuilder
{
	public ServerConfBuilder()
	{
		m_conf_app_name = "server";
	}
}
