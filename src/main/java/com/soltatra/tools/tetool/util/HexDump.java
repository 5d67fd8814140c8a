/*
 * Turns a byte array into a hex and ASCII listing, one 16-byte line at a time, in a single
 * StringBuilder.
 */
package com.soltatra.tools.tetool.util;

/**
 * Hex dump of a byte array for diagnostic output.
 */
public class HexDump
{
	/**
	 * Returns the bytes as lines of up to 16 bytes: each line starts with prefix and the offset,
	 * then the bytes in hex, then the printable ASCII characters ('.' for the others). A null
	 * array gives prefix followed by "null".
	 */
	public static String hexDump(String prefix, byte[] data)
	{
		if (prefix == null)
			prefix = "";
		if (data == null)
			return prefix + "null";

		StringBuilder buf = new StringBuilder();
		// Newlines go between lines, not after the last one, so an empty array returns "" without
		// even the prefix.
		for (int off = 0; off < data.length; off += 16) {
			if (off > 0)
				buf.append('\n');
			buf.append(prefix).append(String.format("%04x: ", off));
			StringBuilder text = new StringBuilder();
			for (int i = off; i < off + 16; i++) {
				if (i < data.length) {
					// Masking maps the signed byte to 0..255, so (byte) 0xfe prints as fe, not as
					// a negative number, and lies outside the printable range.
					int b = data[i] & 0xff;
					buf.append(String.format("%02x ", b));
					text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
				} else {
					// Three spaces stand for each absent byte so the ASCII column lines up; a
					// 20-byte array's second line has 4 bytes and 12 pads.
					buf.append("   ");
				}
			}
			buf.append(' ').append(text);
		}
		return buf.toString();
	}
}
