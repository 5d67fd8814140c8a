/*
 * Entry point that regenerates generated configuration through EditorUtil. Its helpers drive a
 * ConfBuilder by setting the output file and properties before calling buildConfig.
 */
package com.soltatra.space.tools.config.ng;

import com.soltatra.space.tools.config.editors.EditorUtil;
import com.soltatra.space.tools.config.util.ConfPropsUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class ConfToolNGMain
{
   public static void main(String[] args) throws IOException
   {
      EditorUtil.regenerateGenerated();
   }
   
   private static void generateWrapperConf(String confApp, Properties props) throws IOException
   {
      
      ConfBuilder wrapperBuilder;
      // Any app name starting with server gets the server builder; all others are built as agents.
      if(confApp.startsWith("server"))
         wrapperBuilder = new ServerConfBuilder();
      else
         wrapperBuilder = new AgentConfBuilder();
      wrapperBuilder.setOutputStream(outputStreamFor(confApp,"wrapper"));
      // For builders based on AbstractConfBuilder, setting properties here makes buildConfig skip
      // loading the default properties files.
      wrapperBuilder.setProperties(props);
      wrapperBuilder.buildConfig();
   }
   
   private static void generateMysqlConf(String confApp, Properties props) throws IOException
   {
      ConfBuilder mysqlBuilder = new MysqlConfBuilder();
      mysqlBuilder.setOutputStream(outputStreamFor(confApp,"mysql"));
      mysqlBuilder.setProperties(props);
      mysqlBuilder.buildConfig();
   }
   
   private static File outputStreamFor(String config, String app) throws IOException
   {
      // Example: config agent resolves to ${tw.home}/data/config/gen/agent.conf; missing parent
      // folders and an empty file are created.
      String outputFile = ConfPropsUtil.expand("${tw.home}/data/config/gen/"+config+".conf");
      File confFile = new File(outputFile);
      confFile.getParentFile().mkdirs();
      confFile.createNewFile();
      return confFile;
   }
}
