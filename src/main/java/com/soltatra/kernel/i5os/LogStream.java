package com.soltatra.kernel.i5os;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>LogStream</code> implements a log file stream.
 * This class implements log file rolling.
 * Three System properties are used:<br>
 * <ul>
 * <li><code>tw.wrapper.logfile</code> = base logfile name
 * <li><code>tw.wrapper.logfile.maxfiles</code> = maximum number of log files to create
 * <li><code>tw.wrapper.logfile.maxsize</code> = maximum size before log rolling
 * </ul>
 *
 */
class LogStream extends FilterOutputStream
{
	private File    m_baseFile;
	private long    m_maxSize;
	private int     m_maxFiles;

	/**
	 * Constructor.
	 *
	 * @throws IOException Indicates an I/O error occurred.
	 * @throws FileNotFoundException Indicates the log file could not be created or opened.
	 * @see java.io.FileOutputStream#FileOutputStream(java.io.File)
	 */
	public LogStream() throws IOException, FileNotFoundException
	{
		// No stream exists yet. out is assigned only after the size properties have been read.
		super(null);
		
		// tw.wrapper.logfile must be set, because the File constructor rejects a null name.
		m_baseFile = new File(System.getProperty("tw.wrapper.logfile"));
		m_maxFiles = Integer.getInteger("tw.wrapper.logfile.maxfiles", 10).intValue();
		String maxSizeText = System.getProperty("tw.wrapper.logfile.maxsize");
		// tw.wrapper.logfile.maxsize must also be set, since the matcher needs text. The leading
		// digits give the size, and a following k or m scales it: "512k" gives 524288 bytes and
		// "3M" gives 3145728. Text not starting with a digit falls back to 2M.
		Matcher matcher = Pattern.compile("^(\\d+)([kKmM])*.*$").matcher(maxSizeText);
		long multiplier = 1;
		if (matcher.matches())
		{
			if (matcher.group(2) != null)
			{
				char multiplierChar = matcher.group(2).charAt(0);
				if (multiplierChar == 'k' || multiplierChar == 'K')
				{
					multiplier = 1024;
				}
				else if (multiplierChar == 'm' || multiplierChar == 'M')
				{
					multiplier = 1048576;
				}
			}
			m_maxSize = Long.parseLong(matcher.group(1)) * multiplier;
		}
		else
		{
			m_maxSize = 2097152L; // 2M;
		}
		// Append mode keeps an existing log's content across restarts.
		out = new FileOutputStream(m_baseFile, true);
	} /* LogStream() */
	
	/**
	 * Construct a rolling log <code>File</code> by appending an integer. Only the current
	 * <code>File</code>, i.e <code>m_baseFile</code>, is limited to <code>m_maxSize</code> bytes.
	 */
	private File logFile(int fileNum) throws IOException
	{
		return new File(m_baseFile.getCanonicalPath() + "-" + fileNum);
	}
	
	/**
	 * Creates a new log <code>File</code> when the current <code>File</code> gets too large.
	 * Closes current <code>File</code> and renames the other files.
	 * @throws IOException 
	 */
	private void rollLogFiles() throws IOException
	{
		// After a roll, base-1 holds the previous base file and older files move up one number.
		// Base plus rolled files never exceed maxFiles, and the file at the highest number is
		// dropped.
		if (out != null)
		{
			out.close();
		}
		
		if (m_maxFiles > 1)
		{
			ArrayList logCollection = new ArrayList();
			File currentLogFile = logFile(1);		// rolled files start at suffix -1
			logCollection.add(currentLogFile);
			
			for (int index = 2; index < m_maxFiles; index++)
			{
				// The list grows only while each file exists. It therefore ends at the first
				// missing number or at maxFiles-1, and that last entry is the one slot to free.
				if (currentLogFile.exists())
				{
					currentLogFile = logFile(index);
					logCollection.add(currentLogFile);
				}
				else
				{
					break;
				}
			}
			
            // Deleting the last entry frees its name, so no rename below targets an existing file.
            currentLogFile.delete();
			// Working from the end backwards shifts each file up before its own name is reused.
			for (int index = logCollection.size() - 1; index > 0; index--)
			{
				File fromFile = (File) logCollection.get(index - 1);
				File toFile = (File) logCollection.get(index);
				if (!fromFile.renameTo(toFile))
				{
					throw new IOException("Error renaming log file " +
                        fromFile.getCanonicalPath() + " to " + toFile.getCanonicalPath());
				}
			}
			File fromFile = m_baseFile;
			File toFile = (File) logCollection.get(0);
			if (!fromFile.renameTo(toFile))
			{
				throw new IOException("Error renaming log file " +
                    fromFile.getCanonicalPath() + " to " + toFile.getCanonicalPath());
			}
		}
		else
		{
			// With maxFiles of 1 or less no rolled copy is kept, and the base file is just
			// restarted.
			m_baseFile.delete();
		}
		
		// The new base file opens truncated.
		out = new FileOutputStream(m_baseFile, false);
	} /* rollLogFiles() */
	
	/**
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException
	{
		if (m_baseFile.length() + 1 >= m_maxSize)
		{
			rollLogFiles();
		}
		out.write(b);
	} /* write(int) */
	
	/**
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		// A write that would bring the base file to maxSize or beyond rolls first. The base file
		// stays below maxSize unless a single write is itself that large.
		if (m_baseFile.length() + len >= m_maxSize)
		{
			rollLogFiles();
		}
		out.write(b, off, len);
	} /* write(byte[], int, int) */
}
