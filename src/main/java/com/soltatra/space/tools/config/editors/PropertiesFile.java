/*
 * Fills two structures inherited from KeyValueFile: m_lines keeps every physical line in order,
 * comments and blanks included, and m_props holds the parsed values. Each entry's joined lines are
 * parsed by java.util.Properties, so escapes and separators behave exactly as the JDK reads them.
 * saveConvert is the reverse step.
 */
package com.soltatra.space.tools.config.editors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

/**
 * A KeyValueFile in the java.util.Properties format (ISO-8859-1, \\uXXXX escapes). Comments,
 * blank lines and the order of keys are kept on store.
 */
public class PropertiesFile extends KeyValueFile
{
   public PropertiesFile()
   {
      super("ISO-8859-1");
   }

   /**
    * Adds the lines of reader: comment and blank lines are kept as they are, each key/value line
    * (with its continuation lines) is parsed as java.util.Properties does.
    */
   @Override
   public void load(BufferedReader reader) throws IOException
   {
      String line;
      while ((line = reader.readLine()) != null)
      {
         String trimmed = line.trim();
         // A line whose first non-blank character is # or ! is a comment even if it ends in a
         // backslash, as in java.util.Properties.
         if (trimmed.length() == 0 || trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!')
         {
            m_lines.add(new LineData(line));
            continue;
         }

         StringBuilder logical = new StringBuilder(line);
         // Continuation lines are joined with a newline, so the Properties parser sees one entry
         // and the stored line keeps its original layout.
         while (endsWithContinuation(line) && (line = reader.readLine()) != null)
            logical.append('\n').append(line);

         Properties parsed = new Properties();
         parsed.load(new StringReader(logical.toString()));
         LineData data = new LineData(logical.toString());
         for (String key : parsed.stringPropertyNames())
         {
            data.m_key = key;
            m_props.setProperty(key, parsed.getProperty(key));
         }
         m_lines.add(data);
      }
   }

   /**
    * Adds the values of stream, but none of its lines: store then writes them after the loaded
    * lines.
    */
   public void loadSansComments(InputStream stream) throws IOException
   {
      Properties parsed = new Properties();
      parsed.load(stream);
      m_props.putAll(parsed);
   }

   /**
    * Escapes text so that java.util.Properties reads it back unchanged.
    *
    * @param escapeSpace true for a key, whose spaces and separator characters must all be escaped
    */
   @Override
   protected String saveConvert(String text, boolean escapeSpace)
   {
      StringBuilder buf = new StringBuilder(text.length() * 2);
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         switch (c)
         {
            case ' ':
               // A leading space is escaped even in a value, because the Properties reader skips
               // whitespace before a value; inner spaces in a value stay plain.
               buf.append(i == 0 || escapeSpace ? "\\ " : " ");
               break;
            case '\\':
               buf.append("\\\\");
               break;
            case '\t':
               buf.append("\\t");
               break;
            case '\n':
               buf.append("\\n");
               break;
            case '\r':
               buf.append("\\r");
               break;
            case '\f':
               buf.append("\\f");
               break;
            case '=':
            case ':':
            case '#':
            case '!':
               // In a key these characters would end the key or start a comment, so they get a
               // backslash; in a value they are written as they are.
               if (escapeSpace)
                  buf.append('\\');
               buf.append(c);
               break;
            default:
               if (c < 0x20 || c > 0x7e)
                  buf.append(String.format("\\u%04X", (int)c));
               else
                  buf.append(c);
         }
      }
      return buf.toString();
   }

   private static boolean endsWithContinuation(String line)
   {
      int backslashes = 0;
      for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--)
         backslashes++;
      // An odd count of trailing backslashes continues the line: "a\" continues, while "a\\" ends
      // with an escaped backslash.
      return backslashes % 2 == 1;
   }
}
