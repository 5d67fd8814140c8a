package com.soltatra.kernel.i5os;

import java.io.CharConversionException;
import java.io.IOException;

public class I5OSSystem
{
	/**
	 * Loading TIRANTE here makes every native method usable once the class is loaded. A failure
	 * while loading, such as a missing service program, ends the JVM with status 73.
	 */
	static
	{
		try
        {
			System.loadLibrary("TIRANTE");
		}
        catch(Throwable le)
        {
			System.err.println ("Error loading service program TIRANTE");
			le.printStackTrace ();
			System.exit (73);
		}
	}
	
	public static native String receiveMessage(String queue, String library, int timeoutSeconds)
                                               throws CharConversionException, I5OSException;
	public static native void   sendMessage(String message)
                                            throws CharConversionException, I5OSException;
	public static native int    getCcsid(String fileName) throws java.io.IOException;
	public static native void   runCL(String cmd, boolean crtPgmFlg)
                                      throws CharConversionException, I5OSException;
	
	public static void runCL(String cmd) throws CharConversionException, I5OSException
    {
		runCL(cmd, true);
	}
	
	
	/**
	 * Maps a CCSID to the java.nio.charset.Charset name.
     */
    public static String getCharsetName(int ccsid)
    {
		// 1208 maps to UTF-8, 1200 and 13488 both map to UTF-16, and any other value becomes an
		// IBM- name.
		if (ccsid == 1208)
			return "UTF-8";
		else if (ccsid == 1200 || ccsid == 13488)
			return "UTF-16";
		else
        {
			StringBuffer buffer = new StringBuffer("IBM-");
			// Values below 100 get one leading zero, so 37 gives "IBM-037" and 500 gives
			// "IBM-500".
			if (ccsid < 100)
				buffer.append('0');
			buffer.append(ccsid);
			return buffer.toString();
		}
	}
	
	/**
	 * Returns the charset name for a given file.
     */
    public static String getCharsetName(String filename) throws IOException
    {
		return getCharsetName(getCcsid(filename));
	}
}
