/*
 * Generates the server conf file from the server.conf template and server.properties. It reuses
 * the agent editor's load and commit steps with server paths and adds heap and perm-size tokens
 * chosen by platform.
 */
package com.soltatra.space.tools.config.editors;

import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;
import java.util.Properties;

public class ServerConfEditor extends Version7Editor
{
   public File getPropFile()
   {
      return ConfFileUtil.getFile("${tw.home}/data/config/server.properties");
   }

   protected String getInputConfRes()
   {
      return "server.conf";
   }

   protected String getOutputConfFileName()
   {
      return "${tw.home}/bin/server.conf";
   }
   
   protected Properties getReplacementProps()
   {
      Properties replacementProps = super.getReplacementProps();
      // The larger values (2048 and 512M) apply on an x86_64 or amd64 JVM or on Solaris SPARC;
      // every other platform gets 512 and 256M.
      if(!is64bitPlatform() && !isSixtyFourBitFlagNeeded())
      {
         add32bitProperties(replacementProps);
      }
      else
      {
         add64bitProperties(replacementProps);
      }
      
      // Only Solaris SPARC gets -d64; elsewhere the token is filled with -Dfoo=bar.
      replacementProps.setProperty("@JVM_BITSIZE_FLAG@", isSixtyFourBitFlagNeeded() ? "-d64" : "-Dfoo=bar");
      return replacementProps;
   }

   private boolean isSixtyFourBitFlagNeeded()
   {
      return isSolarisOperatingSystem() && isSparcArchitecture();
   }

   private void add64bitProperties(Properties props)
   {
      props.setProperty("@MAX_HEAP_SIZE@", "2048");
      props.setProperty("@MAX_PERM_SIZE@", "512M");
   }

   private void add32bitProperties(Properties props)
   {
      props.setProperty("@MAX_HEAP_SIZE@", "512");
      props.setProperty("@MAX_PERM_SIZE@", "256M");   
   }
}
