package com.lanberio.mediastore;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Reads title, artist and album from the ©nam, ©ART and ©alb atoms; cached m4a files get no
 * header.
 */
public final class M4aMeta extends TrackMeta {
			
	private String url = null;
	
	/** Stop scanning when this is true */
	private boolean metaFound = false;
	
	/** debugging: track the amount of nesting for atoms */
	private int depth = 0;

	/* (non-Javadoc)
	 * @see com.lanberio.mediastore.TrackMeta#buildHeader()
	 */
	protected byte[] buildHeader() throws IOException {
		//no custom header is necessary
		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanberio.mediastore.TrackMeta#read(javax.microedition.io.file.FileConnection)
	 */
	protected boolean read(FileConnection f) {
		// Taken before any read, so getUrl works even when parsing fails.
		url = f.getURL();

		DataInputStream in = null;
		try {
			in = f.openDataInputStream();
			long fl = f.fileSize();
			if (fl == 0) {
				return false;
			}
			
			metaFound = false;
			parseAtoms(in, fl);
			in.close();
			return true;		
		} catch (Throwable e) {
		    Logger.error("M4AMeta:read: can't open file ");
		    Logger.error(e.getMessage() + e.getClass().getName());
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.lanberio.mediastore.TrackMeta#getUrl()
	 */
	public String getUrl() {
		return url;
	}

	private static void skipFully(InputStream in, int skipLength) throws IOException {
		long skipped = 0;
		// One path reads into a 10000-byte buffer; the other uses skip and reads a single byte
		// when skip makes no progress. Both throw EOFException at end of stream.
		if (AccountSettings.skipByReading) {
			byte[] s = new byte[10000];
			StringBuffer message = new StringBuffer("M4AMeta:safeSkip: skipping ").append(skipLength);
			while (true) {
				Logger.debug(message.toString());
				int n = in.read(s, 0, (int)Math.min(skipLength - skipped, s.length));
				if (n < 0) {
					throw new EOFException();
				}
				skipped += n;
				if (skipped < skipLength) {
					message = new StringBuffer("M4AMeta:safeSkip: partially skipped ").append(skipped);
				} else {
					break;
				}
			}
		} else {
			do {
				long n = in.skip(skipLength - skipped);
				if (n <= 0 && skipped < skipLength) {
					if (in.read() == -1) {
						throw new EOFException();
					}
					n = 1;
				}
				skipped += n;
			} while (skipped < skipLength);
		}
	}
	
	/**
	 * @param in
	 * @param toRead
	 * @return bytes read
	 * @throws IOException
	 */
	private int parseAtoms(DataInputStream in, long toRead) throws Throwable {
		// Each atom has a 4-byte big-endian size that includes its 8-byte header; total counts
		// bytes consumed, headers included. Parsing stops after the first meta atom's children.
		depth++;
		int total = 0;
		while (total < toRead && !metaFound) {
			// first 4 bytes are the length of the atom.  Total includes the 
			// first 8 bytes for consistency
			int alen = in.readInt();
			total += 4;
			
			// 4 is the atom type
			byte[] b = new byte[4];
			in.readFully(b);
			total += 4;
			String atomType = new String(b, "ISO-8859-1");
			alen -= 8; //accounts for atom length + atom type
			if (alen > toRead) {
				throw new IOException("M4AMeta:parseAtoms: invalid atom length " + alen);
			}
			
			// lots of special atoms to look for.  
			if (atomType.equals("moov") || atomType.equals("udta") 
					|| atomType.equals("ilst")) {
				// these have a bunch of child items
				total += parseAtoms(in, alen);
			} else if (atomType.equals("meta")) {
				// meta has 4 extra bytes before its child atoms
				total += skipMetaHeader(in, alen);
				
				metaFound = true;
			} else if (atomType.equals("\u00A9nam")) {
				title = readString(in, alen);
				total += alen;
			} else if (atomType.equals("\u00A9ART")) { 	
				artist = readString(in, alen);
				total += alen;
			} else if (atomType.equals("\u00A9alb")) {
				album = readString(in, alen);
				total += alen;
			} else if (atomType.equals("tkhd")) {
				//track id, etc
				in.readInt();	//version & flags
				in.readInt();	//creation time
				in.readInt();	//modification time
				in.readInt();	//track id
			} else {
				skipFully(in, alen);
				total += alen;
			}
		}
		depth--;
		return total;
	}
	
	/**
	 * meta carries 4 version/flags bytes before its children.
	 */
	private int skipMetaHeader(DataInputStream in, int atomSize) throws Throwable {
		byte[] extra = new byte[4];
		in.readFully(extra);
		int rc = parseAtoms(in, atomSize - 4);
		return rc + extra.length;
	}
	
	/**
	 * Skips the 16-byte header of the nested data atom. An alen of 30 leaves 14 bytes of text,
	 * decoded with the default charset.
	 */
	private String readString(DataInputStream in, int atomlength) throws Throwable {
		if (atomlength < 16) {
			throw new IOException("M4AMeta:readString: invalid atom length " + atomlength);
		}
		skipFully(in, 16);
		byte[] b = new byte[atomlength - 16];
		in.readFully(b);
		String rc = new String(b);
		return rc;
	}
	
}
