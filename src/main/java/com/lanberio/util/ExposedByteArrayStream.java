/*
 * Byte stream whose getBuffer returns the internal array uncopied; valid bytes: size().
 */
package com.lanberio.util;

import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayStream extends ByteArrayOutputStream {
	public ExposedByteArrayStream(int initialSize) {
		super(initialSize);
	}

	public final byte[] getBuffer() {
		return buf;
	}
}
