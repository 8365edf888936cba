package com.lanberio.mediastore.jsr75;

import com.lanberio.util.Logger;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Hilfsklasse, die Schreibzugriffe auf eine neu angelegte Datei puffert.
 */

public final class MediaOutputStream extends OutputStream {
	private OutputStream out;
	private FileConnection file;
	private boolean closeFileOnClose;
	/**
	 * 20 KiB. Writes that would fill it go straight to the file.
	 */
	private byte[] buffer = new byte[20 * 1024];
	private int bufferLength;

	/**
	 * Replaces the file with a new blank one, opens an <code>OutputStream</code> on it
	 * and buffers calls to write in the buffer of our own choice.
	 * 
	 * @param file the file to write, closed together with this stream
	 * @throws IOException
	 */
	public MediaOutputStream(FileConnection file) throws IOException {
		this(file, true);
	}

	/**
	 * Replaces the file with a new blank one, opens an <code>OutputStream</code> on it
	 * and buffers calls to write in the buffer of our own choice.
	 * 
	 * @param file the file to write
	 * @param closeFileOnClose whether closing this stream also closes the file
	 * @throws IOException
	 */
	public MediaOutputStream(FileConnection file, boolean closeFileOnClose) throws IOException {
		this.file = file;
		this.closeFileOnClose = closeFileOnClose;
		bufferLength = 0;
		// The trailing space separates the name from the message text.
		String filename = this.file.getName() + " ";
		// The file is deleted and recreated so that new content never lands over old bytes.
		if (this.file.exists()) {
			this.file.delete();
		}
		//We need to create a new blank file if we want replacing
		try {
			this.file.create();
		} catch (IOException e) {
			Logger.error("MediaOutputStream.constructor: Can't create file! " +e);
			throw new IOException(filename + "Can't create file");
		}
		try {
			out = this.file.openOutputStream();
		} catch (IOException e) {
			Logger.error("MediaOutputStream.constructor: Can't open output stream! " +e);
			throw new IOException(filename + "Can't open output stream");
		}
	}

	/**
	 * Single bytes are never buffered. Pending bytes are written first to keep the order.
	 */
	public final void write(int b) throws IOException {
		//buffered bytes go out first to keep the order
		if (bufferLength > 0) {
			out.write(buffer, 0, bufferLength);
			bufferLength = 0;
		}
		out.write(b);
	}

	public final void write(byte[] buf, int off, int len) throws IOException {
		// Example: 15,000 bytes pending plus 6,000 more reaches 20,480. The pending bytes are
		// written, then the 6,000 are buffered by the recursive call. That call runs at most once
		// because the buffer is empty by then.
		if (bufferLength + len >= buffer.length) {
			if (bufferLength == 0) {
				out.write(buf, off, len);
				return;
			}
			out.write(buffer, 0, bufferLength);
			bufferLength = 0;
			write(buf, off, len);
			return;
		}
		System.arraycopy(buf, off, buffer, bufferLength, len);
		bufferLength += len;
	}

	public final void write(byte[] buf) throws IOException {
		write(buf, 0, buf.length);
	}

	/**
	 * Errors from closing the stream are logged, not thrown. Any further write after this throws
	 * NullPointerException.
	 */
	public final void close() throws IOException {
		try {
			if (bufferLength > 0) {
				flush();
			}
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				Logger.error("MediaOutputStream:close: " + e);
			}
			out = null;
			if (closeFileOnClose) {
				file.close();
			}
			file = null;
		}
	}

	public final void flush() throws IOException {
		if (bufferLength > 0) {
			out.write(buffer, 0, bufferLength);
			bufferLength = 0;
		}
		out.flush();
	}
}
