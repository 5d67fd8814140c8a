/*
 * Answers a cached codebase request from a file. getHeaders builds a fresh header map from the
 * file's size and modification time at the moment of the call, and getBody opens a new stream on
 * each call, which the caller closes.
 */
package com.soltatra.space.bootstrap.rmi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CacheResponse;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A codebase download answered from a file in the RMI cache.
 */
public class SpaceCacheResponse extends CacheResponse
{
	private final File m_file;

	public SpaceCacheResponse(File file)
	{
		m_file = file;
	}

	/**
	 * The headers of a plain 200 reply for the file; the null key holds the status line.
	 */
	public Map<String, List<String>> getHeaders() throws IOException
	{
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		// The null key is where HttpURLConnection header maps keep the status line.
		headers.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
		headers.put("Content-Length", Collections.singletonList(Long.toString(m_file.length())));
		headers.put("Last-Modified", Collections.singletonList(RMIResponseCache.convertTimeStamp(m_file.lastModified())));
		return headers;
	}

	public InputStream getBody() throws IOException
	{
		return new FileInputStream(m_file);
	}
}
