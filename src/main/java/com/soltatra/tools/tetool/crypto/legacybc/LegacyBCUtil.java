package com.soltatra.tools.tetool.crypto.legacybc;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Registers the Bouncy Castle security provider.
 */
class LegacyBCUtil
{
	public static void setupEnvironment()
	{
		// addProvider appends at lowest preference and does nothing if a provider with this name
		// is already installed.
		Security.addProvider(new BouncyCastleProvider());
	}
}
