/*
 * Runs a tool's main method in a fresh class loader built from the readable jar and zip files
 * found under the lib directory, two levels above the launcher jar. main maps a short subcommand
 * to a class name, or takes one directly after "run", and passes on the remaining arguments. doRun
 * installs the loader as the context class loader, validates the RMI setup through it unless that
 * is disabled, then invokes the target's static main reflectively.
 */
package com.soltatra.space.bootstrap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * This class provides direct access to run TE tools.
 */
public class ClassLauncher
{

    /**
     * Mapping of subcommands to class names.
     */
    private static final Map sm_commands =
        new HashMap(4);

    /**
     * Fixed aliases; any other class is reached with "run" followed by its full name.
     */
    static
    {
        sm_commands.put("check",
            "com.soltatra.tools.tetool.check.CheckTool");
        sm_commands.put("tfsimport",
            "com.soltatra.space.tools.tfsimport.TfsImportTool");
        sm_commands.put("showversion",
            "com.soltatra.kernel.bootstrap.VersionChecker");
    }

    /**
     * Constructor
     */
    public ClassLauncher()
    {
        // do nothing.
    }

    /**
     * Entry main() method to kick off appropriate subcommand.
     */
    public static void main(String[] args) throws Exception
    {
        // System.exit ends the JVM, so the argument accesses below never run with too few
        // arguments.
        if (args.length < 1)
        {
            System.err.println("No subcommand specified!");
            System.exit(1);
        }
        if ("run".equals(args[0]))
        {
            if (args.length < 2)
            {
                System.err.println("run subcommand needs classname " +
                    "argument!");
                System.exit(1);
            }
            String classname = args[1];
            // For example, "run com.x.Tool a b" passes [a, b], and "run com.x.Tool" passes an
            // empty array.
            String[] cmdargs = new String[args.length - 2];
            System.arraycopy(args, 2, cmdargs, 0, cmdargs.length);

            doRun(classname, cmdargs);
        }
        else
        {
            String classname = (String)sm_commands.get(args[0]);
            if (classname == null)
            {
                System.err.println("Unknown subcommand: \"" +
                    args[0] + "\"");
                System.exit(1);
            }

            // For example, "check -v" passes [-v] to the CheckTool class.
            String[] cmdargs = new String[args.length - 1];
            System.arraycopy(args, 1, cmdargs, 0, cmdargs.length);

            doRun(classname, cmdargs);
        }

    }

    /**
     * Method to load appropriate class and execute its main.
     */
    protected static void doRun(String classname, String[] cmdargs)
        throws Exception
    {
        // The Set drops duplicate URLs. The loader gets the system class loader as default parent,
        // so classes already on the launcher's class path are found before the copies in lib.
        File twhome = getTWHome();
        File libdir = new File(twhome, "lib");
        Set urls = new HashSet();
        addClassLoaderUrls(urls, libdir);
        URL[] urlArray = (URL[]) urls.toArray(new URL[urls.size()]);
        URLClassLoader cl = new URLClassLoader(urlArray);
        Thread.currentThread().setContextClassLoader(cl);

        // Setting tw.te.classlauncher.rmi_setup_disabled to true skips the validation; a
        // validation failure is only printed and the tool still runs.
        if (!Boolean.getBoolean("tw.te.classlauncher.rmi_setup_disabled"))
        {
            try
            {
                setupRMI(cl);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        Class clazz = cl.loadClass(classname);
        Method method = clazz.getMethod("main", new Class[] { String[].class });
        method.invoke(null, new Object[] { cmdargs });
    }

    /**
     * The class is resolved through cl, so the lib jars can supply it even when the launcher's own
     * class path does not.
     */
    private static void setupRMI(ClassLoader cl) throws Exception
    {
        Class clazz = cl.loadClass(
            "com.soltatra.kernel.ext.security.fips.CypherModuleAdapter");
        Method method = clazz.getMethod("validateRMISetup");
        method.invoke(null);
    }

    /**
     * Attempts to guess and return the tw.home directory based on the location
     * of the launcher jar file.
     */
    private static File getTWHome() throws IOException
    {
        // The launcher jar path is taken from the java.class.path sysprop.
        String cp = System.getProperty("java.class.path");
        // For example, a class path of /opt/te/bin/launcher.jar resolves to the canonical /opt/te.
        File mainJar = new File(cp);
        File twhome = mainJar.getAbsoluteFile().getParentFile().getParentFile();
        return twhome.getCanonicalFile();
    }

    /**
      * Adds classloader urls for all jar files in dir.
      */
     private static void addClassLoaderUrls(Set urls, File dir)
     {
         // Recurses into every subdirectory, so jars nested at any depth under lib are included.
         if (!dir.isDirectory())
         {
             return;
         }
         File[] files = dir.getAbsoluteFile().listFiles();
         for (int i=0; i < files.length; i++)
         {
             File file = files[i];
             if (isJarFile(file))
             {
                 try
                 {
                     urls.add(file.toURI().toURL());
                 }
                 catch (Exception e)
                 {
                     e.printStackTrace();
                 }
             }
             else if (isJarDir(file))
             {
                 addClassLoaderUrls(urls, files[i]);
             }
         }
     }

     /**
      * Returns true if file is a jar or zip file that can be opened. Files
      * that cannot be opened are ignored.
      */
     private static boolean isJarFile(File file)
     {
         if (! file.isFile())
         {
             return false;
         }
         String name = file.getName();

         if (! (name.endsWith(".jar") || name.endsWith(".zip")))
         {
             return false;
         }
         // Opening the archive filters out corrupt or unreadable files, which are skipped without
         // any message.
         try
         {
             ZipFile zfile = new ZipFile(file);
             zfile.entries();
             zfile.close();
             return true;
         }
         catch (Exception ex)
         {
             return false;
         }
     }

     /**
      * Returns true if file is a directory.
      */
     private static boolean isJarDir(File file)
     {
         if (! file.isDirectory())
         {
             return false;
         }

         return true;
     }

}
