package com.lanberio.mediastore;

import com.lanberio.account.AccountSettings;
import com.lanberio.data.DataStore;
import com.lanberio.data.DataStoreManager;
import com.lanberio.data.ItemList;
import com.lanberio.data.PlaylistInfo;
import com.lanberio.data.PlaylistLoader;
import com.lanberio.data.RawDataStore;
import com.lanberio.data.SongInfo;
import com.lanberio.data.SortedItemList;
import com.lanberio.mediastore.jsr75.MediaOutputStream;
import com.lanberio.net.LoadSongRequest;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Location for externally stored files, such as on an SD card.
 */
public final class ExternalCache {
	
	private static boolean initialized = false;
	/**
	 * 8000 * 1000 fits in an int, and the long factor then gives 8,000,000,000.
	 */
	private static long maxSize = 8000 * 1000 * 1000L;
	private static String cachePath = "file:///memorycard/music/m3";
	private static boolean stopRequested = false;	// if true, sync was asked to stop
	
	private static boolean dbChanged = false;
	
	private static FileConnection tempConnection = null;
	private static OutputStream tempStream = null;
	private static SongInfo pendingTrack = null;
	private static String extension = null;

	/**
	 * @param baseUrl dir file URL (e.g. "file:///memorycard/music/m3/"
	 * @throws IOException
	 */
	private static void initDirectory(String baseUrl, long _maxSize) throws IOException {
		setMaxSize(_maxSize);
		setCachePath(baseUrl);
		ensureParentDir();
		
		// Directory URLs need a trailing '/' for FileConnection.
		FileConnection f = (FileConnection)Connector.open(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
		if (f.exists() && !f.isDirectory()) {
			Logger.error("ExternalCache:init: invalid cache directory");
			throw new IOException("ExternalCache:init: invalid cache directory");
		} else if (!f.exists()) {
			f.mkdir();
		}
		f.close();
		
		//clean up old temp files, if any
		f = (FileConnection)Connector.open(getCachePath() + "/" + "m3.tmp");
		if (f.exists()) {
			try { f.delete(); } catch (Throwable t) {}
		}
		f.close();
		// Set only after the directory checks pass, so a failed init is retried on the next call.
		initialized = true;
	}

	/**
	 * A null baseDir keeps the current path. Once initialized, later calls ignore baseDir.
	 */
	public static void init(String baseDir) throws IOException {
		if (!initialized) {
			String loc = getCachePath();
			if (baseDir != null) {
				loc = baseDir;
			}
			initDirectory(loc, getMaxSize());
		}
	}
	
	public static OutputStream beginWrite(SongInfo track, String contentType) throws IOException {
		//sanity check - close the last temp stream if it wasn't closed properly
		if (tempStream != null) {
			try { tempStream.close(); } catch (Throwable t) {}
		}
		
		ExternalCache.init(null);
		pendingTrack = track;
		
		//close the previous temp connection
		if (tempConnection != null) {
			try { tempConnection.close(); } catch (Throwable t) {}
		}
		// One fixed temp name, so only one write can be pending; a new beginWrite closes whatever
		// the previous one left open.
		tempConnection = (FileConnection)Connector.open(getCachePath() + "/" + "m3.tmp");
		tempStream = new MediaOutputStream(tempConnection, false);

		// Only "audio/mp4" is stored as m4a without a header. Any other type becomes mp3 with an
		// ID3v2 header written before the bytes the caller streams.
		extension = "m4a";
		if (!contentType.equals("audio/mp4")) {
			extension = "mp3";

			//build id3 tag here
			TrackMeta id3v2 = new Id3v2Tag();
			// A missing album or artist object keeps the "Unknown" default; a present one with a
			// null name is also set back to "Unknown".
			if (pendingTrack.getAlbum() != null) {
				id3v2.album = pendingTrack.getAlbum().albumName;
				if (id3v2.album == null) {
					id3v2.album = "Unknown";
				}
			}
			if (pendingTrack.getArtist() != null) {
				id3v2.artist = pendingTrack.getArtist().alias;
				if (id3v2.artist == null) {
					id3v2.artist = "Unknown";
				}
			}
			id3v2.title = pendingTrack.title;
			if (id3v2.title == null) {
				id3v2.title = "Unknown";
			}
			if (pendingTrack.prefix != null) {
				id3v2.track = pendingTrack.prefix;
			}
			byte[] headerBytes = id3v2.buildHeader();
			tempStream.write(headerBytes);
		}

		return tempStream;
	}
	
	/**
	 * Requires a prior beginWrite. The stream is closed before the rename, and rename takes a bare
	 * name, so the file stays in the cache directory.
	 */
	public static void finishWrite() throws IOException {
		tempStream.flush();
		tempStream.close();
		tempStream = null;

		// Titles that sanitize to the same string map to the same file name.
		String fn = fileBaseName(pendingTrack) + "." + extension;  
		pendingTrack.setKey(getCachePath() + "/" + fn);
		tempConnection.rename(fn);
		tempConnection.close();
		tempConnection = null;
		pendingTrack = null;
		extension = null;
	}
	
	/**
	 * Can be called with nothing pending. Deletes the partial temp file and clears all write
	 * state.
	 */
	public static void abortWrite() {
		if (tempStream != null) {
			try {
				tempStream.flush();
				tempStream.close();
			} catch (IOException e) {
			}
			tempStream = null;
		}
		if (tempConnection != null) {
			try {
				tempConnection.delete();
				tempConnection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			tempConnection = null;
		}
		pendingTrack = null;
		extension = null;
	}

	public static void clearCache() {
		String path;
		try {
			if (!initialized) {
				initDirectory(getCachePath(), getMaxSize());
			}
			
			// The listing is taken before f is closed, so f can be reused to open and delete each
			// entry.
			FileConnection f = (FileConnection)Connector.open(path = getCachePath());
			
		    for (Enumeration e = f.list();
		    e.hasMoreElements();) {
		        String fileName = (String)e.nextElement();
		        f.close();
		        f = (FileConnection)Connector.open(path + "/" + fileName);
		        f.delete();
		    }
		    f.close();
		} catch (Throwable t) {
			t.printStackTrace();
			Logger.error("ExternalCache:makespace can't delete cached files");
			Logger.error(t.getClass().getName());
		}
	}	
	
	/**
	 * Untitled tracks are named after the current time in milliseconds.
	 */
	private static String fileBaseName(SongInfo track) {
		String rc = track.title;
		if (rc == null) {
			rc = "" + System.currentTimeMillis();
		} else {
			rc = sanitizeName(rc);
		}
		return rc;
	}
	
	/**
	 * String.replace swaps every occurrence and keeps the length, so indexes stay valid. "AC/DC:
	 * Live" becomes "AC_DC_ Live".
	 */
	private static String sanitizeName(String name) {
		String rc = name;
		int l = name.length();
		//replace anything but letters, digits, '-', '_' and space with _
		for (int i = 0; i < l; i++) {
			char c = rc.charAt(i);
			if ("QWERTYUIOPASDFGHJKLZXCVBNM01234567890-_ ".indexOf(Character.toUpperCase(c)) == -1) {
				rc = rc.replace(c, '_');
			}
		}
		return rc;
	}

	
	private static long getMaxSize() {
		return maxSize;
	}

	private static void setMaxSize(long _maxSize) {
		maxSize = _maxSize;
	}	

	private static String getCachePath() {
		return cachePath;
	}

	private static void setCachePath(String _cachePath) {
		cachePath = _cachePath;
	}
	
	public static long getAvailableSize() {
		try {
	        long availableSize = 0;
	        FileConnection f = (FileConnection)Connector.open(ExternalCache.getCachePath());
			availableSize = f.availableSize();
			f.close();
			return availableSize;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// -1 when the size can't be read, which makes hasSpaceFor report no space.
		return -1;
	}
	
	/**
	 * ask the sync to stop when it gets a chance
	 */
	public static void requestStop() {
		stopRequested = true;
	}
	
	/**
	 * Returns the track's local index as a string, or null if the file can't be read. With
	 * AccountSettings.appMode at 5, an entry already mapped to this path wins.
	 */
	private static String readTrack(String file, Hashtable tracks, TrackMeta imp) throws IOException {
		file = getCachePath() + "/" + file;
		
		// if we have a local DB, just look it up
		if (AccountSettings.appMode == 5) {
			String m = DataStoreManager.getLocalStore().getLocalFileId(file);
			if (m != null) {
				return m;
			}
		}
		
		FileConnection f = (FileConnection)Connector.open(file);
		if (!imp.read(f)) {
			f.close();
			return null;
		}
		
		//if we haven't seen this track yet, then add it to the table
		String idx = imp.title + imp.artist + imp.album;
		TrackMeta t = (TrackMeta)tracks.get(idx);
		if (t != null) {
			//saw this one already.  probably a dupe.
			f.close();
			return t.index;
		}
		
		tracks.put(idx, imp);
		// Index is the table size after insertion, so tracks are numbered 1, 2, 3... in the order
		// first seen.
		int fi = tracks.size();
		imp.index = "" + fi;
		
		String artist = imp.artist;
		String album = imp.album;
		// Empty artist or album is stored as "unknown", but the lookup key above keeps the raw
		// empty value.
		if (artist.length() == 0) {
			artist = "unknown";
		}
		if (album.length() == 0) {
			album = "unknown";
		}
		
		if (AccountSettings.appMode == 5) {
			((RawDataStore)DataStoreManager.getLocalStore()).addSong(
					"" + fi, imp.title, artist, album, "", "", 0);
			SongInfo si = DataStoreManager.getLocalStore().findSong("" + fi);
			si.setLocalFile(file);
			
			//DO NOT SAVE.  get all files first, then save at end
		}
		f.close();
		return "" + fi;
	}

	/**
	 * Each byte is taken as one char with no decoding. LF ends a line and CR is dropped. Null only
	 * at end of stream with nothing read, so a last line without a newline is still returned.
	 */
	private static String readLine(DataInputStream in) throws IOException {
		StringBuffer rc = new StringBuffer();

		int c;
		while (((c = in.read()) != -1) && (c != '\n')) {
			// ignore carriage return
			if (c != '\r') {
				rc.append((char)c);
			}
		}

		if ((rc.length() <= 0) && (c == -1)) {
			return null;
		}
		return rc.toString();
	}
	
	/**
	 * Skipped if any podcast's tag already equals this file's full path. Read errors are logged,
	 * not thrown, and pmap only gets the playlist once the whole file has been read.
	 */
	private static void importPlaylist(String file, Hashtable tracks, Hashtable pmap) {
		
		// only import if no podcast is already linked to this file
		if (AccountSettings.appMode == 5) {
			ItemList l = DataStoreManager.getLocalStore().getPlaylists();
			
			if (l != null) {			
				for (int i = 0; i < l.size(); i++) {
					PlaylistInfo podcast = (PlaylistInfo)l.getItem(i);
					if (podcast != null) {
						String tag = podcast.getTag();
						if (tag != null) {
							if (tag.equals(getCachePath() + "/" + file)) {
								return;
							}
						}
					}
				}
			}
		}
		
		Vector items = new Vector();
		StringBuffer pinData = new StringBuffer();
		FileConnection f = null;
		DataInputStream dis = null;
		String line;
		try {
			f = (FileConnection)Connector.open(getCachePath() + "/" + file);
			dis = f.openDataInputStream();

			while ((line = readLine(dis)) != null) {
				line = line.trim();
				if (line.length() > 0) {
					if (line.charAt(0) == '#') {
						//comment
					} else {
						items.addElement(line);
					}
				}
			}
			
			// Playlist indexes are numbered 1, 2, 3... by the count of playlists already imported.
			String idx = "" + (pmap.size() + 1);
			String name = file.substring(0, file.toLowerCase().indexOf(".m3u"));
			
			for (int i = 0; i < items.size(); i++) {
				String item = (String)items.elementAt(i);
				// Entries resolve relative to the cache directory; a nested .m3u is imported and
				// returns null, so it is skipped here.
				String song = syncFile(item, tracks, pmap);
				if (song == null) {
					Logger.verbose("Can't read item '" + item + "' in playlist " + file + ", skipping.");
					continue;
				}
				if (pinData.length() > 0) {
					pinData.append(';');
				}
				pinData.append(song);
			}
			if (AccountSettings.appMode == 5) {
				String pin = pinData.toString();
				if (pin == null) {
					pin = "";
				}
				((RawDataStore)DataStoreManager.getLocalStore()).addPlaylist(idx, name, pin);
				
			}
			pmap.put(name, getCachePath() + '/' + file);
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.verbose("Exception reading playlist " + file + ": " + e.toString() + "/" + e.getMessage());
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * The extension after the last '.' picks the reader, ignoring case. Names without a '.' and
	 * playlists return null.
	 */
	private static String syncFile(String file, Hashtable tracks, Hashtable pmap) throws IOException {
		// find the part before the extension
		int pos = file.lastIndexOf('.');
		if (pos == -1) {
			// this is probably a directory
			return null;
		}
		
		//make sure we handle the extensions
		String ext = file.substring(pos);
		if (ext.equalsIgnoreCase(".mp3")) {
			//some mp3 file
			return readTrack(file, tracks, new Id3v2Tag());
		} else if (ext.equalsIgnoreCase(".m4a")) {
			//some m4a file
			return readTrack(file, tracks, new M4aMeta());
		} else if (ext.equalsIgnoreCase(".m3u")) {
			importPlaylist(file, tracks, pmap);
		} else {
			Logger.verbose("Found unknown file type during dbSync, continuing: " + file);
		}
		return null;
	}
	
	/**
	 * Syncs the local database with the files in the cache dir and links the songs and 
	 * playlists of the given store to the matching local files.
	 */
	public synchronized static void syncDatabase(DataStore liveStore) {
		String lastFile = getCachePath();
		try {
			stopRequested = false;
			FileConnection f = (FileConnection)Connector.open(getCachePath());
		    Enumeration e = f.list("*.*", false);
		    f.close();
		    Hashtable tracks = new Hashtable();
		    Hashtable pmap = new Hashtable();
		    
		    // With AccountSettings.appMode at 5, the local store is rebuilt from scratch out of the
		    // files found.
		    if (AccountSettings.appMode == 5) {
		    	DataStoreManager.getLocalStore().clear();
		    }
		    
		    //get each of our local files and either find the db entry or create a new one
		    while (e.hasMoreElements() && !stopRequested) {
		    	lastFile = (String)e.nextElement();
		    	syncFile(lastFile, tracks, pmap);
		    }
		    lastFile = null;
		    
		    //scan through the live store and link up anything that is in the local store
		    int c = liveStore.getSongCount();
		    String idx;
		    TrackMeta track;
		    for (int i = 0; i < c && !stopRequested; i++) {
		    	SongInfo s = liveStore.getSong(i);
		    	idx = s.title;
		    	if (s.getArtist() != null) {
		    		idx += s.getArtist().alias;
		    	}
		    	if (s.getAlbum() != null) {
		    		idx += s.getAlbum().albumName;
		    	}
		    	track = (TrackMeta)tracks.get(idx);
		    	if (track != null && idx.equals(track.title + track.artist + track.album)) {
		    		//file exists in local store
		    		if (AccountSettings.appMode == 5) {				    		
			    		//already have it
			    	} else {
			    		s.setLocalFile(track.getUrl());
			    	}
		    	}
		    }
		    c = liveStore.getPlaylists().size();
		    for (int i = 0; i < c && !stopRequested; i++) {
		    	PlaylistInfo pl = liveStore.getPlaylist(i);
		    	String url = (String)pmap.get(pl.name);
		    	if (url != null) {
		    		pl.setTag(url);
		    	}
		    }
		    
		    // Saved only when not stopped and the live store is the local one; dbChanged is set
		    // even if the store is invalid and nothing is saved.
		    if (!stopRequested && liveStore.equals(DataStoreManager.getLocalStore())) {
		    	
		    	dbChanged = true;

				if (liveStore.isModified()) {

			    	Logger.verbose("Local database has changed.  Saving it.");
					((RawDataStore)DataStoreManager.getLocalStore()).save();
				}
			}
		    				    
		} catch (Throwable t) {
			Logger.error("ExternalCache:makespace: error synchronizing local directory with db");
			Logger.error(t.getMessage());
			Logger.error(t.getClass().getName());
			if (lastFile != null) {
				Logger.error("File: " + lastFile);
			}
		}
	}	
	
	/**
	 * check that the parent of the cache directory can be found.
	 * if it doesn't exist, create it
	 * @return true if parent dir exists now, false otherwise
	 */
	private static boolean ensureParentDir() {
		boolean success = false;
		FileConnection f = null;
		
		MiscUtils.findLargestRootUrl();

		String s = getCachePath();
		int ai = s.lastIndexOf('/');
		if (ai <= 3) {
			// problem, what about just file:/// (like on sim?)
		} else if (s.charAt(ai - 1) == '/') {
			// it's the root dir
			success = true;
		} else {
			String dir = s.substring(0, ai);
			try {
				f = (FileConnection)Connector.open(dir.endsWith("/") ? dir : dir + "/");
				if (f.exists()) {
					if (f.isDirectory()) {
						success = true;
					}
				} else {
					// no dir exists.  create the dir
					f.mkdir();
					success = true;
				}
				f.close();
			} catch (IOException e) {
				success = false;
			}
		}
		return success;
	}

	public static boolean isDbChanged() {
		return dbChanged;
	}

	/**
	 * An existing file of the same name is replaced and a directory aborts. Entries are sanitized
	 * title plus extension, the same names finishWrite gives titled tracks. CRLF endings suit
	 * readLine, which drops CR.
	 */
	public static void writePlaylist(PlaylistInfo playlist) {
		FileConnection f = null;
		DataOutputStream dos = null;
		try {
			String ext = ".mp3";
			if (LoadSongRequest.getMimeType().equals("audio/mp4")) {
				ext = ".m4a";	
			}
			String path = ExternalCache.getCachePath() + "/" + ExternalCache.sanitizeName(playlist.name) + ".m3u";
			Logger.debug("ExternalCache:makespace: writing playlist file " + path);
			f = (FileConnection)Connector.open(path);
			if (f.exists()) {
				if (f.isDirectory()) {
					Logger.error("ExternalCache:makespace: " + path + " is a directory");
					return;
				} else {
					f.delete();
				}
			}
			f.create();
			dos = f.openDataOutputStream();
			SortedItemList l = playlist.getSongs();
			int i = 0;
			SongInfo s;
			// The list ends at the first null item.
			while ((s = (SongInfo)l.getItemAt(i)) != null) {
				dos.write((ExternalCache.sanitizeName(s.title) + ext).getBytes());
				dos.write("\r\n".getBytes());
				i++;
			}
			dos.flush();
			dos.close();
			f.close();
		} catch (Throwable t) {
			Logger.error("ExternalCache:makespace: " + t.getMessage());
			Logger.error(t.getClass().getName());
		}
	
	}

	public static synchronized void clearDbChanged() {
		dbChanged = false;
	}

	/**
	 * @param si
	 * @return true if there is space on the local device for the supplied track
	 */
	public static boolean hasSpaceFor(SongInfo si) {
		long queued = PlaylistLoader.songQueue.estimateSize(80);
		long leftOver = ExternalCache.getAvailableSize() - queued;
		// Estimate from the duration alone: 240 gives 240 * 80 * 1000 / 8 = 2,400,000 bytes, which
		// must be below free space minus queued bytes.
		long bytesOfThisOne = si.duration * 80L * 1000L / 8L;
		return (bytesOfThisOne < leftOver);
	}

}
