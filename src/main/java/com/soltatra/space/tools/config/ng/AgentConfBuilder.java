/*
 * Wrapper builder for the agent: sets the app name used to find the agent's default properties
 * files and sets the agent service tokens.
 */
package com.soltatra.space.tools.config.ng;

public class AgentConfBuilder extends AbstractWrapperConfBuilder
{
   public AgentConfBuilder()
   {
      super();
      m_conf_app_name = "agent";
      m_tokenValues.setProperty("STATION_SERVICE_NAME", "teagent");
      m_tokenValues.setProperty("STATION_SERVICE_DISPLAYNAME", "Tripwire Enterprise Agent");
      m_tokenValues.setProperty("STATION_SERVICE_DESCRIPTION", "Tripwire Enterprise Agent");
   }
}
