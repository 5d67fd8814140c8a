/*
 * Entry point of a command-line tool that looks up a subcommand by its first argument and runs it
 * with the remaining arguments. Commands live in two static maps, a public one listed by usage and
 * a hidden one reachable only by name, both filled once in the static initializer and open to more
 * entries through addPublicCommand and addHiddenCommand. main resolves the name, refuses commands
 * blocked while the security audit log property is true, passes the command's int result to
 * System.exit, and turns failures into a message or stack trace with exit status 1.
 */
package com.soltatra.tools.tetool.config;

import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.tools.tetool.crypto.legacybc.CommandDisabledException;
import com.soltatra.tools.tetool.crypto.legacybc.LegacyBCRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main driver for the tetool command line: dispatches to a subcommand by name.
 */
public class Main
{
	/**
	 * Public commands: looked up first and the only ones printed by usage.
	 */
	private static final Map<String,Command>  sm_commandsByName = new HashMap<String,Command>();
	/**
	 * Consulted only when a name is absent from the public map, so a public entry with the same
	 * name shadows a hidden one.
	 */
	private static final Map<String,Command>  sm_hiddenCommandsByName = new HashMap<String,Command>();
	
	private static final String IMPORT_COMMAND_NAME = "import";
	
	/**
	 * A list of the names of the commands disabled by Common Criteria.
	 */
	private static final List<String> COMMANDS_DISABLED_DUE_TO_COMMON_CRITERIA = Collections.unmodifiableList(Arrays.asList(
			new String[] { IMPORT_COMMAND_NAME }
	));
	
	static {
		// Must run before addHiddenCommands, because fipsenable and fipsmigrate reuse the Command
		// stored under "fips" in the public map; in the other order they would map to null.
		addPublicCommands();
		addHiddenCommands();
	}

	/**
	 * Indicates whether Common Criteria has been enabled for Tripwire Enterprise. 
	 */
	private static final boolean SECURITY_AUDIT_LOG_ENABLED = Boolean.getBoolean("tw.securityAuditLog.enabled");
	

	/** Name of the site key command; the channel and database passphrase commands share its implementation. */
	private static final String SET_SITE_KEY_COMMAND_NAME = "setsitekey";

	
	private static void addPublicCommands()
	{
		sm_commandsByName.put("backup", new Run(  "com.soltatra.tools.tetool.backup.Backup", true ));
		sm_commandsByName.put("restore", new Run( "com.soltatra.tools.tetool.backup.Restore", true ));
		sm_commandsByName.put( "collectsysinfo", new Run( "com.soltatra.tools.tetool.sdcs.SystemInfoCollector", true ) );
		sm_commandsByName.put( "check", new Check() );
		sm_commandsByName.put( "elementcount", new Run( "com.soltatra.tools.tetool.server.ElementCountTool", true ) );
		sm_commandsByName.put( IMPORT_COMMAND_NAME, new Run( "com.soltatra.tools.tetool.server.BulkImportTool", true ) );

        sm_commandsByName.put("fips", new Run(
            true,
            "com.soltatra.tools.tetool.server.fips.FipsServerCommand",
            "com.soltatra.tools.tetool.crypto.fips.FipsCommand"
        ));

        sm_commandsByName.put(
            "list-users-with-old-passwords",
            new Run( "com.soltatra.space.migration.fips.crypto.ListUsersNeedingPasswordReset", false )
        );

        // setchannelpass and setdatabasepass map to this same Command instance, which receives the
        // name actually typed as the first argument to exec.
        sm_commandsByName.put(SET_SITE_KEY_COMMAND_NAME, LegacyBCRunner.PASSPHRASE_TOOL);
		sm_commandsByName.put("setchannelpass", sm_commandsByName.get(SET_SITE_KEY_COMMAND_NAME));
		sm_commandsByName.put("setdatabasepass", sm_commandsByName.get(SET_SITE_KEY_COMMAND_NAME));
	}
	
	private static void addHiddenCommands()
	{
	    sm_hiddenCommandsByName.put("fipsenable",  sm_commandsByName.get( "fips" ) );
	    sm_hiddenCommandsByName.put("fipsmigrate", sm_commandsByName.get( "fips" ) );
	    sm_hiddenCommandsByName.put("fipsagent",   new Run( "com.soltatra.tools.tetool.crypto.fips.FipsCommand", true ) );
	    sm_hiddenCommandsByName.put("fipsserver",  new Run( "com.soltatra.tools.tetool.server.fips.FipsServerTool", true ) );
		sm_hiddenCommandsByName.put("cypher",  new Run( "com.soltatra.cypher.misc.cli.Main", false ) );
		sm_hiddenCommandsByName.put("run", new Run());
		sm_hiddenCommandsByName.put("jarit", new Run("com.soltatra.tools.tetool.jar.JarTool", false));
		sm_hiddenCommandsByName.put("genlicense", new Run("com.soltatra.cypher.tools.licensegen.space.LicenseGenTool", false));

		sm_hiddenCommandsByName.put("setup", LegacyBCRunner.INSTALL_CONFIGURATOR);

		sm_hiddenCommandsByName.put("updatekeys", new Run("com.soltatra.tools.tetool.crypto.legacybc.UpdateKeys", true));
	}
	
	public static void addPublicCommand(String name, Command cmd)
	{
		sm_commandsByName.put(name, cmd);
	}
	
	
	public static void addHiddenCommand(String name, Command cmd)
	{
		sm_hiddenCommandsByName.put(name, cmd);
	}

	public static Map<String,Command> getPublicCommands()
	{
		return sm_commandsByName;
	}

	/**
	 * Returns null when the name is in neither map; main treats that as an unknown subcommand.
	 */
	public static Command commandForName( String name )
	{
		Command theCmd = sm_commandsByName.get( name );
		if (theCmd == null) {
			theCmd = sm_hiddenCommandsByName.get( name );
		}
		return theCmd;
	}
	
	/**
	 * Output is redirected first so that usage text and error messages printed to System.err
	 * appear on standard output.
	 */
	public static void main( String[] argv )
	{
	    // redirect stderr to stdout
	    System.setErr(System.out);

	    // The properties are set before any command runs, so each command can read them.
	    System.setProperty("tw.home", ConfFileUtil.getTWHome().getAbsolutePath());
		System.setProperty("tw.tetool", "true");
	    
	    if( argv.length < 1 ) {
	    	usage();
	    	exitApp( "No subcommand specified!" );
	    } else {
	    	String cmdname = argv[0];
		    Command cmd = commandForName(cmdname);
		    // exitApp never returns, so execution does not reach the null cmd below.
		    if( cmd == null ) {
		    	usage();
		    	exitApp("Unknown subcommand: "+cmdname );
		    }
		    // Checked before the arguments are copied or exec is called, so a blocked command
		    // never starts.
		    assertCommandIsNotDisabled(cmdname);
		    
		    // Drops the subcommand name; example: "backup -v x" passes ["-v", "x"] to exec.
		    String[] cmdargs = new String[ argv.length-1 ];
		    System.arraycopy( argv, 1, cmdargs, 0, cmdargs.length );
	    	try {
	    	    // The int returned by exec becomes the process exit status.
	    	    exitApp( cmd.exec( cmdname, cmdargs ) );
	    	} catch( CommandDisabledException e ) {
	    		exitApp( e.getLocalizedMessage() );
	    	} catch( ClassNotFoundException e ) {
	    		// Run found none of the command's classes: a message, no stack trace.
	    		exitApp( "Error: " + cmdname + ": " + e.getMessage() );
	    	} catch( Throwable e ) {
	    		// Any other failure prints its stack trace and exits with status 1.
	    		exitApp( e );
	    	}
	    }
	}
	
	/**
	 * Tests whether the given command is disabled and exits the application with an error message if it is.
	 * 
	 * @param cmdname the user-facing name of the command
	 */
	private static void assertCommandIsNotDisabled(final String cmdname) {
		// Blocks a command only when the system property is true at class load and the name is in
		// the list; otherwise this returns and main continues.
		if (SECURITY_AUDIT_LOG_ENABLED && COMMANDS_DISABLED_DUE_TO_COMMON_CRITERIA.contains(cmdname)) {
			exitApp(String.format("Error: the '%s' subcommand is disabled because TE is configured for Common Criteria "
					+ "(tw.securityAuditLog.enabled=true).", cmdname));
		}
	}
	
	/**
	 * Hidden commands are not listed; public names are sorted so the listing does not depend on
	 * HashMap order.
	 */
	private static void usage()
	{
		System.err.println("Usage: tetool subcommand [subcommand-options]");
		System.err.println("\t where subcommand is one of:");
		List<String> commands = new ArrayList<String>(getPublicCommands().keySet());
		Collections.sort(commands);
		for (String command : commands) {
		    System.err.println("\t\t" + command);
		}
		System.err.println();
	}
	
	private static void exitApp(int val)
	{
		System.exit(val);
	}
	
	/**
	 * Message variants always exit with status 1, after printing to System.err, which main has
	 * pointed at System.out.
	 */
	private static void exitApp(String msg)
	{
		System.err.println(msg);
		System.exit(1);
	}
	
	private static void exitApp(Throwable e)
	{
		e.printStackTrace();
		System.exit(1);
	}
}
