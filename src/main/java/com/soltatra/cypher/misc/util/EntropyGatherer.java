/*
 * Gathers seed bytes and feeds them to a FipsProvider in one addEntropy call. First it takes up to
 * ENTROPY_SOURCE_FILE_SIZE bytes from the configured file, if a path is set. Then it adds 64 bytes
 * from a SecureRandom: the configured algorithm (and provider) if set, else the first candidate
 * from USEABLE_SEEDERS that can be created, else a ThreadedSeedGenerator.
 */
package com.soltatra.cypher.misc.util;

import com.soltatra.cypher.fips.util.FipsProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.logging.Logger;

public class EntropyGatherer {
	private static final Logger LOG = Logger.getLogger(EntropyGatherer.class.getName());

	/**
	 * Entries have the form Provider.Algorithm and are tried in this order.
	 */
	static final ArrayList<String> USEABLE_SEEDERS = new ArrayList<String>();
	static {
		USEABLE_SEEDERS.add("SunMSCAPI.Windows-PRNG");
		USEABLE_SEEDERS.add("IBMJCEFIPS.IBMSecureRandom");
		USEABLE_SEEDERS.add("SUN.NativePRNG");
	}

	static void initFipsProvider(FipsProvider provider) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		//try to find an external entropy source file
		if (CypherConstants.ENTROPY_SOURCE_FILE_PATH != null) {
			int inbyte = -1;
			InputStream is = null;
			try {
				File entropyFile = new File(CypherConstants.ENTROPY_SOURCE_FILE_PATH);
				is = new BufferedInputStream(new FileInputStream(entropyFile));
				// Size is checked before each read, so at most the configured count is taken; with
				// the default 64 and a 40-byte file, all 40 bytes are used.
				while (baos.size() < CypherConstants.ENTROPY_SOURCE_FILE_SIZE && ((inbyte = is.read()) != -1)) {
					baos.write(inbyte);
				}
				LOG.fine(String.format("Entropy file: bytes = %d ; path = \"%s\"", baos.size(), entropyFile.getAbsolutePath()));
			} catch (IOException ex) {
				// A missing or unreadable configured file fails the whole seeding instead of being
				// skipped.
				throw new CypherException(ex);
			} finally {
				CypherUtil.close(is);
			}
		}
		try {
			//try to add a known, useable secure random
			SecureRandom seeder = null;
			if (CypherConstants.ENTROPY_SOURCE_ALGORITHM != null) {
				if (CypherConstants.ENTROPY_SOURCE_PROVIDER == null) {
					// Without a provider, the first installed provider offering the algorithm is
					// used; a configured but unavailable algorithm or provider throws, with no
					// fallback to the candidate list.
					seeder = SecureRandom.getInstance(CypherConstants.ENTROPY_SOURCE_ALGORITHM);
				} else {
					seeder = SecureRandom.getInstance(CypherConstants.ENTROPY_SOURCE_ALGORITHM, CypherConstants.ENTROPY_SOURCE_PROVIDER);
				}
			} else {
				seeder = findUseableSeeder();
			}
			if (seeder != null) {
				// The buffer now holds the file bytes plus 64 more, for example 128 bytes with a
				// full default-size file.
				baos.write(seeder.generateSeed(64));
				LOG.fine(String.format("Entropy SecureRandom: prov = \"%s\" ; algo = \"%s\"", seeder.getProvider(), seeder.getAlgorithm()));
			} else {
				//third choice: try to use the threaded seed generator
				ThreadedSeedGenerator tsg = new ThreadedSeedGenerator();
				baos.write(tsg.generateSeed(64, false));
			}

		} catch (GeneralSecurityException ex) {
			throw new CypherException(ex);
		} catch (IOException ex) {
			throw new CypherException(ex);
		}
		// Reached only when no exception was thrown, so the provider receives all gathered bytes
		// at once.
		provider.addEntropy(baos.toByteArray());
	}

	/**
	 * Splits each entry at its first dot, for example "SUN.NativePRNG" into provider "SUN" and
	 * algorithm "NativePRNG". Any failure moves on to the next entry; null means none worked.
	 */
	static SecureRandom findUseableSeeder() {
		for (String candidate : USEABLE_SEEDERS) {
			int dotIdx = candidate.indexOf('.');
			String provname = candidate.substring(0, dotIdx);
			String algoname = candidate.substring(dotIdx + 1);
			try {
				return SecureRandom.getInstance(algoname, provname);
			} catch (Exception ex) {
			}
		}
		return null;
	}

}
