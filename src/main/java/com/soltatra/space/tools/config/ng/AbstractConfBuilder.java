package com.soltatra.space.tools.config.ng;

import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.space.tools.config.util.ConfPropsUtil;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * Base for builders that generate a conf file from a set of properties,
 * expanding delimited tokens in the values.
 */
public abstract class AbstractConfBuilder implements ConfBuilder
{
   /**
    * Used to form the default file names, e.g. "agent" gives newagent-default.properties and
    * newagent.properties.
    */
   protected String m_conf_app_name = null;
   protected String m_template_token_delimeter = "@";

   protected final String m_newline_separator = System.getProperty("line.separator");
   protected Properties m_properties = null;
   protected Properties m_tokenValues = new Properties();
   private File m_outFile = null;
   
   /**
    * Only an initial StringBuffer capacity; longer lines still fit.
    */
   protected final int m_line_buffer_length = 150;
   
   public AbstractConfBuilder(){}

   public void setProperties(Properties input) 
   {
      m_properties = input;
   }

   public void setOutputStream(File output) 
   {
      assert(output != null);
      m_outFile = output; 
   }

   /**
    * setOutputStream must be called first. Properties given to setProperties win; otherwise
    * defaults are loaded. The last line is an #include of gen/debug_ plus the output name, e.g.
    * wrapper.conf gives debug_wrapper.conf.
    */
   public void buildConfig() throws IOException
   {
      if(m_properties == null)
         loadDefaultProperties();
      
      List<String> confContents = doBuildConfig();
      confContents.add("#include ../data/config/gen/debug_"+m_outFile.getName());
      ConfFileUtil.writeToFile(m_outFile, confContents);
   }

   protected abstract List<String> doBuildConfig();
   
   protected void loadDefaultProperties() throws IOException
   {
      Properties defaultProps = new Properties();
      System.out.println("Loading "+ConfPropsUtil.expand("${tw.home}${/}data${/}config/new"+m_conf_app_name+"-default.properties"));
      System.out.println("Loading "+ConfPropsUtil.expand("${tw.home}${/}data${/}config${/}new"+m_conf_app_name+".properties"));
      ConfToolUtils.loadProperties(defaultProps, ConfFileUtil.getFile("${tw.home}${/}data${/}config${/}new"+m_conf_app_name+"-default.properties"));
      // Loaded into the same Properties after the -default file, so its values override the
      // defaults. It is optional.
      File overrides = ConfFileUtil.getFile("${tw.home}${/}data${/}config${/}new"+m_conf_app_name+".properties");
      if(overrides.isFile())
         ConfToolUtils.loadProperties(defaultProps, overrides);
      setProperties(defaultProps);
   }

   /**
    * Expand the tokens in the passed expression
    * @param expression
    * @return the expression with every known token replaced by its value
    */
   protected String expandTokens(String expression)
   {
      String expandedValue = expression;
      int tokIdx = -1;
      // If there isn't a delimeter then there is nothing to do here.
      if(expandedValue.indexOf(m_template_token_delimeter) == -1)
         return expandedValue;
      
      // Each token is replaced at every occurrence. For example, "@TW_HOME@/bin" with
      // TW_HOME=/opt/x gives "/opt/x/bin". Tokens are visited in hash order.
      Enumeration tokens = m_tokenValues.keys();
      while(tokens.hasMoreElements())
      {
         String key = (String)tokens.nextElement();
         String value = m_tokenValues.getProperty(key);
         String realTok = "@"+key+"@";
         
         tokIdx = -1;
         while((tokIdx = expandedValue.indexOf(realTok)) != -1)
         {
            String prefix = expandedValue.substring(0,tokIdx);
            String suffix = expandedValue.substring(tokIdx+realTok.length());
            expandedValue = prefix + value + suffix;
         }
      }
      return expandedValue;
   }

   protected String tokenize(String name)
   {
      return m_template_token_delimeter+name+m_template_token_delimeter;
   }

   protected String escapeTokens(String expression)
   {
      return expression.replaceAll("\\"+m_template_token_delimeter,Matcher.quoteReplacement("\\"+m_template_token_delimeter));
   }

}
