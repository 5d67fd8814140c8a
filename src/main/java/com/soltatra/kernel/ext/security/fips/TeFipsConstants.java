/*
 * Holds the property keys for the FIPS crypto settings, plus two flags that are read once from
 * system properties when the class initializes.
 */
package com.soltatra.kernel.ext.security.fips;

public class TeFipsConstants
{
	public static final String LEGACY_RMI_ENABLED = "tw.te.crypto.legacy_rmi_enabled";
	
	public static final String LEGACY_HTTPS_ENABLED = "tw.te.crypto.legacy_https_enabled";
	
	public static final String LEGACY_SITEKEY_ENABLED = "tw.te.crypto.legacy_sitekey_enabled";

	public static final String CSP_BUNDLE_PASS_KEY = "tw.te.crypto.csp_bundle_auth";
	
	public static final String CSP_BUNDLE_PATH_KEY = "tw.te.crypto.csp_bundle_path";
	
	public static final String FIPS_MODE_KEY = "tw.te.crypto.fipsmode";
	
	public static final String USE_EXTERNAL_CERTIFICATES_KEY = "tw.te.crypto.use_external_certificates";
	
	private TeFipsConstants() {};
	
	public static final boolean USE_EXTERNAL_CERTIFICATES = Boolean.getBoolean(USE_EXTERNAL_CERTIFICATES_KEY);
	
	/**
	 * Relies on USE_EXTERNAL_CERTIFICATES being declared above, because static fields initialize
	 * in textual order. Automatic signing is on unless the sideband-disabled property is true or
	 * external certificates are used.
	 */
	public static final boolean USE_AUTOMATIC_CERTIFICATE_SIGNING = !Boolean.getBoolean("tw.te.crypto.sideband_signaling_disabled") && !USE_EXTERNAL_CERTIFICATES;
	
	public static final String RMI_BOUND_INTERFACE_KEY = "tw.rpc.interfaceAddr";
	
	public static final String NEEDS_MIGRATION = "tw.te.crypto.needs_migration";
}
