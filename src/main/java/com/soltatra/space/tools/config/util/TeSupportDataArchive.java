/*
 * Builds a zip of support data for this installation. The constructor chooses a destination
 * directory and creates a new empty zip file named from the host, the given id and the current
 * time, then hands it to setFile. build() then adds data, log and conf paths under both the local
 * root and "../Server/", the captured output of each platform command in COMMANDS under sysinfo/,
 * and a manifest text. Callers may also add a failure list. close() finishes the zip and renames
 * archives that are too large for email by adding an FTP_Only_ prefix.
 */
package com.soltatra.space.tools.config.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class TeSupportDataArchive extends TeZipArchiveBuilder
{

  /**
   * Used only in the zip file name; the pattern runs from year down to second, followed by a
   * numeric zone offset.
   */
  protected static final String DATE_FORMAT = "yyyyMMddHHmmssZ";
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  private String m_ticketId;
  private File m_destinationDir;

  private static final String BASE_FILE_NAME = "te_support";
  /**
   * 500 × 1024 × 1024 = 524,288,000 bytes; close() renames any archive larger than this.
   */
  private static final int EMAIL_FILE_SIZE = (1024 * 1024) * 500;
  /**
   * Used when the constructor gets a null destination; ${tw.home} is resolved by
   * ConfPropsUtil.expand.
   */
  private static final String DEFAULT_DIR_PATH = "${tw.home}/tmp/tmpfilemgr";

  /**
   * Filled once at class load by buildCommandsList; list order is the order in which
   * addSysinfoToArchive runs the commands.
   */
  private static final List<NamedCommand> COMMANDS = new ArrayList<NamedCommand>();
  static
  {
    buildCommandsList();
  }

  private static final String COMMAND_ARCHIVE_PATH = "sysinfo/";
  /**
   * Accepts 1 to 255 characters made of word characters, dots and hyphens; any other version text
   * is reported as "(Unknown)".
   */
  private static final Pattern TRIPWIRE_VERSION_VALIDATION_PATTERN = Pattern.compile("[\\w\\.\\-_]{1,255}");

  /**
   * Cached result of getTeVersion, read and written only inside that synchronized method.
   */
  private static String sm_version = null;

  /**
   * On Unix, absolutePathForExecutable searches a fixed list of directories and returns null if
   * the tool is not found. That null stays in args[0] and makes addSysinfoToArchive skip the
   * command. On Windows it returns the bare name, so the system resolves it.
   */
  private static void buildCommandsList()
  {
    COMMANDS.add(new NamedCommand(
        "netstat-an",
        new String[] {
          SystemProcess.absolutePathForExecutable("netstat"),
          "-an"
        }
        ));
    COMMANDS.add(new NamedCommand(
        "netstat-rn",
        new String[] {
            SystemProcess.absolutePathForExecutable("netstat"),
            "-rn"
        }
        ));

    // The third command depends on the platform: ipconfig /all on Windows, netstat -in on HP-UX,
    // and ifconfig -a everywhere else.
    if (SystemUtil.isWindows())
    {
      COMMANDS.add(new NamedCommand(
          "ipconfig-all",
          new String[] {
            "ipconfig",
            "/all",
          }
          ));
    }
    else if (SystemUtil.isHpux())
    {
      COMMANDS.add(new NamedCommand(
          "netstat-in",
          new String[] {
            SystemProcess.absolutePathForExecutable("netstat"),
            "-in",
          }
          ));
    } else
    {
      COMMANDS.add(new NamedCommand(
          "ifconfig-a",
          new String[] {
            SystemProcess.absolutePathForExecutable("ifconfig"),
            "-a",
          }
          ));
    }

    if (SystemUtil.isWindows())
    {
      COMMANDS.add(new NamedCommand(
          "systeminfo",
          new String[] {
            "systeminfo",
          }
          ));
    } else
    {
      COMMANDS.add(new NamedCommand(
          "uname-a",
          new String[] {
            SystemProcess.absolutePathForExecutable("uname"),
            "-a",
          }
          ));
    }

    // Expanded and made absolute once. It is listed with cmd /c dir on Windows, quoted so that
    // spaces survive, and with ls -l elsewhere. ls is passed by bare name, so it is never skipped
    // as unresolved.
    final String activeMqKahadbPath =
        new File(ConfPropsUtil.expand("${tw.home}/data/activemq/kahadb")).getAbsolutePath();

    if (SystemUtil.isWindows())
    {
      COMMANDS.add(new NamedCommand(
          "dir-activemq-kahadb",
          new String[] {
            "cmd",
            "/c",
            "dir \"" + activeMqKahadbPath + '"',
          }
          ));
    }
    else
    {
      COMMANDS.add(new NamedCommand(
          "ls-l-activemq-kahadb",
          new String[] {
            "ls",
            "-l",
            activeMqKahadbPath,
          }
          ));
    }
  }

  /**
   * The zip file is created here, before build() runs, so an IOException from the constructor
   * means no archive exists. A null destination path falls back to DEFAULT_DIR_PATH.
   */
  public TeSupportDataArchive(String ticketId, String destinationPath)
  throws IOException
  {
    super();

    m_ticketId = ticketId;

    if (destinationPath == null)
      m_destinationDir = new File(ConfPropsUtil.expand(DEFAULT_DIR_PATH));
    else
      m_destinationDir = new File(destinationPath);

    setFile(createZipFile());
  }


  /**
   * Steps run in a fixed order: the local locations, the "../Server/" locations, the command
   * outputs, and last the manifest.
   */
  public void build()
    throws IOException
  {
    addRelativeBasicLocations("");
    addRelativeBasicLocations("../Server/");

    addSysinfoToArchive();
    addSupportManifest();
  }

  /**
   * pfx is either "" or "../Server/" and is prepended to each relative path. Only data/log is
   * filtered, so that .zip and .xml files in it are left out.
   */
  private void addRelativeBasicLocations(String pfx)
    throws IOException
  {
    FilenameFilter noZipNorXml =
      new FilenameFilter(){
        public boolean accept(File dir, String name) {
          return (!name.endsWith(".zip") && !name.endsWith(".xml"));
        }
      };

    addRelativeLocation(pfx + "data/amgr");

    addRelativeLocation(pfx + "data/bridge");

    addRelativeLocation(pfx + "data/config");

    // no *.xml, no *.zip
    addRelativeLocation(pfx + "data/log", noZipNorXml);

    // data/security/security.properties
    addRelativeLocation(pfx + "data/security/security.properties");

    // conf files
    addRelativeLocation( pfx + "bin/agent.conf");
    addRelativeLocation( pfx + "bin/server.conf");
    addRelativeLocation( pfx + "bin/user.conf");
  }

  /**
   * Creates any missing parent directories and deletes an existing file of the same name. If
   * createNewFile still returns false, it throws an IOException naming the canonical path.
   */
  private File createZipFile()
    throws IOException
  {
    String fileName = zipFileName(m_ticketId);
    if (!m_destinationDir.exists()) m_destinationDir.mkdirs();

      File outputFile = new File(m_destinationDir, fileName);
      if (outputFile.exists())
      {
        outputFile.delete();
      }
    if (!outputFile.createNewFile())
    {
      throw new IOException("Could not create destination file: " + outputFile.getCanonicalPath());
    }

    return outputFile;
  }

  /**
   * Runs each command synchronously, capturing its stdout and stderr in memory, and stores them as
   * an entry such as "sysinfo/netstat-an". An interrupt affects only that command and the loop
   * goes on. An IOException from starting a process stops the whole method.
   */
  private void addSysinfoToArchive()
    throws IOException
  {
    Iterator cmds = COMMANDS.iterator();

    while (cmds.hasNext())
    {
      NamedCommand cmd = (NamedCommand)cmds.next();
      // A tool absolutePathForExecutable did not find has a null path and is passed over.
      if (cmd.getArgs()[0] == null)
        continue;
      SystemProcess process = new SystemProcess(cmd.getArgs());

      SystemProcess.CaptureInputHandler stdErr = new SystemProcess.CaptureInputHandler();
      SystemProcess.CaptureInputHandler stdOut = new SystemProcess.CaptureInputHandler();

      process.setStdIoHandlers(stdOut, stdErr);

      try
      {
        process.execAndWait();
        byte[] zipContents = assembleCommandOutput(stdOut.getBytes(), stdErr.getBytes(), StringUtil.asSingleString(cmd.getArgs(), " "));
        addNamedBytes(COMMAND_ARCHIVE_PATH + cmd.getName(), zipContents);
      }
      catch (InterruptedException e)
      {
        /* Just print the exception and continue with the next command */
        e.printStackTrace();
      }

    }
  }

  /**
   * The result reads: "Result of command: <args joined by spaces>", a line break, "Standard Out:",
   * a line break, the stdout bytes, "Standard Error:", a line break, then the stderr bytes. Header
   * text is encoded with the platform default charset.
   */
  private byte[] assembleCommandOutput(byte[] stdout, byte[] stderr, String cmd)
  {
    String header = "Result of command: " + cmd + LINE_SEPARATOR + "Standard Out:";
    byte[] fullContents = ArrayUtil.concatenate(header.getBytes(), LINE_SEPARATOR.getBytes());
    fullContents = ArrayUtil.concatenate(fullContents, stdout);
    header = "Standard Error:" + LINE_SEPARATOR;
    fullContents = ArrayUtil.concatenate(fullContents, header.getBytes());
    fullContents = ArrayUtil.concatenate(fullContents, stderr);
    return fullContents;
  }

    /**
     * The id line is written only for a non-empty id. If hostname lookup failed, StringBuffer
     * appends the text "null". The version line has no trailing separator.
     */
    public void addSupportManifest()
        throws IOException
    {
      StringBuffer contents = new StringBuffer();
      contents.append("Acme Support Data Archive").append(LINE_SEPARATOR);

      if (m_ticketId != null && m_ticketId.length() !=0)
        contents.append("Support Ticket ID: ").append(m_ticketId).append(LINE_SEPARATOR);

      contents.append("Hostname: ").append(getHostname()).append(LINE_SEPARATOR);
      contents.append("Timestamp: ").append(getTimestampString()).append(LINE_SEPARATOR);
      contents.append("TE version: ").append(getTeVersion());

      addNamedBytes("Acme_Support_Manifest.txt", contents.toString().getBytes());
    }

  /**
   * An empty array adds no entry. Otherwise it writes a title line followed by one name per line.
   */
  public void addFailureList(String[] nameList) throws IOException
  {
    if (nameList.length < 1)
      return;

    StringBuffer contents = new StringBuffer();

    contents.append("Acme Support Data Archive Node Failure List").append(LINE_SEPARATOR);

    for (int i=0;i<nameList.length;i++)
    {
      contents.append(nameList[i]);
      contents.append(LINE_SEPARATOR);
    }

    addNamedBytes("Node_Failure_List.txt", contents.toString().getBytes());
  }

    /**
     * Uses UTC and the US locale, so the manifest timestamp does not depend on the machine's zone;
     * the file name uses the default zone instead.
     */
    private String getTimestampString()
    {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

  /**
   * super.close() runs first so that the file length checked here is final. After the rename,
   * m_outputFile refers to the new name.
   */
  public void close()
  throws IOException
  {
    super.close();

    if (m_outputFile.length() > EMAIL_FILE_SIZE)
    {
      String newFilename = "FTP_Only_" + m_outputFile.getName();
      File newFile = new File(m_outputFile.getParentFile(), newFilename);
      m_outputFile.renameTo(newFile);
      m_outputFile = newFile;
    }
  }

  /**
   * For host "db1" and id "42" this gives te_support_db1_ticket_id_42_<timestamp>.zip. A null host
   * or an empty id drops that part.
   */
  private String zipFileName(String ticketId)
  {
      String fileName = BASE_FILE_NAME;

      String hostName = getHostname();
      if (hostName != null) fileName += "_" + hostName;

      if (ticketId != null && ticketId.length() != 0)
        fileName += "_ticket_id_" + ticketId;

      fileName += "_" + new SimpleDateFormat(DATE_FORMAT).format(new Date()) + ".zip";

      return fileName;
  }

  /**
   * Returns null if the local host cannot be resolved, after printing the stack trace.
   */
  private String getHostname()
  {
      String name = null;
      try
      {
          name = InetAddress.getLocalHost().getCanonicalHostName();
      }
      catch (UnknownHostException e)
      {
          e.printStackTrace();
      }
      return name;
  }


  /**
   * The first call reads the version file. Later calls return the cached value, including
   * "(Unknown)", since that is non-null too.
   */
  private static synchronized String getTeVersion()
  {
      if (sm_version != null)
      {
          return sm_version;
      }

      sm_version = getVersionFromFile();

      return sm_version;
  }


    private static String getVersionFromFile()
    {
        Properties versionProps = getVersionPropertyFromFile();

        String version = versionProps.getProperty("version");
        if (isVersionStringValid(version))
        {
            return version;
        }
        return "(Unknown)";
    }

    /**
     * If the file cannot be opened or read, the empty Properties object is returned.
     * getVersionFromFile then gets null and reports "(Unknown)".
     */
    private static Properties getVersionPropertyFromFile()
    {
        Properties versionProps = new Properties();
        try (FileInputStream in = new FileInputStream(ConfPropsUtil.expand("${tw.home}${/}data${/}version")))
        {
            versionProps.load(in);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return versionProps;
    }

    private static boolean isVersionStringValid(String version)
    {
        return version != null && TRIPWIRE_VERSION_VALIDATION_PATTERN.matcher(version).matches();
    }

  /**
   * Pairs the archive entry name with the command's argument array. args[0] may be null when the
   * executable was not found.
   */
  private static class NamedCommand
  {
    private String[] m_args;
    private String m_name;

    private NamedCommand(String name, String[] args)
    {
      m_name = name;
      m_args = args;
    }

    public String[] getArgs()
    {
      return m_args;
    }

    public String getName()
    {
      return m_name;
    }
  }
}
