/*
 * Base for conf editors, with a check for whether the JVM reports an x86_64 or amd64 architecture,
 * ignoring case.
 */
package com.soltatra.space.tools.config.editors;

import java.util.regex.Pattern;

public abstract class AbstractConfEditor implements ConfEditor
{
   protected boolean is64bitPlatform()
   {
      return Pattern.compile("^(x86_64|amd64)", Pattern.CASE_INSENSITIVE).matcher(System.getProperty("os.arch")).matches();
   }
}
