/*
 * Each generateSeed call starts a counting thread, samples its counter after each one-millisecond
 * sleep, and stops the thread in finally.
 */
package com.soltatra.cypher.misc.util;

/**
 * Makes seed bytes from thread scheduling jitter: a second thread counts as fast as it can while
 * this one sleeps, and the count seen after each sleep gives the seed material. The last resort of
 * EntropyGatherer when no seeding SecureRandom is available.
 */
public class ThreadedSeedGenerator {
	/**
	 * Volatile so the sampling thread sees the counting thread's increments; only the counting
	 * thread writes it.
	 */
	private volatile int m_counter;
	/**
	 * Volatile so the counting loop sees the stop request and ends.
	 */
	private volatile boolean m_stop;

	public ThreadedSeedGenerator() {
	}

	/**
	 * With fast, each sample gives a whole byte (the counter's low eight bits); otherwise each
	 * sample gives one bit, so eight times as many sleeps are taken.
	 */
	public byte[] generateSeed(int numBytes, boolean fast) {
		m_stop = false;
		Thread counter = new Thread(new Runnable() {
			public void run() {
				while (!m_stop) {
					m_counter++;
				}
			}
		}, "ThreadedSeedGenerator");
		// A daemon, so a counting thread never keeps the JVM running.
		counter.setDaemon(true);
		counter.start();
		byte[] retval = new byte[numBytes];
		try {
			// Example: numBytes 2 with fast false takes 16 samples, eight for each byte.
			int samples = fast ? numBytes : numBytes * 8;
			for (int i = 0; i < samples; i++) {
				Thread.sleep(1);
				if (fast) {
					retval[i] = (byte) m_counter;
				} else {
					// Each sample shifts the byte left and adds the counter's low bit, so sample 0
					// of a byte ends up as its high bit.
					retval[i / 8] = (byte) ((retval[i / 8] << 1) | (m_counter & 1));
				}
			}
		} catch (InterruptedException ex) {
			// The interrupt flag is restored before rethrowing as CypherException, so callers can
			// still see the interrupt.
			Thread.currentThread().interrupt();
			throw new CypherException(ex);
		} finally {
			m_stop = true;
		}
		return retval;
	}
}
