/*
 * Reports the Build-Version manifest attribute of the tw-launcher.jar entry on the JVM class path.
 * The main method first finds that jar's path in java.class.path, then opens the jar and reads its
 * manifest. It prints the value, or "null" when the manifest or attribute is missing.
 */
package com.soltatra.kernel.bootstrap;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Utility class for examining the Vantage
 * jars to determine the current version.
 *
 */
public class VersionChecker
{
    public static void main (String[] args) throws IOException
    {
        String version = extractVersion (findJarInClasspath ("tw-launcher.jar"));
        
        System.out.println ("" + version);
    }
    
    
    
    public static String extractVersion (File jar) throws IOException
    {
        JarFile jarFile = new JarFile (jar);
        
        Manifest mf;
        try
        {
            mf = jarFile.getManifest ();
        }
        finally
        {
            // The jar is closed in finally, so the handle is released even if reading the manifest
            // throws. The attributes read afterwards come from the Manifest object already
            // returned.
            jarFile.close ();
        }
        if (mf == null)
        {
            return null;
        }
        
        Attributes attribs = mf.getMainAttributes ();
        if (attribs == null)
        {
            return null;
        }
        
        return attribs.getValue ("Build-Version");
    }
    
    
    
    public static File findJarInClasspath (String filebase)
    {
        String cp = System.getProperty ("java.class.path");
        
        // This matches the first occurrence of filebase as a plain substring anywhere in the path
        // string, not as a whole entry name.
        int baseIdx = cp.indexOf (filebase);
        if (baseIdx == -1)
        {
            throw new RuntimeException ("Could not find " + filebase + " in classpath!");
        }
        
        int endIdx = cp.indexOf (File.pathSeparatorChar, baseIdx);
        if (endIdx == -1)
        {
            endIdx = cp.length ();
        }
        
        // the entry starts right after the last separator before the match
        int startIdx = cp.lastIndexOf (File.pathSeparatorChar, baseIdx);
        startIdx = (startIdx == -1) ? 0 : startIdx + 1;
        
        // With ':' as separator and cp "a.jar:lib/tw-launcher.jar:b.jar", baseIdx is 10, endIdx is
        // 25 and the separator before the match is at 5. That gives the substring 6..25,
        // "lib/tw-launcher.jar".
        String filename = cp.substring (startIdx, endIdx);
        return new File (filename);
    }
}
