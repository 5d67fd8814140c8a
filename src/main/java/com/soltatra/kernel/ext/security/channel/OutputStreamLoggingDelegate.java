/*
 * Passes each write, flush and close straight to the wrapped stream after recording it on the
 * SocketLogEmitter singleton, prefixed by the socket identifier.
 */
package com.soltatra.kernel.ext.security.channel;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamLoggingDelegate extends OutputStream
{
	private String m_socketIdentifier;
	private OutputStream m_outputStream;

	private void record(final String string)
	{
		SocketLogEmitter.getInstance().record(m_socketIdentifier + "," + string);
	}

	public OutputStreamLoggingDelegate(final String socketIdentifier, final OutputStream outputStream)
	{
		m_socketIdentifier = socketIdentifier;
		m_outputStream = outputStream;
	}

	/**
	 * Closes this output stream and releases any system resources associated with this stream.
	 */
	public void close() throws IOException
	{
		record("close,outputStream");
		m_outputStream.close();
	}

	/**
	 * Flushes this output stream and forces any buffered output bytes to be written out.
	 */
	public void flush() throws IOException
	{
		record("flush");
		m_outputStream.flush();
	}

	/**
	 * Writes the specified byte to this output stream.
	 */
	public void write(int b) throws IOException
	{
		// A single-byte write is always logged with length 1, not the byte's value.
		record("write,1");
		m_outputStream.write(b);
	}

	/**
	 * Writes b.length bytes from the specified byte array to this output stream.
	 */
	public void write(byte[] b) throws IOException
	{
		// Every entry is recorded before delegating, so it appears even when the write then
		// throws. It holds the requested length, not a confirmed count.
		record("write" + "," + b.length);
		m_outputStream.write(b);
	}

	/**
	 * Writes len bytes from the specified byte array starting at offset off to this output stream.
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		record("write" + "," + len);
		m_outputStream.write(b, off, len);
	}
}
