package com.lanberio.util;

import java.security.MessageDigest;

/**
 * MD5 hasher used by MiscUtils.digestHex for the digest-authentication formulas. Hands the work on
 * to the platform's MessageDigest.
 */
public final class Hasher {

	private MessageDigest md;

	/**
	 * Creates an MD5 hasher.
	 */
	public Hasher() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			throw new RuntimeException("MD5 unavailable: " + e.getMessage());
		}
	}

	/**
	 * Adds data to the hash.
	 * 
	 * @param data bytes to hash
	 */
	public void update(byte[] data) {
		md.update(data, 0, data.length);
	}

	/**
	 * Writes the 16-byte digest to the start of out and resets the hasher.
	 * 
	 * @param out target array, at least 16 bytes
	 */
	public void digest(byte[] out) {
		try {
			md.digest(out, 0, out.length);
		} catch (Exception e) {
			throw new RuntimeException("MD5 failed: " + e.getMessage());
		}
	}
}
