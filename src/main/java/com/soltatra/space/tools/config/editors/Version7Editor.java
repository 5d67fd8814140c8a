/*
 * Edits a properties file and regenerates a conf file from a bundled template. load reads the
 * properties into a PropertiesFile, and callers change them through getPropertiesFile. commit
 * saves the properties first, then reads the template resource, replaces its @...@ tokens and
 * writes the result to the output path. Subclasses change the property path, template and output
 * name and can add tokens. The token set here covers service names, the install path, the security
 * file and OS-specific JVM flags.
 */
package com.soltatra.space.tools.config.editors;

import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.space.tools.config.util.ConfUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public class Version7Editor extends AbstractConfEditor
{
   /**
    * Read once when the class loads; the Solaris and SPARC checks use these, while
    * getReplacementProps reads os.name again.
    */
   protected static final String     OSNAME    = System.getProperty("os.name");
   protected static final String     OSARCH    = System.getProperty("os.arch");

   private PropertiesFile m_propFile = new PropertiesFile();

   public void load() throws IOException
   {
      m_propFile.load(getPropFile());
   }

   public PropertiesFile getPropertiesFile()
   {
      return m_propFile;
   }

   public boolean exists()
   {
      return getPropFile().isFile();
   }

   public File getPropFile()
   {
      return ConfFileUtil.getFile("${tw.home}/data/config/agent.properties");
   }

   protected String getInputConfRes()
   {
      return "agent.conf";
   }

   protected String getOutputConfFileName()
   {
      return "${tw.home}/bin/agent.conf";
   }

   protected File getOutputConfFile()
   {
      return ConfFileUtil.getFile(getOutputConfFileName());
   }

   protected Properties getReplacementProps()
   {
      String osname = System.getProperty("os.name");

      Properties replacements = new Properties();

      replacements.setProperty("@STATION_SERVICE_NAME@", "teagent");
      replacements.setProperty("@STATION_SERVICE_DISPLAYNAME@", "Tripwire Enterprise Agent");
      replacements.setProperty("@STATION_SERVICE_DESCRIPTION@", "Tripwire Enterprise Agent");

      replacements.setProperty("@SERVER_SERVICE_NAME@", "teserver");
      replacements.setProperty("@SERVER_SERVICE_DISPLAYNAME@", "Tripwire Enterprise Server");
      replacements.setProperty("@SERVER_SERVICE_DESCRIPTION@", "Tripwire Enterprise Server");

      replacements.setProperty("@TW_HOME@", ConfFileUtil.getTWHome().getAbsolutePath());

      // The security token names agent.security when that file exists under the install's
      // data/security folder, else security.properties.
      if (ConfFileUtil.getFile("${tw.home}${/}data${/}security${/}agent.security").isFile())
         replacements.setProperty("@SEC_PROPS_FILE@", "agent.security");
      else
         replacements.setProperty("@SEC_PROPS_FILE@", "security.properties");

      // special case values for OS-specific config settings
      if ("AIX".equals(osname) || "OS/400".equals(osname) || osname.startsWith("Windows NT"))
         replacements.setProperty("@JVM_SERVER_FLAG@", "-Dfoo=bar");
      else
         replacements.setProperty("@JVM_SERVER_FLAG@", "-server");

      // OS/400 gets -Dfoo=bar in place of the tmpdir flag; other systems set java.io.tmpdir from
      // %TW_HOME%, %_FS% and tmp.
      if ("OS/400".equals(osname))
         replacements.setProperty("@JAVA_IO_TMPDIR_FLAG@", "-Dfoo=bar");
      else
         replacements.setProperty("@JAVA_IO_TMPDIR_FLAG@", "-Djava.io.tmpdir=%TW_HOME%%_FS%tmp");

      return replacements;
   }

   public void commit() throws IOException
   {
      m_propFile.store(getPropFile());

      // Template lines come from the named resource, and tokens are replaced within this same list
      // before it is written out.
      List<String> lines = ConfUtils.extractToList(getInputConfRes());
      ConfUtils.replaceTokens(getReplacementProps(), lines);

      ConfFileUtil.writeToFile(getOutputConfFile(), lines);
   }

   protected boolean isSolarisOperatingSystem()
   {
      // Pattern.matches needs the whole string to match, so only an os.name of exactly Solaris or
      // SunOS counts.
      return Pattern.matches("Solaris|SunOS", OSNAME);
   }
   
   protected boolean isSparcArchitecture()
   {
      // Likewise, only an os.arch of exactly sparc matches.
      return Pattern.matches("^sparc", OSARCH);
   }
}
