/*
 * Collects socket activity lines from the logging delegates and writes them to a log file opened
 * when the class loads. Each record gets a millisecond timestamp; with tw.socket.log.raw.data set
 * it is written as is. Otherwise records are grouped by socket name into a linked list that starts
 * with a new record, and the close record turns that list into one summary line. All entry goes
 * through the synchronized record method, which guards the map, the open-socket counter and the
 * shared print stream. With tw.socket.log.daily set, the file is swapped for a freshly named one
 * once a day.
 */
package com.soltatra.kernel.ext.security.channel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 *
 * Writes socket activity records, either as raw lines or as one summary
 * line per socket when it is closed.
 */
public final class SocketLogEmitter
{
    private static SocketLogEmitter ourInstance = new SocketLogEmitter();
    public final static String New             = "new";
    public final static String SetTcpNoDelay  = "setTcpNoDelay";
    public final static String Flush          = "flush";
    public final static String SetKeepAlive   = "setKeepAlive";
    public final static String GetOutputStream= "getOutputStream";
    public final static String GetInputStream = "getInputStream";
    public final static String Write          = "write";
    public final static String Read           = "read";
    public final static String GetSoTimeout   = "getSoTimeout";
    public final static String SetSoTimeout   = "setSoTimeout";
    public final static String GetInetAddress = "getInetAddress";
    public final static String MarkSupported  = "markSupported";
    public final static String GetPort        = "getPort";
    public final static String GetLocalPort   = "getLocalPort";
    public final static String Close          = "close";
    public final static String Accept         = "accept";
    /**
     * This null initializer runs before the static block at the end of the class, which then opens
     * the stream; if that block were moved above this line, the null would overwrite the opened
     * stream.
     */
    private static PrintStream m_printStream = null;
    /**
     * Counts sockets whose new record was seen but whose close has not yet been; each summary
     * reports it after the closing socket has been subtracted.
     */
    private int m_openSocketCount;

    /* Daily Log File Operation */
    private final static boolean dailyLogFiles = Boolean.getBoolean( "tw.socket.log.daily" );
    private final static boolean rawData = Boolean.getBoolean( "tw.socket.log.raw.data" );
    private static long oneDay = 24 * 60 * 60 * 1000;
    /**
     * Set when the class loads, so the first switch comes 86,400,000 ms after loading, not at
     * midnight.
     */
    private static long nextFileChangeTime = System.currentTimeMillis() + oneDay;

    public static SocketLogEmitter getInstance()
    {
        return ourInstance;
    }

    private SocketLogEmitter()
    {
    }

    private static String getFileName()
    {
        GregorianCalendar calTime = new GregorianCalendar();

        // The name joins tw.socket.log with the day, month, year, hour and minute, so two
        // rotations within the same minute append to one file.
        return System.getProperty("tw.socket.log") + "_" +
            calTime.get(Calendar.DAY_OF_MONTH) + "_" +
            (calTime.get(Calendar.MONTH) + 1) + "_" +
            calTime.get(Calendar.YEAR) + "_" +
            calTime.get(Calendar.HOUR_OF_DAY) + "_" +
            calTime.get(Calendar.MINUTE) + ".log";
    }

    private final void emitLogLine( String line )
    {
        // When the file could not be opened there is no stream, so lines are dropped while record
        // keeps tracking sockets.
        if (m_printStream != null)
        {
            m_printStream.println( line );
            m_printStream.flush();

            // Checked only after a line is written, so rotation waits for the next log activity
            // past the deadline; the deadline moves forward only when the new file opens.
            if (dailyLogFiles && System.currentTimeMillis() > nextFileChangeTime)
            {
                m_printStream.println( "EOF" );
                m_printStream.close();

                try
                {
                    m_printStream = new PrintStream(new FileOutputStream( getFileName(), true)); // append == true
                    nextFileChangeTime = System.currentTimeMillis() + oneDay;
                }
                catch (FileNotFoundException e)
                {
                    System.err.println(e.getMessage());
                }
            }
        }
    }

    public final synchronized void record( String line )
    {
        String string = System.currentTimeMillis() + "," + line;

        /* Raw data: system property tw.socket.log.raw.data
         */
        if (rawData)
        {
            emitLogLine( string );
            return;
        }

        // Parsing expects the timestamp, name and method as the first three comma-separated
        // fields, so a name that itself holds a comma would shift them.
        SocketDataList socketDataList = new SocketDataList(string);
        SocketDataList existingSocketDataList =
            (SocketDataList) m_hashMap.get(socketDataList.getName());

        if (existingSocketDataList == null)
        {
            // Records for an unknown name are dropped unless they are new, so a socket whose new
            // record was missed is never summarised.
            if (socketDataList.getMethod().equals(New))
            {
                m_hashMap.put(socketDataList.getName(), socketDataList);
                m_openSocketCount++;
            }
        }
        else
        {
            // A repeated new for a name already tracked is appended to the existing list rather
            // than starting a fresh one.
            existingSocketDataList.add(socketDataList);

            if (socketDataList.getMethod().equals(Close))
            {
                processRefined(existingSocketDataList);
            }
        }
    }

    /**
     * Walks the list once. A read with count -1 adds to the read count but not to bytes read. For
     * new at 1000, read 10, read -1, write 5 and close at 1600, the line is 1600,name,2,10,1,5,600
     * followed by the remaining open count.
     */
    private void processRefined(SocketDataList socketDataList)
    {
        m_openSocketCount--;

        String name = socketDataList.getName();
        int totalReads = 0;
        int totalBytesRead = 0;
        int totalWrites = 0;
        int totalBytesWritten = 0;
        long closeTime = 0;
        long newTime = 0;

        SocketDataList index = socketDataList;

        while (index != null)
        {
            String method = index.getMethod();

            if (method.equals(New))
            {
                newTime = index.getTimeStamp();
            }
            else if (method.equals(Read))
            {
                totalReads++;
                int count = index.getCount();

                if (count != -1)
                {
                    totalBytesRead += count;
                }
            }
            else if (method.equals(Write))
            {
                totalWrites++;
                totalBytesWritten += index.getCount();
            }
            else if (method.equals(Close))
            {
                closeTime = index.getTimeStamp();
            }

            index = index.getNext();
        }

        emitLogLine(
            closeTime + "," +
            name + "," +
            totalReads + "," +
            totalBytesRead + "," +
            totalWrites + "," +
            totalBytesWritten + "," +
            (closeTime - newTime) + "," +
            m_openSocketCount
        );

        // Removing the entry lets the same name start a new list with a later new record.
        m_hashMap.remove(socketDataList.getName());
    }

    private HashMap m_hashMap = new HashMap();

    private class SocketDataList
    {
        private long m_timeStamp;
        private String m_name;
        private String m_method;
        private String m_additionalInformation;
        private SocketDataList m_next;

        public SocketDataList(String line)
        {
            StringTokenizer stringTokenizer = new StringTokenizer(line, ",");
            // A missing field throws NoSuchElementException and a non-numeric timestamp throws
            // NumberFormatException; both escape record to its caller.
            m_timeStamp = new Long((String) stringTokenizer.nextElement());
            m_name = (String) stringTokenizer.nextElement();
            m_method = (String) stringTokenizer.nextElement();
            // Defaults to 0 so that getCount still works for methods logged without a value.
            m_additionalInformation = "0";

            if (stringTokenizer.hasMoreElements())
            {
                m_additionalInformation = (String) stringTokenizer.nextElement();
            }

            m_next = null;
        }

        public long getTimeStamp() { return m_timeStamp; }

        public int getCount()
        {
            // Throws NumberFormatException if the extra field is not an integer; processRefined
            // calls this only for Read and Write records.
            return new Integer( m_additionalInformation );
        }

        public String getAdditionalInfo()
        {
            return m_additionalInformation;
        }

        public SocketDataList getNext()
        {
            return m_next;
        }

        public String getName() { return m_name; }

        public String getMethod() { return m_method; }

        /**
         * Walks to the tail on every append, so the cost grows with the number of records already
         * held for that socket.
         */
        public void add(SocketDataList socketDataList)
        {
            SocketDataList index = this;

            while (index.m_next != null)
            {
                index = index.m_next;
            }

            index.m_next = socketDataList;
        }
    }

    static
    {
        try
        {
            m_printStream = new PrintStream(new FileOutputStream(getFileName(), true)); // true means append to file
        }
        catch (FileNotFoundException e)
        {
            System.err.println(e.getMessage());
        }
    }
}
