/*
 * Changes a stored passphrase in the channel configuration file from the command line. run maps
 * the command name to a mode and refuses the channel mode when the cipher module reports FIPS
 * mode. It then parses options, requires exactly an old and a new passphrase, loads the
 * configuration and checks the old passphrase against the stored value. On a match it either
 * rewrites the keystores and saves the channel passphrase, or saves the database passphrase.
 * validatePassword leaves the checked value in m_oldpass, and the keystore rewrite reads it later,
 * so validatePassword must run first.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.tools.tetool.config.SimpleCommand;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

class PassphraseTool extends SimpleCommand{

	private static final String DEFAULT_CHANNELCFG_PATH = "${tw.home}/data/security/channel.cfg";
	private static final String SERVER_ONLY_FILE = "${tw.home}/bin/server.conf";
	
	static final String SETCHANNELPASS_COMMAND = "setchannelpass";
	
	static final String SERVICES_PASSPHRASE_USAGE_LABEL = "services-passphrase";
	
	static final String DATABASE_PASSPHRASE_USAGE_LABEL = "database-passphrase";
	
	static final String SETDATABASEPASS_COMMAND = "setdatabasepass";

	private String m_confpath = null;
	private String m_oldpass = null;
	
	public PassphraseTool(){
		m_confpath = ChannelConfiguration.getConfigurationPath();
		
        // The default path is used only when ChannelConfiguration reports no configuration path.
        if( m_confpath == null )
            m_confpath = DEFAULT_CHANNELCFG_PATH;
	}

	/**
	 * setsitekey shares SET_DATABASE_PASS with setdatabasepass (see getCmdMode).
	 */
	private enum CommandMode {SET_CHANNEL_PASS, SET_DATABASE_PASS}	
	@Override
	public void run(String cmd,String [] args) throws Exception
	{
		try
		{
			CommandMode commandMode = getCmdMode(cmd);
			
			if( commandMode == CommandMode.SET_CHANNEL_PASS ){
				// CommandDisabledException is thrown outside the inner try, so unlike other
				// failures it is not printed here and leaves run.
				if( CypherModuleAdapter.isFipsModeEnabled() )
					throw new CommandDisabledException("ERROR: The " + cmd + " command is disabled when in cryptographic standards mode.");
			}
			
			
			try{
				boolean showUsage = false;
				
				List<LongOpt> optList = new ArrayList<LongOpt>();
				if( commandMode == CommandMode.SET_DATABASE_PASS ){
					// --dbpass is offered as a long option only in database mode, but the fixed
					// short option string "+d" accepts -d in either mode.
					optList.add(new LongOpt("dbpass", LongOpt.NO_ARGUMENT, null, 'd'));
				}
				optList.add(new LongOpt("help", LongOpt.NO_ARGUMENT, null, '?'));
				
				LongOpt[] longOptsArr = optList.toArray(new LongOpt[optList.size()]);
				
				// The leading + stops option parsing at the first non-option argument, so a new
				// passphrase that starts with "-" is still taken as a positional argument.
				Getopt getopt = new Getopt(cmd, args, "+d",longOptsArr);
				getopt.setOpterr(true);
				
				boolean useDatabasePassword = false;
				int c;
				while ((c = getopt.getopt()) != -1) {
					switch (c) {
						case 'd':
							useDatabasePassword = true;
							break;
						// Getopt returns '?' both for --help and for an unrecognised option, after
						// printing its own message because opterr is on; either way only the usage
						// is shown.
						case '?':
							showUsage = true;
							break;
					}//end switch
				}//end while 
				
				int optInd = getopt.getOptind();
		
				// Exactly two positional arguments must remain: for "setdatabasepass --dbpass
				// oldpw newpw", optInd is 1 and args.length is 3, which leaves 2.
				if( args.length - optInd != 2 || showUsage ){
					printUsageText(cmd);
				}else{
					// The configuration is loaded before validatePassword because the stored old
					// passphrase is read from it.
					ChannelConfiguration.load( m_confpath );

					String oldCmdPass = args[optInd++];
					String newCmdPass = args[optInd];
				
					boolean passwordsValid = validatePassword(useDatabasePassword, oldCmdPass);
					if( passwordsValid ){
						switch(commandMode){
							case SET_CHANNEL_PASS:
								setChannelPassphrase(newCmdPass);
								break;
							case SET_DATABASE_PASS:
								setDatabasePassphrase(newCmdPass);
								break;
						}//end switch
					}else{
						printUsageText(cmd);
					}
				}//end if
			}catch(Exception e){
				// Any failure from parsing, loading, rewriting keystores or storing ends here as a
				// printed stack trace, and run returns normally.
				e.printStackTrace();
			}//end try

		}catch(CmdNotKnownException e){
				System.err.println( "Unknown command: " + cmd );
		}//end nested try
	}//end run
	
	/**
	 * Reads the database passphrase when --dbpass was given, otherwise the channel passphrase,
	 * with "undefined" as the default for a missing key. The value stays in m_oldpass for the
	 * trust keystore rewrite.
	 */
	private boolean validatePassword(boolean useDatabasePassword, String oldPass) {
		if (useDatabasePassword){ 
			m_oldpass = ChannelConfiguration.getValue( "tw.database.passphrase", "undefined" );
		} else {
			m_oldpass = ChannelConfiguration.getValue( "tw.channel.passphrase", "undefined" );
		}
		
		if( !m_oldpass.equals( oldPass ) ){
			System.out.println(useDatabasePassword? "Invalid Database Passphrase!": "Invalid Channel Passphrase!");
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Any name other than the three accepted ones throws CmdNotKnownException, which run reports
	 * as an unknown command.
	 */
	private CommandMode getCmdMode(String cmd) throws CmdNotKnownException{
		CommandMode retMode = null;

		if( SETCHANNELPASS_COMMAND.equals(cmd) ){
			retMode = CommandMode.SET_CHANNEL_PASS;
		}else if( SETDATABASEPASS_COMMAND.equals(cmd) || "setsitekey".equals(cmd)){
			retMode = CommandMode.SET_DATABASE_PASS;
		}else{
			throw new CmdNotKnownException();
		}
		
		return(retMode);
	}
	private class CmdNotKnownException extends Exception{}
	
	/**
	 * The mode is resolved again from cmd; run calls this only after getCmdMode has already
	 * succeeded for the same cmd, so the throw clause does not fire from there.
	 */
	private void printUsageText( String cmd ) throws CmdNotKnownException{
			CommandMode commandMode = getCmdMode(cmd);
			
			switch(commandMode){
				case SET_CHANNEL_PASS:
				{
					System.out.println(String.format("usage:\t%s <%s> <new-%s>\n" +
							"\tOn Windows, surround each passphrase in double-quotes.\n" +
							"\tOn UNIX platforms, surround each passphrase in single-quotes.\n",
							cmd, SERVICES_PASSPHRASE_USAGE_LABEL, getPassphraseLabelForCommand(cmd))
					);
					break;				
				}
				case SET_DATABASE_PASS:
				{
					System.out.println(String.format("usage:\t%s [--dbpass] <%s> <new-%s>\n" +
							"\t[--dbpass] use the old database-passphrase for authentication instead of the services-passphrase\n" +
							"\tOn Windows, surround each passphrase in double-quotes.\n" +
							"\tOn UNIX platforms, surround each passphrase in single-quotes.\n",
							cmd, SERVICES_PASSPHRASE_USAGE_LABEL, getPassphraseLabelForCommand(cmd))
					);
					break;				
				}
			}//end switch
	}
	

    
	/**
	 * Only setchannelpass gets the services label; setdatabasepass and setsitekey both get
	 * database-passphrase.
	 */
	String getPassphraseLabelForCommand(String cmd) {
	        return SETCHANNELPASS_COMMAND.equals(cmd)?SERVICES_PASSPHRASE_USAGE_LABEL:DATABASE_PASSPHRASE_USAGE_LABEL;
	    }

	private void setDatabasePassphrase(String newpass) throws IOException, GeneralSecurityException {
	    
	     // An invalid new passphrase prints the format error and leaves the file unchanged.
	     if( !isPassphraseValid( newpass ) ) {
	         displayPassphraseFormatError();
	        
	     } else {
	        ChannelConfiguration.setValue("tw.database.passphrase", newpass);
	        ChannelConfiguration.store( m_confpath );
	     }
	}
	
	private void setChannelPassphrase( String newPassphrase ) throws IOException, GeneralSecurityException
    {
       
        if( !isPassphraseValid( newPassphrase ) ) {
            displayPassphraseFormatError();
        }
        else {
            // The trust stores are rewritten before the passphrase is saved; if rewriting throws,
            // savePassphrase is skipped and the file keeps the old value.
            rewriteTrustStoresWithCertsBasedOnNewPassphrase(newPassphrase);
            savePassphrase(newPassphrase);
        }
        
    }

    private void displayPassphraseFormatError()
    {
        System.out.println("ERROR: The passphrase must be between 6 and 64 characters in " 
                + "length, and consist of allowed characters (alphanumeric, space, "
                + "and most punctuation). See the product documentation for more details "
                + "on passphrase restrictions.");
    }

    private void savePassphrase(String newPassphrase) throws IOException
    {
        ChannelConfiguration.setValue("tw.channel.passphrase", newPassphrase);
        ChannelConfiguration.store(m_confpath);
    }

    private void rewriteTrustStoresWithCertsBasedOnNewPassphrase(String newPassword) throws GeneralSecurityException, IOException
    {
        KeystoreConfigurator keystoreConfigurator = new KeystoreConfigurator(newPassword.toCharArray(), getHostname(), isServer());
       
        // m_oldpass, filled by validatePassword, is passed here with the new passphrase.
        keystoreConfigurator.updateTrustKeystore(m_oldpass.toCharArray(), newPassword.toCharArray());     
        keystoreConfigurator.updateCacertsKeystore();
        keystoreConfigurator.genServiceCreds();
    }

    private boolean isServer()
    {
        // Only the presence of server.conf is checked; its contents are not read.
        return ConfFileUtil.getFile(SERVER_ONLY_FILE).exists();
    }

    /**
     * Checks that the password is of a valid length and contains only valid characters.
     */
    boolean isPassphraseValid(String password)
    {
       // "secret 1" passes both checks, "abc" fails on length, and "pass<word>" fails on
       // characters.
       return passwordHasValidLength(password) && passwordHasValidCharacters(password);
    }

    boolean passwordHasValidLength(String password)
    {
        // The bounds are inclusive and count UTF-16 chars: lengths 6 and 64 pass, 5 and 65 fail.
        return password.length() >= 6 && password.length() <= 64;
    }

    boolean passwordHasValidCharacters(String password)
    {
       // Printable ASCII and space are allowed, except backslash, angle brackets and both quote
       // kinds. \p{Graph} is ASCII-only by default, so accented letters fail. The empty string
       // matches, but the length check rules it out.
       return password.matches("[\\p{Graph} &&[^\\\\<>'\"]]*");
    }

    private String getHostname()
    {
        // If the local host lookup fails, the exception is dropped and localhost stays; a
        // tw.channel.hostname entry in the loaded configuration overrides both.
        String hostname = "localhost";
        try {
            hostname =  InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e) {
        }

        hostname = ChannelConfiguration.getValue("tw.channel.hostname", hostname);
        return hostname;
    }
    
  }
