/*
 * Regenerates the conf files of the agent, server and mysql, in that order, choosing an ng builder
 * by app name. An app without its default properties file is skipped, so a partial install
 * regenerates only what it has. A failing build throws and stops the apps after it.
 */
package com.soltatra.space.tools.config.editors;

import com.soltatra.space.tools.config.ng.AgentConfBuilder;
import com.soltatra.space.tools.config.ng.ConfBuilder;
import com.soltatra.space.tools.config.ng.MysqlConfBuilder;
import com.soltatra.space.tools.config.ng.ServerConfBuilder;
import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.IOException;

public class EditorUtil
{
   private static final String[] GENERATED_APPS = { "agent", "server", "mysql" };

   /**
    * For each app whose data/config/new&lt;app&gt;-default.properties exists, its ng builder loads
    * the defaults (and new&lt;app&gt;.properties over them) and writes data/config/gen/&lt;app&gt;.conf.
    */
   public static void regenerateGenerated() throws IOException
   {
      for(int i = 0; i < GENERATED_APPS.length; i++)
      {
         String app = GENERATED_APPS[i];
         if(!ConfFileUtil.getFile("${tw.home}/data/config/new"+app+"-default.properties").isFile())
            continue;

         ConfBuilder builder;
         // Any name other than mysql or server gets the agent builder.
         if("mysql".equals(app))
            builder = new MysqlConfBuilder();
         else if("server".equals(app))
            builder = new ServerConfBuilder();
         else
            builder = new AgentConfBuilder();
         builder.setOutputStream(ConfFileUtil.getFile("${tw.home}/data/config/gen/"+app+".conf"));
         builder.buildConfig();
      }
   }
}
