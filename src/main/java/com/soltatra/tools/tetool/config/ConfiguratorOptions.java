/*
 * Defines the long and short command-line options shared by configuration commands and parses them
 * with GNU getopt into protected and public fields that subclasses read afterwards. parseArgs
 * first builds a table of LongOpt entries and then loops over getopt results, storing each
 * option's argument in the matching field. Integer options go through safeParseInt, so a malformed
 * number keeps the field's earlier value instead of throwing. The int returned by parseArgs tells
 * the caller where the unparsed arguments begin, or -3 if an unhandled option code was returned.
 */
package com.soltatra.tools.tetool.config;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.util.ArrayList;
import java.util.List;

public abstract class ConfiguratorOptions extends SimpleCommand
{
	/**
	 * Wildcard address that --bound-nic treats as "no specific address": passing it leaves
	 * m_ipAddr at its earlier value, null by default.
	 */
	public static final String DEFAULT_IP_ADDRESS = "0.0.0.0";
	
	/**
	 * Long-option codes start at 1000, so they never clash with the character codes 'p', 'v' and
	 * '?' that the same switch in parseArgs also receives from getopt.
	 */
	public static final int SERVER_OPT           = 1000;
	public static final int HOSTNAME_OPT         = 1001;
	public static final int TIMEOUT_OPT          = 1002;
	public static final int HTTP_PORT_OPT        = 1003;
	public static final int HTTPS_PORT_OPT       = 1004;
	public static final int SERVER_HOST_OPT      = 1005;
	public static final int SERVER_PORT_OPT      = 1006;
	public static final int LOCAL_PORT_OPT       = 1007;
	public static final int SERVICES_PORT_OPT    = 1008;
	public static final int DATABASE_TYPE_OPT    = 1009;
	public static final int DATABASE_PORT_OPT    = 1010;
	public static final int DATABASE_PATH_OPT    = 1011;
	public static final int DATABASE_PASS_OPT    = 1012;
	public static final int DATABASE_USER_OPT    = 1013;
	public static final int DATABASE_HOST_OPT    = 1014;
	public static final int DATABASE_FACTORY_OPT = 1015;
	public static final int UPGRADE_VERSION_OPT  = 1016;
    public static final int DATABASE_SERVICE_OPT = 1017;
    public static final int RTM_PORT_OPT         = 1018;
    public static final int PROXY_HOST_OPT       = 1019;
    public static final int PROXY_PORT_OPT       = 1020;
    public static final int FIPS_OPT             = 1021;
	public static final int IP_ADDRESS_OPT       = 1022;
	public static final int UPDATE_KEYS_OPT      = 1023;

	
	/**
	 * Sentinel for integer options not given on the command line; Integer.MIN_VALUE cannot be a
	 * valid port, so "unset" and any real value stay distinct.
	 */
	public static final int UNSET_INT_OPT		 = Integer.MIN_VALUE;
	
	protected boolean  m_server        = false;
	protected String   m_hostname      = "localhost";
    public String   m_timeout       = "60000";
    public int      m_httpPort      = UNSET_INT_OPT;
    public int      m_httpsPort     = UNSET_INT_OPT;
    public char[]   m_passphrase    = null;
    public boolean  m_verbose       = false;
    public String   m_serverHost    = null;
    public int      m_serverPort    = UNSET_INT_OPT;
    public String   m_proxyHost     = null;
    public int      m_proxyPort     = UNSET_INT_OPT;
    public int      m_localPort     = UNSET_INT_OPT;
    protected String   m_dbType        = null;
	protected String   m_dbHost        = null;
	protected String   m_dbPath        = null;
	protected String   m_dbUser        = null;
	protected String   m_dbPass        = null;
	protected String   m_dbService     = null;	
	protected int      m_dbPort        = UNSET_INT_OPT;
	protected String   m_dbFactory     = null;
	protected String   m_upgradeVersion = null;	
	protected int      m_rtmPort       = UNSET_INT_OPT;	
	protected boolean  m_fips          = false;	
	protected String   m_ipAddr        = null;
	protected boolean  m_updateKeys    = false;
	
	
	/**
	 * The null flag buffer makes getopt return val itself when this long option is matched, which
	 * is what the switch in parseArgs dispatches on.
	 */
	private void addOpt(List<LongOpt> list, String longopt, int has_arg, int val)
	{
		list.add(new LongOpt(longopt, has_arg, null, val));
	}


	/**
	 * Returns getopt's index of the first argument it did not consume, so argv from that index
	 * onward are operands for the caller. Fields not named in argv keep their defaults, and a
	 * repeated option overwrites, so the last occurrence wins.
	 */
	public int parseArgs(String exename, String[] argv)
	{
		/* create gnu.getopt.LongOpt array */
		List<LongOpt> optList = new ArrayList<LongOpt>();
		addOpt(optList, "passphrase",           LongOpt.REQUIRED_ARGUMENT, 'p');
		addOpt(optList, "server",               LongOpt.OPTIONAL_ARGUMENT, SERVER_OPT);
		addOpt(optList, "hostname",             LongOpt.REQUIRED_ARGUMENT, HOSTNAME_OPT);
        addOpt(optList, "timeout",              LongOpt.REQUIRED_ARGUMENT, TIMEOUT_OPT);
        addOpt(optList, "http-port",            LongOpt.REQUIRED_ARGUMENT, HTTP_PORT_OPT);
        addOpt(optList, "https-port",           LongOpt.REQUIRED_ARGUMENT, HTTPS_PORT_OPT);
        addOpt(optList, "server-host",          LongOpt.REQUIRED_ARGUMENT, SERVER_HOST_OPT);
        addOpt(optList, "server-port",          LongOpt.REQUIRED_ARGUMENT, SERVER_PORT_OPT);
        addOpt(optList, "local-port",           LongOpt.REQUIRED_ARGUMENT, LOCAL_PORT_OPT);
        addOpt(optList, "services-port",        LongOpt.REQUIRED_ARGUMENT, SERVICES_PORT_OPT);
        addOpt(optList, "proxy-host",           LongOpt.REQUIRED_ARGUMENT, PROXY_HOST_OPT);
        addOpt(optList, "proxy-port",           LongOpt.REQUIRED_ARGUMENT, PROXY_PORT_OPT);
        addOpt(optList, "database-type",        LongOpt.REQUIRED_ARGUMENT, DATABASE_TYPE_OPT);
        addOpt(optList, "database-service",     LongOpt.REQUIRED_ARGUMENT, DATABASE_SERVICE_OPT);
        addOpt(optList, "database-host",        LongOpt.REQUIRED_ARGUMENT, DATABASE_HOST_OPT);
        addOpt(optList, "database-port",        LongOpt.REQUIRED_ARGUMENT, DATABASE_PORT_OPT);
        addOpt(optList, "database-path",        LongOpt.REQUIRED_ARGUMENT, DATABASE_PATH_OPT);
        addOpt(optList, "database-passphrase",  LongOpt.REQUIRED_ARGUMENT, DATABASE_PASS_OPT);
        addOpt(optList, "database-user",        LongOpt.REQUIRED_ARGUMENT, DATABASE_USER_OPT);
        addOpt(optList, "database-factory",     LongOpt.REQUIRED_ARGUMENT, DATABASE_FACTORY_OPT);
        addOpt(optList, "upgrade-version",      LongOpt.REQUIRED_ARGUMENT, UPGRADE_VERSION_OPT);
        addOpt(optList, "rtm-port",             LongOpt.REQUIRED_ARGUMENT, RTM_PORT_OPT);
        addOpt(optList, "fips",                 LongOpt.OPTIONAL_ARGUMENT, FIPS_OPT);
        addOpt(optList, "bound-nic",			LongOpt.REQUIRED_ARGUMENT, IP_ADDRESS_OPT);
        addOpt(optList, "update-keys",			LongOpt.NO_ARGUMENT,       UPDATE_KEYS_OPT);
		// Getopt takes an array, so the list is converted only after every option has been added.
		LongOpt[] longOptsArr = optList.toArray(new LongOpt[optList.size()]);
		
		// In "+p:v" the leading '+' stops parsing at the first non-option argument, 'p' requires a
		// value and 'v' is a plain flag.
		Getopt getopt = new Getopt(exename, argv, "+p:v", longOptsArr);
		// Disables getopt's own error printing; rejected options come back as '?' and are reported
		// by the case below without stopping the loop.
		getopt.setOpterr(false);
		int c;
		while ((c = getopt.getopt()) != -1) {
			switch (c) {
			case 'p':
				m_passphrase = getopt.getOptarg().toCharArray();
				break;

			case '?':
				System.out.println("unknown arg:"+getopt.getOptopt());
				break;
				
			case IP_ADDRESS_OPT:
				final String ipAddrOpt = getopt.getOptarg();
				if (!DEFAULT_IP_ADDRESS.equals(ipAddrOpt)) {
					m_ipAddr = ipAddrOpt;
				}
				break;
				
			// A bare "--fips" means true; with a value only "true" in any case gives true, so
			// "--fips=yes" gives false.
			case FIPS_OPT:
				m_fips = getopt.getOptarg() == null || Boolean.parseBoolean(getopt.getOptarg());
				break;
				
			case SERVER_OPT:
				// "--server" or, from a --config-file line "server=true", "--server=true"
				m_server = getopt.getOptarg() == null || Boolean.parseBoolean(getopt.getOptarg());
				break;
				
			case HOSTNAME_OPT:
				m_hostname = getopt.getOptarg();
				break;

            case TIMEOUT_OPT:
                m_timeout = getopt.getOptarg();
                break;

			// Example: "--http-port=abc" fails to parse and leaves m_httpPort at its current
			// value, UNSET_INT_OPT if not set earlier.
			case HTTP_PORT_OPT:
                m_httpPort = safeParseInt(getopt.getOptarg(), m_httpPort);
				break;

			case HTTPS_PORT_OPT:
                m_httpsPort = safeParseInt(getopt.getOptarg(), m_httpsPort);
				break;

			case PROXY_HOST_OPT:
				m_proxyHost = getopt.getOptarg();
			    break;

			// Unlike the other ports, a malformed value here resets the field to UNSET_INT_OPT
			// rather than keeping an earlier proxy port.
			case PROXY_PORT_OPT:
                m_proxyPort = safeParseInt(getopt.getOptarg(), UNSET_INT_OPT);
			    break;

			case LOCAL_PORT_OPT:
                m_localPort = safeParseInt(getopt.getOptarg(), m_localPort);
                break;
                
			case SERVER_HOST_OPT:
				m_serverHost = getopt.getOptarg();
				break;

			case SERVER_PORT_OPT:
                m_serverPort = safeParseInt(getopt.getOptarg(), m_serverPort);
				break;

			// Fills server and local port only where still unset. Example: "--server-port=9000
			// --services-port=8080" gives server port 9000 and local port 8080; a later
			// --server-port or --local-port still overrides either.
			case SERVICES_PORT_OPT:
                int port = safeParseInt(getopt.getOptarg(), UNSET_INT_OPT);
                if (port != UNSET_INT_OPT) {
	                m_serverPort = (m_serverPort == UNSET_INT_OPT) ? port : m_serverPort;
	                m_localPort  = (m_localPort == UNSET_INT_OPT)  ? port : m_localPort;
                }
				break;

			case RTM_PORT_OPT:
                m_rtmPort = safeParseInt(getopt.getOptarg(), m_rtmPort);
                break;
                
			case 'v':
				m_verbose = true;
				break;

			case DATABASE_TYPE_OPT:
				m_dbType = getopt.getOptarg();
				break;
				
			case DATABASE_PORT_OPT:
                m_dbPort = safeParseInt(getopt.getOptarg(), m_dbPort);
				break;
				
			case DATABASE_PATH_OPT:
				m_dbPath = getopt.getOptarg();
				break;
				
			case DATABASE_PASS_OPT:
				m_dbPass = getopt.getOptarg();
				break;

			case DATABASE_USER_OPT:
				m_dbUser = getopt.getOptarg();
				break;
				
			case DATABASE_SERVICE_OPT:
				m_dbService = getopt.getOptarg();
				break;
				
			case DATABASE_HOST_OPT:
				m_dbHost = getopt.getOptarg();
				break;

			case DATABASE_FACTORY_OPT:
				m_dbFactory = getopt.getOptarg();
				break;
				
			case UPGRADE_VERSION_OPT:
				m_upgradeVersion = getopt.getOptarg();
				break;
				
            case UPDATE_KEYS_OPT:

                m_updateKeys = true;
                break;
                
			// Any code not matched above ends parsing at once and returns -3 instead of an
			// argument index.
			default:
			    return -3;
			}
		}
		// With the '+' mode this is the position just after the last option, or argv.length if all
		// were options.
		return getopt.getOptind();
	}
	
	
    /**
     * Any parse failure, including a null or out-of-range string, returns def; example: ("8443",
     * -1) gives 8443, ("80x", -1) gives -1.
     */
    private static int safeParseInt(String str, int def)
    {
        int retval = def;
        try {
            retval = Integer.parseInt(str);
        } catch (Exception ex) {}
        return retval;
    }

}
