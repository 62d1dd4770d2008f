/*
 * Turns bytes into lowercase hex with two digits per byte; for example, the bytes 10 and -1 give
 * 0aff.
 */
package com.evriza.capptain;

public final class Hex {

	public static String encode(byte[] bytes) {
		StringBuilder buffer = new StringBuilder();
		for (byte b : bytes) {
			buffer.append(String.format("%02x", b));
		}
		return buffer.toString();
	}
}
