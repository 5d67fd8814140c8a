/*
 * Caches HTTP GET downloads in a local directory, storing each at a relative path that the server
 * names in a custom response header. On each lookup, get sends a HEAD request and reuses the
 * stored file only if the server's MD5 header matches the file's digest, or, without that header,
 * if the lengths are equal and the modification times differ by at most two seconds. put caches
 * only responses that carry the path header, and it refuses any path that resolves outside the
 * cache directory. initialize installs the cache JVM-wide unless a system property disables it.
 */
package com.soltatra.space.bootstrap.rmi;

import com.soltatra.kernel.util.PropertyExpander;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.util.encoders.Base64;

public class RMIResponseCache extends ResponseCache
{
	public static final String CACHEABLE_PATH_HEADER = "X-TW-CACHEABLE-PATH";
	public static final String CACHEABLE_MD5_HEADER = "X-TW-CACHEABLE-MD5";
	/**
	 * The value may contain the home placeholder, which getCacheDir expands on every call.
	 */
	public static final String CACHE_DIR = System.getProperty("tw.rmi.cache.dir", "${tw.home}/data/rmicache");
	public static final boolean CACHE_ENABLED = !Boolean.getBoolean("tw.rmi.cache.disabled");

	private static final String TOMCAT_TIMESTAMP_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
	private static final long WINDOWS_FILEMOD_GRANULARITY = 2000L;

	public RMIResponseCache()
	{
		// Creates the cache directory up front so cached files have a place to go.
		getCacheDir().mkdirs();
	}

	public static void initialize()
	{
		if (CACHE_ENABLED)
			ResponseCache.setDefault(new RMIResponseCache());
	}

	public CacheResponse get(URI uri, String method, Map rqstHeaders) throws IOException
	{
		// Non-GET requests, including the HEAD probe that createHeaderInfo sends, get null and are
		// fetched normally.
		if (!"GET".equals(method))
			return null;

		// Each lookup costs one HEAD round trip to read the server's current headers.
		HeaderInfo headInfo = createHeaderInfo(uri);

		if (!checkCacheValidity(headInfo))
			return null;

		return new SpaceCacheResponse(headInfo.getFile());
	}

	public CacheRequest put(URI uri, URLConnection con) throws IOException
	{
		if (!(con instanceof HttpURLConnection))
			return null;

		HttpURLConnection httpCon = (HttpURLConnection)con;

		if (!"GET".equals(httpCon.getRequestMethod()))
			return null;

		HeaderInfo headInfo = createHeaderInfo(uri, httpCon);
		File file = headInfo.getFile();

		// With no path header, or a path that escapes the cache directory, the response is not
		// cached.
		if (file == null)
			return null;

		return new SpaceCacheRequest(file, headInfo.getLastModified());
	}

	private boolean checkCacheValidity(HeaderInfo headInfo) throws IOException
	{
		File file = headInfo.getFile();

		if ((file == null) || !file.isFile())
			return false;

		String curMD5 = headInfo.getMd5();

		if (curMD5 != null)
		{
			// If the file cannot be read, the digest comes back null, which never equals the
			// header, so the entry is rejected.
			String cacheMD5 = calcMD5Hash(file);

			if (!curMD5.equals(cacheMD5))
				return false;
		}
		else
		{
			// A server that omits the length gives -1, which never equals a file length, so the
			// entry counts as stale.
			int cacheLength = (int) file.length();
			int curLength = headInfo.getContentLength();

			if (curLength != cacheLength)
				return false;

			long cacheModified = file.lastModified();
			long curModified = headInfo.getLastModified();

			// Example: server time 10000 ms and file time 11500 ms differ by 1500, within 2000, so
			// the file is reused; at 12500 ms the gap is 2500 and the file is rejected.
			if (Math.abs(curModified - cacheModified) > WINDOWS_FILEMOD_GRANULARITY)
				return false;
		}

		return true;
	}

	public static File getCacheDir()
	{
		return new File(PropertyExpander.expandString(CACHE_DIR)).getAbsoluteFile();
	}

	/* Converts an epoch timestamp into a tomcat-style one */
	public static String convertTimeStamp(long value)
	{
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
		// US locale and GMT fix the day and month names and the offset.
		SimpleDateFormat format = new SimpleDateFormat(TOMCAT_TIMESTAMP_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		return format.format(new Date(value));
	}

	/* Computes the md5 hash of a given file and returns a base64 encoded tomcat-style hash */
	public static String calcMD5Hash(File file)
	{
		DigestInputStream dis = null;

		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			dis = new DigestInputStream(new FileInputStream(file), digest);

			byte[] buf = new byte[2048];

			// read through the whole file so the digest sees every byte
			while (dis.read(buf) != -1) {}

			// The 16-byte digest becomes 24 Base64 characters, which must match the server's
			// header text exactly.
			return new String(Base64.encode(dis.getMessageDigest().digest()));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (dis != null)
			{
				try { dis.close(); } catch (Exception ex) {}
			}
		}

		return null;
	}

	private static HeaderInfo createHeaderInfo(URI uri) throws IOException
	{
		HttpURLConnection con = null;

		try
		{
			con = (HttpURLConnection)uri.toURL().openConnection();
			// HEAD fetches headers only, so no body is downloaded.
			con.setRequestMethod("HEAD");

			return createHeaderInfo(uri, con);
		}
		finally
		{
			if (con != null)
			{
				// The probe connection is dropped whether or not reading the headers succeeded.
				try { con.disconnect(); } catch (Exception ex) {}
			}
		}
	}

	private static HeaderInfo createHeaderInfo(URI uri, HttpURLConnection con) throws IOException
	{
		return new HeaderInfo(uri, con);
	}

	private static class HeaderInfo
	{
		private String m_path;
		private String m_md5;
		private long m_lastModified;
		private int m_contentLength;
		private URI m_uri;

		public HeaderInfo(URI uri, HttpURLConnection con)
		{
			m_uri = uri;
			m_path = con.getHeaderField(CACHEABLE_PATH_HEADER);
			m_md5 = con.getHeaderField(CACHEABLE_MD5_HEADER);
			// A missing Last-Modified header gives 0, and a missing length gives -1.
			m_lastModified = con.getLastModified();
			m_contentLength = con.getContentLength();
		}

		public String getPath() { return m_path; }

		public File getFile()
		{
			if (m_path != null)
			{
				File base = RMIResponseCache.getCacheDir();
				File file = new File(base, m_path);
				// The containment check rejects header paths such as ../other that resolve outside
				// the cache directory.
				if (isWithin(base, file))
					return file;
			}
			
			 return null;
		}

		private static boolean isWithin(File base, File file)
		{
			try
			{
				String basePath = base.getCanonicalPath();
				// The trailing separator keeps a sibling such as rmicache2 from passing as inside
				// rmicache; a path that resolves to the base itself also fails.
				String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
				return file.getCanonicalPath().startsWith(prefix);
			}
			catch (IOException e)
			{
				return false;
			}
		}

		public String getMd5() { return m_md5; }
		public long getLastModified() { return m_lastModified; }
		public int getContentLength() { return m_contentLength; }
		public URI getURI() { return m_uri; }
	}
}
