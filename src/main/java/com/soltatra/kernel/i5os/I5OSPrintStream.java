/*
 * Print stream for OS/400 whose bytes always go to a LogStream first. When the constructor flag is
 * set, the same bytes are also decoded and gathered in m_line until a newline, and each finished
 * non-blank line is sent through I5OSSystem.sendMessage. Both write overloads feed one
 * synchronized queue, so lines from several threads are assembled under a single lock.
 */
package com.soltatra.kernel.i5os;

import java.io.IOException;
import java.io.PrintStream;

/**
 * The stdout and stderr of a process on OS/400: written through {@link LogStream} to the rolling
 * log named by tw.wrapper.logfile and, when asked for, line by line to the message queue.
 */
public class I5OSPrintStream extends PrintStream
{
    private final boolean m_logToMessageQueue;

    private final StringBuilder m_line = new StringBuilder();

    public I5OSPrintStream(boolean logToMessageQueue) throws IOException
    {
        // Autoflush is on, so println and byte-array writes reach the log without an explicit
        // flush.
        super(new LogStream(), true);
        m_logToMessageQueue = logToMessageQueue;
    }

    public void write(int b)
    {
        super.write(b);
        if (m_logToMessageQueue)
        {
            queue(new String(new byte[] { (byte) b }));
        }
    }

    public void write(byte[] buf, int off, int len)
    {
        super.write(buf, off, len);
        if (m_logToMessageQueue)
        {
            queue(new String(buf, off, len));
        }
    }

    /**
     * Each complete line goes to the message queue; a failure to send is written to the log.
     */
    private synchronized void queue(String text)
    {
        // Example: writing "ab\ncd" sends "ab" and keeps "cd" here until a later write supplies
        // its newline.
        m_line.append(text);
        int end;
        while ((end = m_line.indexOf("\n")) >= 0)
        {
            // trim drops a trailing carriage return, so CRLF line ends send the same text as LF.
            String line = m_line.substring(0, end).trim();
            m_line.delete(0, end + 1);
            if (line.length() > 0)
            {
                try
                {
                    I5OSSystem.sendMessage(line);
                }
                catch (Exception e)
                {
                    // straight to the log, so the failure is not queued again
                    try
                    {
                        out.write(("Unable to send to the message queue: " + e + "\n").getBytes());
                    }
                    catch (IOException ioe)
                    {
                        // ignored
                    }
                }
            }
        }
    }
}
