/*
 * Pairs a file with its archive entry name, computed once in the constructor from tw.home as it is
 * at that moment.
 */
package com.soltatra.space.tools.config.util;

import java.io.File;

/**
 * A file of the install and its archive entry name: the path relative to tw.home, with '/'.
 */
public class EntryName
{
    private final File m_file;
    private final String m_entryName;

    /** location is relative to tw.home. */
    public EntryName(String location)
    {
        this(new File(ConfFileUtil.getTWHome(), location));
    }

    public EntryName(File file)
    {
        m_file = file;
        String home = ConfFileUtil.getTWHome().getAbsolutePath();
        String path = file.getAbsolutePath();
        // Matching home plus a separator keeps /opt/tw2/x from counting as inside /opt/tw; a file
        // outside the install keeps its absolute path, with '/' separators.
        if (path.startsWith(home + File.separator))
        {
            path = path.substring(home.length() + 1);
        }
        // Example: tw.home=/opt/tw and /opt/tw/data/config/a.properties give
        // data/config/a.properties.
        m_entryName = path.replace(File.separatorChar, '/');
    }

    public File getFile()
    {
        return m_file;
    }

    public String getEntryName()
    {
        return m_entryName;
    }
}
