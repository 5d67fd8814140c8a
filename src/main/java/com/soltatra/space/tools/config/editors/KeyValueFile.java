/*
 * Holds key/value settings in a Properties map next to the lines read from a file, so edits can be
 * written back in their loaded order. A subclass's load(BufferedReader) fills m_props and m_lines.
 * Callers then read and change values through get, put, remove and the enumerated helpers. store
 * walks m_lines first, copying keyless lines as they were and writing each key that is still set
 * at its first loaded position, then appends keys added since. File streams are decoded and
 * encoded with the optional charset.
 */
package com.soltatra.space.tools.config.editors;

import com.soltatra.space.tools.config.util.ConfUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public abstract class KeyValueFile
{
   /**
    * Null means readers and writers use the platform default encoding.
    */
   private String                m_charset = null;
   protected Properties          m_props   = new Properties();
   /**
    * Loaded lines in file order; store drops a keyed line whose key is no longer in m_props.
    */
   protected ArrayList<LineData> m_lines   = new ArrayList<LineData>();

   public static class LineData
   {
      public String m_line;
      public String m_key;
      public String m_include;

      public LineData(String line)
      {
         m_line = line;
      }
   }

   protected KeyValueFile()
   {
   }

   protected KeyValueFile(String charset)
   {
      m_charset = charset;
   }

   /**
    * Closing the reader in the private load also closes this file stream once parsing ends.
    */
   public void load(File file) throws IOException
   {
      load(new FileInputStream(file));
   }

   public void store(File file) throws IOException
   {
      store(new FileOutputStream(file));
   }

   public boolean remove(String key)
   {
      return put(key, null);
   }

   /**
    * 
    * @param key
    * @param value if null, then remove the key
    * @return true if the value changed; for convenience, false if both old & new
    *         values are null
    */
   public boolean put(String key, String value)
   {
      // Removing returns true only when the key held a value.
      if (value == null)
         return m_props.remove(key) != null; // if there was a value, then we've changed it
      // Example: put("a","x") with a absent returns true because setProperty returns null;
      // repeating it returns false because the old value equals the new one.
      return !value.equals(m_props.setProperty(key, value));
   }

   public String get(String key)
   {
      return m_props.getProperty(key);
   }

   public void putEnumerated(String metakey, List values)
   {
      // Writes keys metakey.1 to metakey.1000, filling the first slots from the list and removing
      // the later ones, so a shorter list leaves no stale entries; for [a,b] under x it sets x.1=a
      // and x.2=b and removes x.3 to x.1000.
      for (int i = 0; i < 1000; i++)
      {
         // enumerated keys are numbered from 1, as read by getEnumerated
         String key = metakey + "." + (i + 1);
         if (i < values.size())
            m_props.put(key, values.get(i));
         else
            m_props.remove(key);
      }
   }

   public List getEnumerated(String metakey)
   {
      ArrayList<String> retval = new ArrayList<String>();

      // Reads from metakey.1 upward and stops at the first missing index, so a gap hides every
      // later entry; indices above 999 are never read.
      for (int i = 1; i < 1000; i++)
      {
         String key = metakey + "." + i;
         String val = m_props.getProperty(key);
         if (val == null)
            break;
         retval.add(val);
      }

      return retval;
   }

   public Set getKeys()
   {
      // The Properties key set is a live view, so removing a key from it removes that setting.
      return m_props.keySet();
   }

   public List getLines()
   {
      // A shallow copy: callers can change the list without touching m_lines, but the LineData
      // objects are shared.
      return (ArrayList<LineData>)m_lines.clone();
   }

   private synchronized void load(InputStream stream) throws IOException
   {
      BufferedReader in = null;

      try
      {
         if (m_charset == null)
            in = new BufferedReader(new InputStreamReader(stream));
         else
            in = new BufferedReader(new InputStreamReader(stream, m_charset));
         load(in);
      }
      finally
      {
         if (in != null)
         {
            try
            {
               in.close();
            }
            catch (Exception ex)
            {
            } // ignore; we're in a finally
         }
      }
   }

   private void store(OutputStream stream) throws IOException
   {
      BufferedWriter out = null;

      try
      {
         if (m_charset == null)
            out = new BufferedWriter(new OutputStreamWriter(stream));
         else
            out = new BufferedWriter(new OutputStreamWriter(stream, m_charset));
         store(out);
      }
      finally
      {
         if (out != null)
         {
            try
            {
               out.close();
            }
            catch (Exception ex)
            {
            } // ignore; we're in a finally
         }
      }
   }

   /**
    * Hooks that let subclasses unescape loaded text, and escape keys (escapeSpace true) or values
    * on save; here they return the text unchanged.
    */
   protected String loadConvert(String text)
   {
      return text;
   }

   protected String saveConvert(String text, boolean escapeSpace)
   {
      return text;
   }

   public abstract void load(BufferedReader reader) throws IOException;

   protected void store(BufferedWriter out) throws IOException
   {
      synchronized (this)
      {
         // write all of the properties we can find, as well as stuff that we loaded, 
         // with the stuff we loaded in the right order

         // First write out all of the (potentially) ordered keys, including comments
         HashSet<String> usedKeys = new HashSet<String>();

         Iterator iter = m_lines.iterator();
         while (iter.hasNext())
         {
            LineData lineData = (LineData)iter.next();
            // Lines without a key, such as comments or blanks, are copied as they were.
            if (lineData.m_key == null)
               ConfUtils.writeln(out, lineData.m_line);
            else
            {
               String rawKey = lineData.m_key;
               // A key loaded on several lines is written only at its first position, with its
               // current value; a removed key's line is dropped.
               if (m_props.containsKey(rawKey) && !usedKeys.contains(rawKey))
               {
                  usedKeys.add(rawKey);
                  String key = saveConvert(rawKey, true);
                  String val = saveConvert(m_props.getProperty(rawKey), false);
                  ConfUtils.writeln(out, key + "=" + val);
               }
            }
         }

         // Second write out any keys that weren't in the original list
         Enumeration e = m_props.keys();
         // Keys not seen in m_lines were added after loading and follow in the Hashtable's
         // enumeration order, which is unspecified.
         while (e.hasMoreElements())
         {
            String key = (String)e.nextElement();

            // add returns false for keys already written in the first pass, so none is written
            // twice.
            if (usedKeys.add(key))
            {
               String val = (String)m_props.get(key);

               key = saveConvert(key, true);
               val = saveConvert(val, false);
               ConfUtils.writeln(out, key + "=" + val);
            }
         }
      }
      // Flushes so everything buffered reaches the underlying stream.
      out.flush();
   }
}
