package com.lanberio.mediastore;

import java.io.IOException;

import javax.microedition.io.file.FileConnection;

/**
 * Fields start as "Unknown" (track "1"), so a subclass only overwrites what the file holds; index
 * is assigned when the track is first seen during sync.
 */
public abstract class TrackMeta {
	
	protected String album = "Unknown";
	
	protected String artist = "Unknown";
	
	protected String title = "Unknown";
	
	protected String track = "1";
	
	public String index;
	
	/**
	 * Creates the tag header that is written in front of the cached file.
	 * @return header bytes array
	 */
	protected abstract byte[] buildHeader() throws IOException;
	
	/**
	 * Read the tag candy from the file.
	 * @param f file to read
	 * @return true if the file could be read
	 */
	protected abstract boolean read(FileConnection f);
	
	/**
	 * URL of this track.
	 */
	public abstract String getUrl();
	
}
