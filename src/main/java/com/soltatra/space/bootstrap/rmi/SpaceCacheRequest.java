/*
 * Writes a download into a sibling file with a .part suffix. When the caller closes the body
 * stream, that file is renamed over the cache entry and stamped with the server's modification
 * time. abort and commit share m_done, so at most one of them acts and a half-written download
 * never replaces the entry.
 */
package com.soltatra.space.bootstrap.rmi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CacheRequest;

/**
 * Stores a codebase download in the RMI cache. The body is written beside the entry and takes its
 * place, with the server's modification time, once the download is complete.
 */
public class SpaceCacheRequest extends CacheRequest
{
	private final File m_file;
	private final long m_lastModified;
	private final File m_partFile;
	private OutputStream m_body;
	private boolean m_done;

	public SpaceCacheRequest(File file, long lastModified)
	{
		m_file = file;
		m_lastModified = lastModified;
		m_partFile = new File(file.getPath() + ".part");
	}

	public synchronized OutputStream getBody() throws IOException
	{
		if (m_body == null)
		{
			m_file.getParentFile().mkdirs();
			m_body = new FileOutputStream(m_partFile)
			{
				public void close() throws IOException
				{
					super.close();
					commit();
				}
			};
		}
		return m_body;
	}

	public synchronized void abort()
	{
		// Set before the close below, whose override calls commit, so commit returns at once and
		// the part file is deleted instead of renamed.
		m_done = true;
		if (m_body != null)
		{
			try { m_body.close(); } catch (IOException e) {}
		}
		m_partFile.delete();
	}

	private synchronized void commit() throws IOException
	{
		if (m_done)
			return;
		m_done = true;

		m_file.delete();
		if (!m_partFile.renameTo(m_file))
			throw new IOException("Could not store " + m_file);

		if (m_lastModified > 0)
			m_file.setLastModified(m_lastModified);
	}
}
