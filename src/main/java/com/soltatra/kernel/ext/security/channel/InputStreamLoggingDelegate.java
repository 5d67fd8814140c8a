/*
 * Passes every stream operation straight to the wrapped stream and records most calls on the
 * SocketLogEmitter singleton. Each entry has the form "id,operation,value", e.g. "sock1,read,42".
 */
package com.soltatra.kernel.ext.security.channel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an input stream, delegating each call to it and recording the call and its result
 * with the SocketLogEmitter, prefixed by the socket identifier.
 */
public class InputStreamLoggingDelegate extends InputStream
{
	InputStream m_inputStream;
	String m_socketIdentifier;

	/**
	 * Every entry is prefixed with the socket identifier, so the entries of interleaved sockets
	 * can be told apart.
	 */
	private void record(final String string)
	{
		SocketLogEmitter.getInstance().record(m_socketIdentifier + "," + string);
	}

	public InputStreamLoggingDelegate(final String socketIdentifier, final InputStream inputStream)
	{
		m_socketIdentifier = socketIdentifier;
		m_inputStream = inputStream;
	}

	/**
	 * Returns the number of bytes that can be read from this input stream without blocking.
	 */
	public int available() throws IOException
	{
		// The only forwarded call that is never recorded.
		return m_inputStream.available();
	}

	/**
	 * Reads the next byte of data from the input stream.
	 */
	public int read() throws IOException
	{
		int i = m_inputStream.read();
		// Recorded after the call, so a thrown IOException leaves no entry, and end of stream
		// appears as "read,-1". This entry holds the byte value itself, while the array reads
		// below record a byte count under the same "read" tag.
		record("read" + "," + i);
		return i;
	}

	/**
	 * Closes this input stream and releases any system resources associated with the stream.
	 */
	public void close() throws IOException
	{
		// Recorded before delegating, so the close is logged even if closing throws.
		record("close" + ",inputStream");
		m_inputStream.close();
	}

	/**
	 * Repositions this stream to the position at the time the mark method was last called on this input stream.
	 */
	public synchronized void reset() throws IOException
	{
		record("reset");
		m_inputStream.reset();
	}

	/**
	 * Tests if this input stream supports the mark and reset methods.
	 */
	public boolean markSupported()
	{
		record("markSupported");
		return m_inputStream.markSupported();
	}

	/**
	 * Marks the current position in this input stream.
	 */
	public synchronized void mark(int readlimit)
	{
		record("mark" + "," + readlimit);
		m_inputStream.mark(readlimit);
	}

	/**
	 * Skips over and discards n bytes of data from this input stream.
	 */
	public long skip(long n) throws IOException
	{
		long value = m_inputStream.skip(n);
		// Records the number of bytes actually skipped, which may be fewer than n.
		record("skip" + "," + value);
		return value;
	}

	/**
	 * Reads some number of bytes from the input stream.
	 */
	public int read(byte[] b) throws IOException
	{
		int value = m_inputStream.read(b);
		record("read" + "," + value);
		return value;
	}

	/**
	 * Reads up to len bytes of data from the input stream into an array of bytes.
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		int value = m_inputStream.read(b, off, len);
		record("read" + "," + value);
		return value;
	}

}
