/*
 * Closes streams quietly, accepting null, and copies one stream into another in 8192-byte chunks
 * until the end of input.
 */
package com.soltatra.space.tools.config.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers of the configuration tools.
 */
public class ConfStreamUtil
{
    /** Closes the stream, if any, ignoring a failure to close. */
    public static void close(Closeable stream)
    {
        if (stream == null)
        {
            return;
        }
        // Used in finally blocks, so a close failure never hides the exception that caused the
        // cleanup.
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            // nothing left to do with a stream that cannot be closed
        }
    }

    /** Copies the input to its end into the output, which is left open. */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
        {
            out.write(buf, 0, n);
        }
        // Only flushed: the caller still owns both streams and closes them.
        out.flush();
    }
}
