/*
 * Reads up to two positional arguments and builds the archive. It closes the archive whether or
 * not build throws, then prints its absolute path and returns 0.
 */
package com.soltatra.tools.tetool.sdcs;

import com.soltatra.space.tools.config.util.TeSupportDataArchive;
import com.soltatra.tools.tetool.config.Command;

/**
 * tetool collectsysinfo [ticketId [destinationDir]]: writes a support data archive of the install
 * and prints where it went. Without a destination the archive goes to ${tw.home}/tmp/tmpfilemgr.
 */
public class SystemInfoCollector extends Command
{
	@Override
	public int exec(String cmd, String[] args) throws Exception
	{
		// A missing argument becomes null, and arguments past the second are ignored.
		String ticketId = args.length > 0 ? args[0] : null;
		String destination = args.length > 1 ? args[1] : null;

		TeSupportDataArchive archive = new TeSupportDataArchive(ticketId, destination);
		try {
			archive.build();
		} finally {
			archive.close();
		}
		// Reached only if build completed; the path is read after close.
		System.out.println("Support data archive written to " + archive.getFile().getAbsolutePath());
		return 0;
	}
}
