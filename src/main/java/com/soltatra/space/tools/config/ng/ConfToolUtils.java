package com.soltatra.space.tools.config.ng;

import com.soltatra.space.tools.config.util.ConfStreamUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfToolUtils
{
   /**
    * The platform line separator, so joined text differs between Windows and Unix.
    */
   public static final String COLLECTION_ELEMENT_SEPARATOR = System.getProperty("line.separator");
   
   public static List<String> readLines(File file) throws IOException
   {
      List<String> retval = new ArrayList<String>();
      
      BufferedReader reader = null;
      try
      {
         // FileReader uses the platform default encoding; returned lines carry no terminators.
         reader = new BufferedReader(new FileReader(file));
         String line;
         // read the next record
         while((line = reader.readLine()) != null)
            retval.add(line);
      }
      finally
      {
         ConfStreamUtil.close(reader);
      }
      
      return retval;
   }

   /**
    * This returns the next available enumerated index for a given prefix in the given props object
    * @param props
    * @param prefix eg. "wrapper.java.additional", "logreader.path", etc
    * @return the next available enumerated index
    */
   static public int nextEnumIdx(Properties props, String prefix)
   {
      // With prefix.1 and prefix.2 set, the result is 3. A gap at 2 returns 2 even if prefix.3
      // exists.
      int next = 0;
   
      do
         next ++;
      while(props.getProperty(prefix+"."+next)!=null);
      
      return next;
   }
   
   static public void writeLines(List<String> lines, File file, String charset) throws IOException
   {
      writeLines(lines.toArray(new String[lines.size()]), file, charset);
   }
   
   /**
    * A null charset means the platform default. The file is overwritten, and println ends each
    * line with the platform separator.
    */
   static public void writeLines(String[] lines, File file, String charset) throws IOException
   {
      PrintWriter writer = null;
      try 
      {
         if(charset == null)
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
         else
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file),charset));
         writeLines(lines, writer);
      } 
      finally 
      {
         ConfStreamUtil.close(writer);
      }
   }

   /**
    * Convenience method for writing lines out to a stream
    * @param lines
    * @param writer
    */
   static private void writeLines(String[] lines, PrintWriter writer)
   {
      for(int i=0, m=lines.length; i < m; i++)
         writer.println(lines[i]);
   
      writer.flush();
   }
   
   /**
    * Lines follow the map's iteration order.
    */
   static public void addPropertiesFromMap(List<String> lines, Map<String, String> map)
   {
      for(Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator(); iter.hasNext(); )
      {
         Map.Entry<String, String> entry = iter.next();
         String key = entry.getKey();
         String val = entry.getValue();
         lines.add(key+"="+val);
      }
   }

   /**
    * Loads into the existing props, so keys from a later file override those loaded earlier. The
    * stream is read as ISO 8859-1, as Properties.load(InputStream) does.
    */
   static public void loadProperties(Properties props, File file) throws IOException
   {
      
      InputStream is = null;
      try
      {
         is = new FileInputStream(file);
         props.load(is);
      }
      finally
      {
         ConfStreamUtil.close(is);
      }
   }

   /**
    * Returns the values of properties named by a prefix and increasing indices, starting at 1.<br/>
    * Eg. Passing wrapper.ntservice.dependency would return a list of dependencies
    * @param props
    * @param prefix
    * @return the values in index order, up to the first missing index
    */
   public static List<String> getSequentialProperty(Properties props, String prefix)
   {
      ArrayList<String> retval = new ArrayList<String>();
      
      for(int i=0; i < 999; i++)
      {
         String value = props.getProperty(prefix+"."+(i+1));
         if(value == null)
            break;
         retval.add(value);
      }
      
      return retval;
   }

   /**
    * Null gives an empty string. Elements are joined with the line separator, with none after the
    * last.
    */
   public static String asSingleString(Collection strings)
   {
      if(strings == null)
         return "";
      
      StringBuffer buffer = new StringBuffer();
      for(Iterator iter = strings.iterator(); iter.hasNext(); )
      {
         if(buffer.length() > 0)
            buffer.append(COLLECTION_ELEMENT_SEPARATOR);
         
         buffer.append(iter.next());
      }
      
      return buffer.toString();
   }
}
