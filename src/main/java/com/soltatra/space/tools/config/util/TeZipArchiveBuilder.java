/*
 * Builds a ZIP archive written either to a file or to a caller's stream, compressing every entry
 * with deflate at its highest level. Callers add content through addRelativeLocation (a single
 * file or a whole directory tree located by EntryName), addNamedFile or addNamedBytes, then call
 * close to finish the archive. Directory trees are walked recursively, and each directory is
 * written as an entry ending in "/" before its children. On the tree path, an entry the zip stream
 * rejects, such as a duplicate name, is skipped together with its contents. Tracing reaches Dbg
 * only when the debug system property is set.
 */
package com.soltatra.space.tools.config.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class TeZipArchiveBuilder
{
    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
     * case; otherwise trace does nothing.
     */
    public static final boolean DEBUG = Boolean.getBoolean("com.soltatra.common.zip.debug");

    public static final boolean ARCHIVE_CREATE_SERVER_DIR = true;

    /**
     * This field and the zip stream below are set together by setFile or the stream constructor,
     * and both stay null after the no-arg constructor until setFile runs.
     */
    protected OutputStream m_outputStream = null;
    protected ZipOutputStream m_zipOutputStream = null;
    protected File m_outputFile = null;

    public TeZipArchiveBuilder()
    {
        super();
    }

    public TeZipArchiveBuilder(File destinationFile) throws IOException
    {
        this();
        this.setFile(destinationFile);
    }

    public TeZipArchiveBuilder(OutputStream destinationStream)
    {
        this();
        assert destinationStream != null;
        m_outputStream = destinationStream;
        m_zipOutputStream = new ZipOutputStream(m_outputStream);
        setZipOptions();
    }

    public void setFile(File destinationFile) throws IOException
    {
        // The builder can be bound to a file only once; a second call throws IllegalStateException
        // instead of opening another stream.
        if (m_outputFile == null)
        {
            if (!destinationFile.exists())
                destinationFile.createNewFile();
            m_outputFile = destinationFile;
            m_outputStream = new FileOutputStream(destinationFile);
            m_zipOutputStream = new ZipOutputStream(m_outputStream);
            setZipOptions();
        }
        else
            throw new IllegalStateException("File has already been set");
    }

    public File getFile()
    {
        return m_outputFile;
    }

    public boolean addRelativeLocation(String location) throws IOException
    {
        return this.addRelativeLocation(location, null);
    }

    public boolean addRelativeLocation(String location, FilenameFilter filter) throws IOException
    {
        EntryName en = new EntryName(location);

        File file = en.getFile();
        if (!file.exists())
            return false;

        if (file.isDirectory())
            insertDirectory(en, filter);
        else
        {
            // The filter sees the parent directory and the whole location string as given, not the
            // bare file name; a rejection returns false and writes nothing.
            if (filter != null)
            {
                if (!filter.accept(file.getParentFile(), location))
                    return false;
            }
            insertFile(en);
        }
        return true;
    }

    public void close() throws IOException
    {
        // The zip stream is closed first so it can write its closing directory into the still-open
        // underlying stream.
        ConfStreamUtil.close(m_zipOutputStream);
        ConfStreamUtil.close(m_outputStream);
    }

    public void addNamedBytes(String name, byte[] input) throws IOException
    {
        // This goes straight to putNextEntry rather than addZipEntry, so no "../" is stripped and
        // a duplicate name throws ZipException to the caller.
        m_zipOutputStream.putNextEntry(new ZipEntry(name));
        m_zipOutputStream.write(input);
    }
    
    public void addNamedFile(String name, File source) throws IOException
    {
    	trace("Adding named file: " + name + " from " + source.getAbsolutePath());
    	addZipEntry(name);
    	addFileContents(source);
    }

    private void insertDirectory(EntryName directoryEntry, FilenameFilter filter) throws IOException
    {
        File dir = directoryEntry.getFile();
        
        File files[] = dir.listFiles(filter);
        // listFiles returns null when the directory cannot be read.
        if (files == null)
        {
            // a directory that cannot be listed is archived without its contents
            trace("   cannot list directory: " + dir.getAbsolutePath());
            files = new File[0];
        }
        trace("Adding directory: " + directoryEntry.getEntryName());
        // The directory's own entry is written before any child, so parents come first in the
        // archive.
        insertFile(directoryEntry);
        for (File file : files)
        {
            EntryName fileEntry = new EntryName(file);
            if (file.isDirectory() && !dir.equals(file))
                insertDirectory(fileEntry, filter);
            else
                insertFile(fileEntry);
        }
    }

    private void insertFile(EntryName entryName) throws IOException
    {
        trace("Adding file: " + entryName.getEntryName());

        File inFile = entryName.getFile();

        // The trailing "/" marks a directory entry, which carries no data.
        if (inFile.isDirectory())
            addZipEntry(entryName.getEntryName() + "/");
        else
        {
            boolean added = addZipEntry(entryName.getEntryName());
            if (added)  // only add contents if entry was added, i.e. no dups
                addFileContents(entryName.getFile());
            else
            {
                trace("   skipping contents for file: " + entryName.getEntryName());
            }
        }
    }

    private boolean addZipEntry(String entryName) throws IOException
    {
        String pfx = "../";
        // Only one leading "../" is removed: "../conf/a.xml" becomes "conf/a.xml", while "../../x"
        // becomes "../x".
        if(entryName.startsWith(pfx))
        {
            entryName = entryName.substring(pfx.length());
        }

        ZipEntry entry = new ZipEntry(entryName);
        boolean retval = true;
        try
        {
    		m_zipOutputStream.putNextEntry(entry);
    	}
        catch(ZipException e)
        {
        	trace("      exception: "+e.getMessage());
        	// Rejected names come back as false instead of an exception, so a directory walk keeps
        	// going past a duplicate.
        	retval = false;
        }
        return retval;
    }

    private void addFileContents(File source) throws IOException
    {
        InputStream is = null;
        try
        {
            is = new FileInputStream(source);
            // Bytes go into whichever entry is currently open, so this must follow a successful
            // addZipEntry.
            ConfStreamUtil.copy(is, m_zipOutputStream);
        }
        finally
        {
            // The input file is closed even when the copy fails.
            ConfStreamUtil.close(is);
        }
    }

    private void setZipOptions()
    {
        m_zipOutputStream.setMethod(ZipEntry.DEFLATED);
        m_zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
    }

    private void trace(String msg)
    {
        if (DEBUG)
        {
            Dbg.trace(msg);
        }
    }
}
