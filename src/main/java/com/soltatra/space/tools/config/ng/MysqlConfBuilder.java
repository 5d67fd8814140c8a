/*
 * Turns the key/value pairs in m_properties into the lines of an INI-style config file. Only keys
 * of the form section.name that do not start with an underscore or with "conf." are used, and each
 * becomes a name=value line under its section. doBuildConfig groups these lines per section, then
 * buildConfContents writes them out in order. Sections appear in HashMap iteration order, so their
 * order in the output is not defined.
 */
package com.soltatra.space.tools.config.ng;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MysqlConfBuilder extends AbstractConfBuilder
{
  public MysqlConfBuilder()
  {
    m_conf_app_name = "mysql";
    m_tokenValues = new Properties();
    m_tokenValues.setProperty("MEMORY", "some_value");
  }

  /**
   * Walks every property key once. Each valid key such as "mysqld.port" with value 3306 becomes
   * the line "port=3306" in the list for section "mysqld". Each list is stored under its section
   * in the map.
   */
  protected List<String> doBuildConfig()
  {
    Map<String, List<String>> confSections = new HashMap<String, List<String>>();
    List<String> confLines = null;

    String currentSection = null;

    Enumeration keys = m_properties.keys();
    while (keys.hasMoreElements())
    {
      StringBuffer line = new StringBuffer(m_line_buffer_length);
      String key = (String) keys.nextElement();
      if (isValidKey( key ))
      {
        // The section's list is looked up again only when the section changes from the previous
        // key. Consecutive keys of the same section therefore reuse confLines directly.
        if (!sectionNameFromKey( key ).equals( currentSection ))
        {
          currentSection = sectionNameFromKey( key );

          if ( confSections.get(currentSection) == null )
            confLines = new ArrayList<String>();
          else
            confLines = confSections.get(currentSection);
        }

        line.append( baseKeyName(key) ).append("=");
        line.append( m_properties.getProperty(key) );

        confLines.add( line.toString() );
        confSections.put(currentSection, confLines);
      }
    }

    return buildConfContents(confSections);
  }

  /**
   * Splits at the first dot, so "a.b.c" gives the section "a". A key with no dot gives null, which
   * isValidKey treats as invalid.
   */
  protected String sectionNameFromKey (String key)
  {
    int pos = key.indexOf('.');
    if (pos == -1)
      return null;
    return key.substring(0, pos);
  }


  /**
   * Drops everything up to and including the first dot, so "a.b.c" gives "b.c".
   */
  protected String baseKeyName(String key)
  {
    int pos = key.indexOf('.');
    if (pos == -1)
    {
      System.out.println("No base name in key: " + key);
      return key;
    }
    return key.substring(pos+1, key.length());
  }

  protected boolean isValidKey(String key)
  {
    //This strips off any conf.* properties, any that begin with _ and any without a section
    return ((key.charAt(0) != '_') && !(key.startsWith("conf.")) && sectionNameFromKey(key) != null);
  }

  /**
   * Writes each section as a "[name]" header line followed by that section's lines, in the order
   * they were added.
   */
  protected List<String> buildConfContents(Map<String, List<String>> sections)
  {
    List<String> contents = new ArrayList<String>();
    Iterator sectionsIterator = sections.keySet().iterator();

    while (sectionsIterator.hasNext())
    {
      String sectionName = (String) sectionsIterator.next();

      contents.add("[" + sectionName +"]");
      List<String> sectionLines = sections.get(sectionName);

      Iterator<String> linesIterator = sectionLines.iterator();
      while (linesIterator.hasNext())
        contents.add(linesIterator.next());
    }

    return contents;
  }

}
