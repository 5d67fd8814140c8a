package com.soltatra.space.tools.config.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * POJO interface to a <code>java.lang.Process</code> created using <code>java.lang.Runtime.exec(.)</code>.
 * 
 */
class SystemProcess
{
    /**
     * Enabled with -Dcom.soltatra.space.tools.config.util.SystemProcess.DEBUG=true.
     */
    static final boolean DEBUG = Boolean.getBoolean(SystemProcess.class.getName()+".DEBUG");
  private static final String SHELL_COMMAND = "/bin/sh";

  private boolean m_hasRun = false;
    private String m_command = null;
    private String[] m_args = null;
    private File m_dir = null;
    private boolean m_isComplexCommand = false;


    private InputStreamHandler m_stdOutHandler;
    private InputStreamHandler m_stdErrHandler;
  private Thread m_stdOutThread;
  private Thread m_stdErrThread;


    // set when running
    private Process m_process;

  /**
   * Searched in this order by absolutePathForExecutable, and the first match wins.
   */
  private static final List<String> UNIX_PATH = new ArrayList<String>();

  static
  {
    UNIX_PATH.add("/bin");
    UNIX_PATH.add("/usr/bin");
    UNIX_PATH.add("/usr/local/bin");
    UNIX_PATH.add("/opt/local/bin");
    UNIX_PATH.add("/opt/bin");
    UNIX_PATH.add("/sbin");
    UNIX_PATH.add("/usr/sbin");
    UNIX_PATH.add("/usr/local/sbin");
    UNIX_PATH.add("/opt/local/sbin");
    UNIX_PATH.add("/opt/sbin");
  }

  /**
     * Construct given a command and a directory.
     * @param command  the command to run
     * @param dir  the directory to run the command in
     * 
     * 
     */
    public SystemProcess(String command, File dir)
    {
        if (null==command || command.trim().equals("")) {
            throw new IllegalArgumentException("Command cannot be null or empty");
        }
        m_command = command;
        m_dir = dir;
      // A '|' or '>' anywhere routes the command through /bin/sh. Otherwise Runtime.exec splits
      // the string on whitespace, so quoting is not honoured.
      if (command.indexOf('|') != -1 || command.indexOf('>') != -1)
      {
        m_isComplexCommand = true;
      }
    }

    /**
     * Constructor which only takes a command
     * @param command  as described in the other constructor.
     */
    public SystemProcess(String command)
    {
        this(command, null);
    }

    /**
     * Construct given an array of program and arguments, and a
     * directory to run the process in.
     * @param args  the program and arguments
     * @param dir  the directory to run the command in
     * 
     * 
     */
    public SystemProcess(String[] args, File dir)
    {
        if (null==args || args.length < 1) {
            throw new IllegalArgumentException("Args cannot be null or empty");
        }
        m_args = args;
        m_dir = dir;
    }

    /**
     * Construct given an array of program and arguments
     * @param args  as described in other constructor
     */
    public SystemProcess(String[] args)
    {
        this(args, null);
    }

    /**
     * Set the handler for the process's stdout.  This must be
     * set prior to calling one of the exec*() methods.
     * @param handler The stdout handler to set.
     **/
    public void setStdOutHandler(InputStreamHandler handler)
    {
      // Asserts only run with -ea. Each handler is meant to be set once, before exec.
      assert m_stdOutHandler == null;
      m_stdOutHandler = handler;
    }

    /**
     * Set the handler for the process's stderr.  This must be
     * set prior to calling one of the exec*() methods.
     * @param handler  the stderr handler to set
     **/
    public void setStdErrHandler(InputStreamHandler handler)
    {
      assert m_stdErrHandler == null;
      m_stdErrHandler = handler;
    }

    /** 
     * Convenience method that sets stdout and stderr handlers.
     * @param stdOut stdout handler
     * @param stdErr stderr handler
     **/
    public void setStdIoHandlers(
        InputStreamHandler stdOut,
        InputStreamHandler stdErr)
    {
      setStdOutHandler(stdOut);
      setStdErrHandler(stdErr);
    }

    /**
     * Get the currently set stdout handler.
     * @return the currently set stdout handler, or null if none is set.
     **/
    public InputStreamHandler getStdOutHandler()
    {
      return m_stdOutHandler;
    }

    /** 
     * Get the currently set stderr handler.
     * @return the currently set stderr handler, or null if none is set.
     **/
    public InputStreamHandler getStdErrHandler()
    {
      return m_stdErrHandler;
    }

  /**
   * Start the process.  If appropriate stdio handlers
   * have not been set then the corresponding streams
   * from the spawned process will be ignored.
   * @throws IllegalStateException if this instance has already been run.
   * @throws IOException if an error occurs trying to start the native process
   */
  public synchronized void exec()
    throws IllegalStateException, IOException
  {
    // Closing stdin at once gives the child EOF. For shell commands this ends the script the shell
    // reads.
    ConfStreamUtil.close(execWithStdIn());
  }

  /**
   * Start the process.  If appropriate stdio handlers have not been
   * set then the corresponding streams from the spawned process will
   * be ignored.
   * 
   * @return the stream connected to the spawned process's stdin
   * 
   * @throws IllegalStateException if this instance has already been run.
   * @throws IOException if an error occurs trying to start the native process
   */
  public synchronized OutputStream execWithStdIn()
    throws IllegalStateException, IOException
  {
    // One-shot: a second exec on the same instance always throws.
    if (m_hasRun) {
      throw new IllegalStateException("This process has already been run");
    }
    try {
      m_process = runtimeExec();
      Process process = m_process;

      // The process's stdout and stderr are read on background threads even with no handler.
      // Unread output could fill the pipe and block the child.
      if (m_stdOutHandler == null) {
        m_stdOutHandler = new DiscardInputHandler();
      }
      m_stdOutThread = new HandlerThread(
          "SystemProcess: stdout",
          m_stdOutHandler,
          process.getInputStream());
      m_stdOutThread.start();

      if (m_stdErrHandler == null) {
        m_stdErrHandler = new DiscardInputHandler();
      }
      m_stdErrThread = new HandlerThread(
          "SystemProcess: stderr",
          m_stdErrHandler,
          process.getErrorStream());
      m_stdErrThread.start();

      m_hasRun = true;

      // Ownership of the stdin stream passes to the caller, who must close it. A shell command
      // only finishes reading its input on EOF.
      return process.getOutputStream();
    }
    finally {
      // Set even when runtimeExec throws, so a failed start cannot be retried on this instance.
      m_hasRun = true;
    }
  }

  /**
   * Feeds one process stream to a handler on its own thread. Handler exceptions are only traced,
   * never passed to the caller.
   */
  private class HandlerThread extends Thread
  {
    InputStreamHandler m_handler;
    InputStream m_inputstream;

    HandlerThread(
        String name,
        InputStreamHandler handler,  
        InputStream inputstream
        )
    {
      super(name);
      m_handler = handler;
      m_inputstream = inputstream;
    }

    public void run()
    {
      try {
        m_handler.handle(m_inputstream);
      }
      catch (Exception e) {
        Dbg.trace(e);
      }
    }
  }

    /**
     * Wait for launched process to end.
     * @return The process's return code.
   * @throws IllegalStateException if this instance has not yet been run.
   * @throws InterruptedException if {@link Process#waitFor} is interrupted.
     */
    public synchronized int waitFor()
        throws InterruptedException
    {
      if (!m_hasRun) {
        throw new IllegalStateException("This process has not been run yet.");
      }
        // Joining both reader threads after the exit code means handlers have consumed all output
        // by the time this returns.
        int returnCode = m_process.waitFor();
        m_stdOutThread.join();
        m_stdErrThread.join();
        return returnCode;
    }

  /**
   * Execute and wait for process completion
   * 
   * @return return code of spawned process
   * 
   * @throws IllegalStateException if this instance has already been run
   * @throws IOException if an error occurs trying to start the native process
   * @throws InterruptedException if {@link Process#waitFor} is interrupted.
   */
  public int execAndWait()
    throws
      IllegalStateException,
      IOException,
      InterruptedException
  {
    // exec closes stdin first, so a child waiting on input sees EOF rather than hanging.
    exec();
    return waitFor();
  }

    /**
     * Safe to call after exec() or at any time.  Always safe to call. If the process is running 
     * it should be terminated.
     */
    public void safeDestroy()
    {
        // Does nothing before exec. Not synchronized, so it can be called while another thread is
        // blocked in waitFor.
        if (m_process != null)
        {
            try
            {
                m_process.destroy();
            }
            catch (Throwable t)
            {
                /* nothing */
            }
        }

    }

  /**
   * On Windows the name is returned unchanged. Elsewhere it returns the absolute path of the first
   * UNIX_PATH entry holding that file, or null if none does.
   */
  public static String absolutePathForExecutable(String executable)
  {
    if (SystemUtil.isWindows())
    {
      return executable;
    }

    Iterator searchPaths = UNIX_PATH.iterator();
    while(searchPaths.hasNext())
    {
      String basePath = (String)searchPaths.next();
      File binary = new File(basePath + '/' + executable);

      // Directories are skipped, but execute permission is not checked.
      if (binary.exists() && binary.isFile())
      {
        return binary.getAbsolutePath();
      }

    }

    return null;
  }

    private Process runtimeExec()
        throws IOException
    {
        Process process = null;
      if (null != m_command) {
        if (DEBUG) Dbg.trace("SystemProcess: executing '"+m_command+"'");
        // The shell is started with no arguments, so it takes the command from stdin. The bytes
        // use the platform default charset.
        if (m_isComplexCommand)
        {
          // pipes and redirects need a shell, so the command is fed to its stdin
          process = Runtime.getRuntime().exec(SHELL_COMMAND, null, m_dir);
          OutputStream os = process.getOutputStream();
          os.write(m_command.getBytes());
          os.flush();
        } else
        {
          process = Runtime.getRuntime().exec(m_command, null, m_dir);
        }
      } else {
        if (DEBUG) {
          Dbg.trace("SystemProcess: executing '");
          // Trace output shows the arguments space-separated, with no quoting.
          for (int i=0; i<m_args.length; i++) {
            Dbg.out(m_args[i]+" ");
          }
          Dbg.trace("'");
        }
        process = Runtime.getRuntime().exec(m_args, null, m_dir);
      }
        return process;
    }

  /**
   * Implements InputStreamHandler by discarding the InputStream.
   **/
  public static class DiscardInputHandler implements InputStreamHandler
  {
    private static final int READ_BUFFER_LENGTH = 4096;

    private boolean m_debug = false;

    public DiscardInputHandler()
    {
      this(false);
    }
    public DiscardInputHandler(boolean debug)
    {
      m_debug = debug;
    }
    public void handle(InputStream inputStream)
    {
      InputStream input = new BufferedInputStream(inputStream);

      try {
        byte[] buf = new byte[READ_BUFFER_LENGTH];
        int read;
        while ((read = input.read(buf)) != -1) {
          if (m_debug) {
            for (int i=0; i < read; ++i) {
              System.out.print((char)buf[i]);
            }
          }
        }
      }
      catch (IOException e) {
        Dbg.trace(e);  // print stack trace and swallow.
      }
      finally {
        ConfStreamUtil.close(input);
      }
    }
  }

  /**
   * Implements InputStreamHandler by capturing the stream output, then making it available for later digestion as a byte array.
   */
  public static class CaptureInputHandler implements InputStreamHandler
  {
    private ByteArrayOutputStream m_os;

    public CaptureInputHandler (int bufferSize)
    {
      m_os = new ByteArrayOutputStream(bufferSize);
    }

    public CaptureInputHandler ()
    {
      m_os = new ByteArrayOutputStream();
    }

    public void handle(InputStream inputStream)
    {
      InputStream input = new BufferedInputStream(inputStream);

      try
      {
        ConfStreamUtil.copy(input, m_os);
      }
      catch (IOException e)
      {
        Dbg.trace(e);  // print stack trace and swallow.
      }
      finally
      {
        ConfStreamUtil.close(input);
        ConfStreamUtil.close(m_os);
      }
    }

    public void finish() throws IOException
    {
      if (m_os != null) m_os.close();
    }

    /**
     * Read only after waitFor has joined the reader thread; before that the content may be
     * partial.
     */
    public byte[] getBytes()
    {
      return m_os.toByteArray();
    }

    public void copyTo(OutputStream out) throws IOException
    {
      InputStream in = null;
      try
      {
        in = new ByteArrayInputStream(m_os.toByteArray());
        ConfStreamUtil.copy(in, out);
      }
      finally
      {
        ConfStreamUtil.close(in);
      }

    }
  }

  /**
   * handle runs on a dedicated thread and should read until EOF so the process can exit.
   */
  public interface InputStreamHandler {
      /**
       * Handles output from process in a manner described by the implementing class.
       * @param inputStream The input stream to handle.
       **/
      public void handle(InputStream inputStream);
  }

}
