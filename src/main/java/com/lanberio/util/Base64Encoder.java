package com.lanberio.util;

/**
 * Encodes binary data as Base64.
 */
public final class Base64Encoder {
	// The alphabet used for encoding
	private static char[] ALPHABET = new char[64];

	static {
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			ALPHABET[i++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++) {
			ALPHABET[i++] = c;
		}
		for (char c = '0'; c <= '9'; c++) {
			ALPHABET[i++] = c;
		}
		ALPHABET[i++] = '+';
		ALPHABET[i] = '/';
	}

	/**
	 * @param buf
	 *            The binary data to encode
	 * 
	 * @return String The Base64 encoded data
	 */
	public static String encode(byte[] buf) {
		int size = buf.length;
		// 4 characters per 3 input bytes, rounded up. For example, 4 bytes give 8 characters.
		char[] ar = new char[((size + 2) / 3) * 4];
		int a = 0;
		int i = 0;
		// Characters from index len onward are '=' padding. For 4 bytes, len = (16 + 2) / 3 = 6,
		// so the output ends "==".
		int len = (size * 4 + 2) / 3;
		while (i < size) {
			byte b0 = buf[i++];
			byte b1 = (i < size) ? buf[i++] : 0;
			byte b2 = (i < size) ? buf[i++] : 0;

			int mask = 0x3F;
			ar[a++] = ALPHABET[(b0 >>> 2) & mask];
			// The & 0xFF stops a negative byte's sign bits from entering the shift. The final mask
			// keeps 6 bits.
			ar[a++] = ALPHABET[((b0 << 4) | ((b1 & 0xFF) >>> 4)) & mask];
			ar[a] = a < len ? ALPHABET[((b1 << 2) | ((b2 & 0xFF) >>> 6))
					& mask] : '=';
			a++;
			ar[a] = a < len ? ALPHABET[b2 & mask] : '=';
			a++;
		}
		return new String(ar);
	}

}
