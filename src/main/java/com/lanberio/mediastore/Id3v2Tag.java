package com.lanberio.mediastore;

import com.lanberio.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

/**
 * Reads and writes the ID3 v2.3 artist, album, title and track fields of an mp3 file.
 * 
 */
public final class Id3v2Tag extends TrackMeta {
    /**
     * Set only after read() succeeds; stays null otherwise.
     */
    private String url = null;

    /**
     * Creates a new ID3 v2.3 tag with empty artist, album, title and track.
     */
    public Id3v2Tag() {
        title = "";
        artist = "";
        album = "";
        track = "";
    }

    /**
     * Generates an ID3v2.3 header with the title, album, artist and track frames.
     */
    protected final byte[] buildHeader() throws IOException   {
    	byte[] af = artistFrame();
    	byte[] tf = albumFrame();
    	byte[] nf = titleFrame();
    	byte[] gf = trackFrame();
    	
    	// The total does not depend on order, so it matches the frame order used below.
    	byte[] tl = syncSafe(af.length + tf.length + nf.length + gf.length);
    	
    	byte[] header = "ID3".getBytes();
    	byte[] fullHeader= new byte[header.length + 7 + af.length + tf.length + nf.length + gf.length];
        
    	System.arraycopy(header, 0, fullHeader, 0, header.length);
    	fullHeader[3] = 3;
    	fullHeader[4] = 0;
    	fullHeader[5] = 0;
        System.arraycopy(tl, 0, fullHeader, 6, 4);
        // Frames are written title, album, artist, track, whatever order they were built in.
        System.arraycopy(nf, 0, fullHeader, header.length + 7, nf.length);
        System.arraycopy(tf, 0, fullHeader, header.length + 7 + nf.length, tf.length);
        System.arraycopy(af, 0, fullHeader, header.length + 7 + nf.length + tf.length, af.length);
        System.arraycopy(gf, 0, fullHeader, header.length + 7 + nf.length + tf.length + af.length, gf.length);
    	return fullHeader;
    }
    
    /**
     * Big-endian, 7 bits per byte with the top bit clear. For example, 200 gives 00 00 01 48. Bits
     * above 28 are dropped.
     */
    private static byte[] syncSafe(int size)    {
    	byte[] result = new byte[4];
    	for (int i = 0; i < 4; i++) {
    		result[i] = (byte) ((size >> ((3-i)*7)) & 0x7F);
    	}
		return result;
    }
    
    private byte[] artistFrame()	{
    	return makeFrame("TPE1", artist);
    }

    private byte[] albumFrame()	{
    	return makeFrame("TALB", album);
    }
    
    private byte[] titleFrame()	{
    	return makeFrame("TIT2", title);
    }

    private byte[] trackFrame()	{
    	return makeFrame("TRCK", track);
    }

    /**
     * Create a V2.3 frame from fieldCode and fieldContent data.
     */
    private static byte[] makeFrame(String fieldCode, String fieldContent)    {
        byte[] fieldData = fieldContent.getBytes();
    	byte[] fieldcode = fieldCode.getBytes();
    	byte[] frame = new byte[11 + fieldData.length];
        int len = frame.length - 10;
    	System.arraycopy(fieldcode, 0,frame, 0, 4);
    	System.arraycopy(intToBytes(len), 0, frame, 4, 4);
    	// Byte 10 is the encoding byte; bytes 8 and 9 are the flags.
    	frame[10] = 0;
    	frame[9] = 0;
    	frame[8] = 0;
    	System.arraycopy(fieldData, 0, frame, 11, fieldData.length);
    	return frame;
    }
    
    /**
     * Plain big-endian, not sync-safe, as v2.3 frame sizes are.
     */
    private static byte[] intToBytes( final int integer ) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(( integer >>> 24 ) & 0xFF );
        bytes[1] = (byte)(( integer >> 16 ) & 0xFF );
        bytes[2] = (byte)(( integer >> 8 ) & 0xFF );
        bytes[3] = (byte)(( integer & 0xFF ));
        return bytes;
    }

    /**
     * Liefert true, falls mindestens ein bekanntes Feld gelesen wurde.
     */
    protected final boolean read(FileConnection file) {   	
        album = "";
        artist = "";
        title = "";
        track = "1";
        DataInputStream dis = null;
        boolean success = false;

        try {
            int tagSize;
            // A frame area of 10 bytes or fewer is treated as no tag.
            if ((tagSize = readTagSize(dis = file.openDataInputStream())) > 10) {
                success = readFrames(dis, tagSize);
            }
        } catch (Throwable e) {
            Logger.verbose("ID3V2:read:" + e.getClass().getName());
        } finally {
        	if (dis != null) {
        		try {
        			dis.close();
        		} catch (Throwable t) {
        		}
        	}
        }
        if (success) {
        	url = file.getURL();
        }
        return success;
    }

    /**
     * Returns the size of the frames of an ID3 v2.3 tag, or -1 if there is none.
     */
    private static int readTagSize(DataInputStream dis) throws IOException {
        byte[] buffer = new byte[300];

        //a) search "ID3" header
        int readSum = 0;
        int readCount;
        while ((readCount = dis.read(buffer, readSum, 3 - readSum)) >= 0 && (readSum += readCount) < 3) {
        }

        //Are we at the right position? If yes, we have ID3
        String id3 = new String(buffer, 0, 3);
        if (!id3.equals("ID3")) {
            return -1;
        }

        //now for the tag version and flags
        readSum = 0;
        while ((readCount = dis.read(buffer, readSum, 3 - readSum)) >= 0 && (readSum += readCount) < 3) {
        }

        // The third byte is the flags. Any flag set, or any version but 3.0, is rejected.
        if (buffer[0] == 3 && buffer[1] == 0 && buffer[2] == 0) {
            //ok, V2.3 identified - move to size field
            readSum = 0;
            while ((readCount = dis.read(buffer, readSum, 4 - readSum)) >= 0 && (readSum += readCount) < 4) {
            }

            //size of frames according to ID3v2.3 specification (7 bits per byte)
            return (buffer[3] & 0xFF)
                    + ((buffer[2] & 0xFF) << 7)
                    + ((buffer[1] & 0xFF) << 14)
                    + ((buffer[0] & 0xFF) << 21);
        }
        return -1;
    }

    /**
     * readSum counts every byte consumed and stops the loop at tagSize. Unknown frames are read
     * and dropped; frames over the 300-byte buffer are skipped.
     */
    private boolean readFrames(DataInputStream dis, int tagSize) throws IOException {
        int readSum = 0;
        byte[] buffer = new byte[300];
        boolean success = false;

        while (readSum < tagSize) {
            //b) frame identifier - nachlesen ob block "TALB" "TPE1" "TIT2" "TRCK" in den ersten 4bytes
            int read2 = 0;
            int readCount;
            while ((readCount = dis.read(buffer, read2, 4 - read2)) >= 0) {
                read2 += readCount;
                readSum += readCount;
                if (read2 >= 4) {
                    break;
                }
            }

            // Zero padding ends the frames.
            if (buffer[0] == 0) {
                break;
            }

            int frameType = -1;
            String frameIdString = new String(buffer, 0, 4);
            if (frameIdString.equals("TALB")) {
            	frameType = 3; // "TALB"
            } else if (frameIdString.equals("TPE1")) {
            	frameType = 1; // "TPE1"
            } else if (frameIdString.equals("TIT2")) {
            	frameType = 2; // "TIT2"
            } else if (frameIdString.equals("TRCK")) {
            	frameType = 4; // "TRCK"
            }

            //c) get size - the content follows the encoding byte
            int frameSize = dis.readInt() - 1;
            readSum += 4;

            // A zero-size frame has only its two flag bytes.
            if (frameSize < 0) {
                dis.skipBytes(2);
                readSum += 2;
                continue;
            }

            // A frame too large for the buffer (cover art) is skipped with its flags.
            if (frameSize > buffer.length) {
                for (long left = frameSize + 3; left > 0; ) {
                    long skipped = dis.skip(left);
                    if (skipped <= 0) {
                        return success;
                    }
                    left -= skipped;
                }
                readSum += frameSize + 3;
                continue;
            }

            //e) skip flags and encoding byte
            read2 = 0;
            // Two flag bytes plus the encoding byte.
            while ((readCount = dis.read(buffer, read2, 3 - read2)) >= 0) {
                read2 += readCount;
                readSum += readCount;
                if (read2 >= 3) {
                    break;
                }
            }

            //f) read content
            read2 = 0;
            while ((readCount = dis.read(buffer, read2, frameSize - read2)) >= 0) {
                read2 += readCount;
                readSum += readCount;
                if (read2 >= frameSize) {
                    break;
                }
            }

            // An empty frame does not count as a successful read.
            if (frameType != -1 && read2 > 0) {
                String content = new String(buffer, 0, read2);
                success = true;
                switch (frameType) {
                case 1:
                    artist = content;
                    break;
                case 2:
                    title = content;
                    break;
                case 3:
                    album = content;
                    break;
                case 4:
                    track = content;
                    break;
                default:
                    break;
                }
            }
        }
        return success;
    }

    public final String getUrl() {
    	return url;
    }
}
