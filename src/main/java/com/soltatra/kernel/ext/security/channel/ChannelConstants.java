/*
 * Names the property keys and default values shared by the channel configuration code, which looks
 * each key up through ChannelConfiguration.getValue or getConfigurationPath. tw.channel.passphrase
 * is the one value masked in trace output, and an SSLv3 context is rewritten to TLSv1 when a file
 * is loaded.
 */
package com.soltatra.kernel.ext.security.channel;

/**
 * Interface fields are implicitly public, static and final. TRACE is read once when the interface
 * initializes, so setting tw.channel.trace later has no effect. ChannelClassDefault comes from a
 * class literal, so renaming that class keeps the default in step. Default paths contain
 * ${java.home}, which goes through TripwireSecurityManager.expandProperty when they are returned
 * from getValue.
 */
public interface ChannelConstants
{
	/**
	 * Define the keystore passphrase property name.
	 */
	public static final String ChannelPassphraseProp = "tw.channel.passphrase";


	/**
	 * Defines the channel name property name.
	 */
	public static final String ChannelNameProp = "tw.channel.name";


	/**
	 * Defines the channel keystore property name.
	 */
	public static final String ChannelStoreURLProp = "tw.channel.keystore";


	/**
	 * Defines the channel truststore property name.
	 */
	public static final String TrustStoreURLProp = "tw.channel.truststore";


	/**
	 * Defines the client timeout property name.
	 */
	public static final String ClientTimeoutProp = "tw.channel.timeout";

	/**
	 * Defines the channel class name property name.
	 */
	public static final String ChannelClassProp = "tw.channel.class";


	/**
	 * Defines the configuration property name of channels.
	 */
	public static final String ChannelCfgProp = "tw.channel.cfg";


	/**
	 * Defines the context property name used in channels.
	 */
	public static final String ChannelContextProp = "tw.channel.context";


	/**
	 * Defines the minimum length of the channel passphrase.
	 */
	public static final String ChannelPassMinLenProp = "tw.channel.passminlen";


	/**
	 * Defines whether or not the channel configuration is plain text.
	 */
	public static final String ChannelCfgPlainTextProp = "tw.channel.cfg.plaintext";


	/**
	 * Defines the maximum pending connection backlog property name.
	 */
	public static final String ChannelBacklogProp = "tw.channel.backlog";


	/**
	 * Defines the minimum length of the channel passphrase default.
	 */
	public static final int ChannelPassMinLenDefault = 6;


	/**
	 * Defines the channel name default.
	 */
	public static final String ChannelNameDefault = "spacechannel";


	/**
	 * Defines the channel keystore default path.
	 */
	public static final String ChannelKeyStoreDefault = "${java.home}/data/security/channel.ks";


	/**
	 * Defines the channel truststore default path.
	 */
	public static final String ChannelTrustStoreDefault = "${java.home}/data/security/trust.ks";


	/**
	 * Defines the default client timeout or no timeout.
	 */
	public static final int ChannelTimeoutDefault = 0;

	/**
	 * Defines the backlog for accepting connections.
	 */
	public static final int ChannelBacklogDefault = 50;


	/**
	 * Defines the channel class name default.
	 */
	public static final String ChannelClassDefault = RMISSLChannelFactory.class.getName();


	/**
	 * Defines the channel configuration default path.
	 */
	public static final String ChannelConfigurationDefault = "${java.home}/data/security/channel.cfg";


	/**
	 * Defines the default context to use while establishing the connection.
	 */
	public static final String ChannelContextDefault = "TLSv1";


	/**
	 * Defines the old default context, replaced by the default context when the configuration is loaded.
	 */
	public static final String ChannelContextOldDefault = "SSLv3";


	/**
	 * Set to true to enable channel tracing.
	 */
	public static final boolean TRACE = Boolean.getBoolean("tw.channel.trace");
}
