/*
 * Turns a flat set of properties into wrapper conf lines. doBuildConfig walks the keys in sorted
 * order. It copies wrapper.* and set.* entries with expanded values, yields no text for conf.*
 * entries, and turns every other key into a -D option under wrapper.java.additional. Those options
 * are numbered after any given in the input. The lines are then reordered so set entries and the
 * core java settings lead and numbered series run in numeric order, and addWrapperVars may append
 * more. The constructor fills the token values that expandTokens uses.
 */
package com.soltatra.space.tools.config.ng;

import com.soltatra.space.tools.config.util.ConfPropsUtil;
import com.soltatra.space.tools.config.util.InstallLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Builds a wrapper conf file: wrapper and set directives are copied over,
 * any other property becomes a wrapper.java.additional system property.
 */
public abstract class AbstractWrapperConfBuilder extends AbstractConfBuilder
{
   /**
    * Shared by all builders; maps tw.home to %_APPHOME% for the second expansion pass.
    */
   private static Properties sm_expandoProps = new Properties();
   static
   {
      sm_expandoProps.setProperty("tw.home",  "%_APPHOME%");
   }
   
   protected final String m_java_additional_identifier = "wrapper.java.additional.";
   
   public AbstractWrapperConfBuilder()
   {
      // Runs before any subclass constructor body, so subclasses can overwrite these tokens
      // afterward.
      setupReplacementTokens();
   }

   protected String expandTokens(String expression)
   {
      // First replaces @NAME@ tokens from m_tokenValues, then passes the result to
      // ConfPropsUtil.expand with the tw.home mapping.
      return ConfPropsUtil.expand(super.expandTokens(expression),sm_expandoProps);
   }
   
   protected List<String> doBuildConfig()
   {
      List<String> configContents = new ArrayList<String>(512);
      // Example: with wrapper.java.additional.1 and .2 in the input, generated options start at 3
      // and don't clash.
      int javaAdditional = nextJavaAdditionalNumber();
      TreeSet<Object> keys = new TreeSet<Object>(m_properties.keySet());
      for(Iterator<Object> e = keys.iterator();e.hasNext();)
      {
         StringBuffer confKey = new StringBuffer(m_line_buffer_length);
         String key = (String)e.next();
         String value = m_properties.getProperty(key);
         
         if(key.startsWith("wrapper.") || key.startsWith("set."))
         {
            confKey.append(key)
            .append("=")
            .append(expandTokens(value)); 
         }
         else if (!key.startsWith("conf."))
         {
            // Everything that is <name>=value becomes 
            // wrapper.java.additional.<number>=-D<name>=value
            String maybeQuote = "";
            // Example: key foo with value a b, numbered 3, gives
            // wrapper.java.additional.3="-Dfoo=a b", with the quotes around the whole option.
            String expandedValue = expandTokens(value);
            // values containing spaces are quoted
            if(expandedValue.indexOf(" ") != -1)
               maybeQuote = "\"";
            confKey.append(m_java_additional_identifier)
            .append(javaAdditional++)
            .append("=")
            .append(maybeQuote)
            .append("-D")
            .append(key)
            .append("=")
            .append(expandedValue)
            .append(maybeQuote);
         }
         // Conf. directives are ignored.
         configContents.add(confKey.toString());
      }
      // Add non-properties related variables
      List<String> retval = sortWrapperConf(configContents);
      addWrapperVars(retval);
      return retval;
   }
   
   /**
    * Runs after sorting, so anything a subclass adds lands at the end.
    */
   protected void addWrapperVars(List<String> lines){}
   
   /**
    * As much as possible, wrapper.conf needs to be sorted
    * with wrapper.java.command first, and the like
    * 
    * @param lines
    * @return the sorted lines
    */
   private List<String> sortWrapperConf(List<String> lines)
   {
      // Plain string order puts additional.10 before additional.2, so numbered series are then
      // pulled out one index at a time.
      Collections.sort(lines, new Comparator<String>() 
      {
         public int compare(String o1, String o2)
         {
            return o1.compareTo(o2);
         }
      });

      List<String> retval = new ArrayList<String>();

      // Picks up set.1, set.2 and so on; moveKeyLine rewrites set.1=FOO=bar as set.FOO=bar.
      moveEnumeratedKey(lines, retval, "set");
      
      moveKeyLine(lines, retval, "wrapper.java.command");
      moveKeyLine(lines, retval, "wrapper.java.mainclass");
      moveKeyLine(lines, retval, "wrapper.java.initmemory");
      moveKeyLine(lines, retval, "wrapper.java.maxmemory");
      
      moveEnumeratedKey(lines, retval, "wrapper.java.classpath");
      moveEnumeratedKey(lines, retval, "wrapper.java.library.path");
      moveEnumeratedKey(lines, retval, "wrapper.java.additional");
      moveEnumeratedKey(lines, retval, "wrapper.ntservice.dependency");
      
      // Lines that no move call took stay in sorted order after the lines placed first.
      for(Iterator iter = lines.iterator(); iter.hasNext(); )
      {
         String line = (String) iter.next();
         retval.add(line);
      }
      
      return retval;
   }
   
   private void moveEnumeratedKey(List source, List<String> target, String key)
   {
      key += '.';
      // Stops at the first missing index, so entries after a gap stay in the trailing sorted
      // block.
      for(int i=1; i<1000; i++)
         if(!moveKeyLine(source, target, key+i))
            break;
   }
   
   private boolean moveKeyLine(List source, List<String> target, String key)
   {
      for(Iterator iter = source.iterator(); iter.hasNext(); )
      {
         String line = (String) iter.next();
         // Matching the key plus = keeps wrapper.java.command from taking a line such as
         // wrapper.java.commandX; only the first match moves.
         if(line.startsWith(key+"="))
         {
            iter.remove();
            if(key.startsWith("set."))
               line="set." + line.substring(key.length()+1);
            target.add(line);
            return true;
         }
      }
      
      return false;
   }
   
   protected int nextJavaAdditionalNumber()
   {
      // Returns one past the unbroken run from 1: with .1 and .2 set it returns 3, and with none
      // it returns 1.
      int next = 0;
      do
         next ++;
      while(m_properties.getProperty(m_java_additional_identifier+next)!=null);
      return next;
   }
   
   protected void setupReplacementTokens()
   {
      m_tokenValues.setProperty("TW_HOME", getTWHome());
      m_tokenValues.setProperty("STATION_SERVICE_NAME", "teagent");
      m_tokenValues.setProperty("SERVER_SERVICE_NAME", "teserver");
      m_tokenValues.setProperty("SERVER_SERVICE_DISPLAYNAME", "Tripwire Enterprise Server");
      m_tokenValues.setProperty("SERVER_SERVICE_DESCRIPTION", "Tripwire Enterprise Server");

      m_tokenValues.setProperty("STATION_SERVICE_DISPLAYNAME", "Tripwire Enterprise Agent");
      m_tokenValues.setProperty("STATION_SERVICE_DESCRIPTION", "Tripwire Enterprise Agent");

      // AIX, OS/400 and Windows NT names get -Dfoo=bar as JVM_SERVER_FLAG; others get -server.
      String osname = System.getProperty("os.name");
      // special case values for OS-specific config settings
      if("AIX".equals(osname) || "OS/400".equals(osname) || osname.startsWith("Windows NT"))
         m_tokenValues.setProperty("JVM_SERVER_FLAG", "-Dfoo=bar");
      else
         m_tokenValues.setProperty("JVM_SERVER_FLAG", "-server");
   }
   
   protected String getTWHome()
   {
      return InstallLocator.getRealTWHome();
   }
}
