package com.lanberio.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.lanberio.SystemUtils;
import com.lanberio.util.Logger;

/**
 * Music database stored in a custom zlib compressed binary format.
 * 
 * The data is read from a file connection; if the file cannot be created when saving,
 * the data is kept in a heap buffer instead.
 */
public final class MusicDatabase implements DataStore {
   
    /*========================================[ INSTANCE VARIABLES ]==========================================*/
    
    /** The dataURL indicating where this data store is. */
    private String url = null;
    
    /**
     * Timestamp read from the header. Null means the header has not been read since construction
     * or the last reset.
     */
    private String timestamp = null;
    
    /** The file connection which is open to the storage file. */
    private FileConnection file = null;

    /** The file output stream when writing data. */
    private DataOutputStream output = null;
    
    /** Flag set if the heap is used for file data persistence. */
    private boolean heapMode = false;
    
    /** A heap buffer for writing. */
    private byte[] heapBuffer = null;
    
    /** Current position in the heap buffer while writing. */
    private int heapPos = 0;
    
    /** The library artists data table. */
    public ArtistDataTable artists = null;
    
    /** The library albums data table. */
    public AlbumTable albums = null;
    
    /** The library artist to album data table. */
    public ArtistAlbumsTable artistAlbums = null;
    
    /** The library songs data table. */
    public SongTable songs = null;
    
    /** The library album to song data table. */
    public AlbumSongsTable albumSongs = null;

    /** The library podcasts data table. */
    public PlaylistDataTable playlists = null;
    
    /** The songID to song index table. */
    private int[] songIdToIndex = null;
    
    /** Simple map of key to local file info. */
    private Hashtable localFiles = null;
    
    /** Simple map of value to local file info (used for quick ID lookup). */
    private Hashtable localFileIds = null;
    
    /*========================================[ CONSTRUCTOR ]=================================================*/
    
    /**
     * Constructor.
     * 
     * @param storageURL location of the local data store.
     */
    public MusicDatabase(String storageURL) {
        // No I/O happens here; the file is opened only by load() or openForSave().
        this.url = storageURL;
    }
    
    /*========================================[ DATA STORE METHODS ]==========================================*/

    /**
     * Loads and decodes the artist data package.
     * 
     * @param headerOnly only load the header now.
     * @return true if successful.
     */
    public final boolean load(boolean headerOnly) {
        boolean loadOk = true;
        DataInputStream input = null;
        ByteArrayInputStream byobj = null;
        String ver = null;
        
        /*
         * If we are not in persistence/heap mode then open the file connection, otherwise, we
         * are in heap mode and we already have some possible data.
         */
        if (!heapMode) {
            try {
                /* open the file connection and read the version number */
                this.file = (FileConnection) Connector.open(url);
                if (!file.exists()) {
                    Logger.warning("ZLibMusicDatabase:load: failed does not exist! url=" + url);
                    loadOk = false;
                } else {
                    Logger.verbose("ZLibMusicDatabase:load: opened file ok, fileSize=" + file.fileSize());
                    
                    /* read the file version */
                    input = file.openDataInputStream();
                    // The file must start with the UTF string written by openForSave(); any other
                    // value fails the load.
                    ver = input.readUTF();
                    if (!ver.equals("zlib/1")) {
                        Logger.error("ZLibMusicDatabase:load: incorrect version! ver=" + ver);
                        loadOk = false;
                    }
                }
            } catch (Exception ex) {
                Logger.error("ZLibMusicDatabase:load: failed to load! ex=" + ex);
                loadOk = false;
            }
            if (!loadOk) {
                // input is still null when the file is missing or could not be opened. The
                // NullPointerException from close() is swallowed.
                try { input.close(); } catch (Exception ex) {} 
                try { file.close(); } catch (Exception ex) {} 
                this.file = null;
                return false;
            }            
        } else {            
            /* setup the heap */
            Logger.verbose("ZLibMusicDatabase:load: using temporary heap based persistence.");
            // Heap data holds only the bytes passed to writeBytes(), with no version string, so it
            // starts directly at the header. It is kept, so every later load reads it again.
            byobj = new ByteArrayInputStream(heapBuffer);
            input = new DataInputStream(byobj);
        }
            
        /*
         * At this point the version has been checked.  Now read each data table.
         */
        try {
            // The header is read even for a header-only load, so getTimestamp() can get the
            // timestamp without decoding the tables.
            readHeader(input);

            if (!headerOnly) {
                boolean readMoreData = true;
                // Each table record is a type int and a size int, then the table body. Known
                // tables consume their own bytes, and the size is used only to skip unknown types.
                // Type 7 ends the loop, so it must be the last table and any bytes after it are
                // not read.
                while(readMoreData) {
                    int tableType = input.readInt();
                    int tableSize = input.readInt();
                    Logger.verbose("ZLibMusicDatabase:load: reading data table, type=" + tableType + ", len=" + tableSize);
    
                    switch(tableType) {
                        case 1:
                            // An existing table object is reset and refilled rather than replaced,
                            // so references to it held elsewhere stay valid across reloads.
                            if (artists == null) {
                                artists = new ArtistDataTable(this);
                            } else {
                                artists.reset();
                            }
                            artists.load(input);
                            break;
                        case 2:
                            if (albums == null) {
                                albums = new AlbumTable(this);
                            } else {
                                albums.reset();
                            }
                            albums.load(input);
                            break;
                        case 3:
                            if (artistAlbums == null) {
                                artistAlbums = new ArtistAlbumsTable(this);
                            } else {
                                artistAlbums.reset();
                            }
                            artistAlbums.load(input);
                            break;
                        case 4:
                            if (songs == null) {
                                songs = new SongTable(this);
                            } else {
                                songs.reset();
                            }
                            songs.load(input);
                            break;
                        case 5:
                            if (albumSongs == null) {
                                albumSongs = new AlbumSongsTable(this);
                            } else {
                                albumSongs.reset();
                            }
                            albumSongs.load(input);
                            break;
                        case 6:
                            if (playlists == null) {
                                playlists = new PlaylistDataTable(this);
                            } else {
                                playlists.reset();
                            }
                            playlists.load(input);
                            break;
                        case 7:
                            SongIndexTable sit = new SongIndexTable(this);
                            sit.load(input);
                            readMoreData = false;
                            Logger.verbose("ZLibMusicDatabase:load: building songID2Index map...");
                            // The array is indexed by position and holds the songID, so each
                            // position must be below sit.size(). An out-of-range position aborts
                            // the load through the Throwable catch. For example, position 2 with
                            // value "41" stores 41 at [2], and indexOfSongId("41") then returns 2.
                            songIdToIndex = new int[1*sit.size()];
                            for (int i=0; i<sit.size(); i++) {
                                SentinelItem di = (SentinelItem) sit.getItem(i);
                                int songID = Integer.parseInt(di.value);
                                songIdToIndex[di.position] = songID;
                            }
                            Logger.verbose("ZLibMusicDatabase:load: songID2Index map build ok.");
                            break;
                        default:
                            Logger.warning("ZLibMusicDatabase:load: unknown data table type! type=" + tableType);
                            input.skipBytes(tableSize);
                            break;
                    }
                }
            }
        } catch (OutOfMemoryError oom) {
            Logger.error("ZLibMusicDatabase:load: out of memory! ex=" + oom);
            loadOk = false;
        } catch (Throwable t) {
            Logger.error("ZLibMusicDatabase:load: ex=" + t);
            loadOk = false;
        } finally {
            Logger.debug("ZLibMusicDatabase:load: cleanup resources");
            // In file mode byobj is null and in heap mode file is null. Each close sits in its own
            // try so one null does not skip the rest.
            try { input.close(); } catch (Exception ex) {} 
            try { byobj.close(); } catch (Exception ex) {} 
            try { file.close(); } catch (Exception ex) {} 
            this.file = null;
        }
        
        // The local file maps exist only after a full, successful load. Before that, setLocalFile()
        // does nothing and getLocalFile() and getLocalFileId() return null.
        if (loadOk && !headerOnly) {
            /* allocate the hashtable */
            localFiles = new Hashtable();
            localFileIds = new Hashtable();
            
            Logger.verbose("ZLibMusicDatabase:load: loaded ok, storageURL=" + url);
        }
        SystemUtils.showMemoryStats();
        
        return loadOk;
    }
    
    /**
     * Reads the data header and the database timestamp.
     * 
     * @param input
     * @return true if ok, false otherwise.
     * @throws Exception if I/O fails.
     */
    private boolean readHeader(DataInputStream input) throws Exception {
        // The header is four ints, of which only the first is kept. Then comes a fixed 64-byte
        // UTF-8 timestamp field.
        int ver = input.readInt();
        input.readInt();
        input.readInt();
        input.readInt();
        // Every header version takes the same path.
        switch(ver) {
            default:
                byte[] nameBytes = new byte[64];
                input.readFully(nameBytes);
                timestamp =new String(nameBytes, 0, nameBytes.length, "UTF-8");
                // trim() removes leading and trailing characters up to U+0020, which includes
                // zero-byte padding in the 64-byte field.
                timestamp = timestamp.trim();
                break;
        }
        
        Logger.verbose("ZLibMusicDatabase:readHeader: ok, ver=" + ver + ", dbTimestamp=" + timestamp);
        // Always returns true; a failure arrives as an exception and load() treats it as a failed
        // load.
        return true;
    }
    
    /**
     * Opens the data store for writing.
     * 
     * @param size of the full file if using heap based persistence.
     * @return true if opened ok.
     */
    public final boolean openForSave(int size) {
        try {
            /* open the file connection */
            this.file = (FileConnection) Connector.open(url);
            if (file.exists()) {
                Logger.verbose("ZLibMusicDatabase:saveOpen: file exists, truncating...");
                // An existing file is emptied so that nothing from a longer previous save is left
                // after the new data.
                file.truncate(0);
            } else {
                Logger.verbose("ZLibMusicDatabase:saveOpen: creating new file...");
                file.create();
            }
            
            /* open the file output stream and write the version */
            this.output = file.openDataOutputStream();
            output.writeUTF("zlib/1");
        } catch (Exception ex) {
            Logger.error("ZLibMusicDatabase:saveOpen: failed to create file! ex=" + ex);
            // Any failure while opening switches to heap mode. Nothing in this class clears
            // heapMode, so later saves and loads also use the heap.
            this.heapMode = true;
            
            try { output.close(); this.output = null; } catch (Exception ignore) {}
            try { file.close(); } catch (Exception ignore) {}
            this.file = null;
        }

        if (heapMode) {
            Logger.verbose("ZLibMusicDatabase:saveOpen: file persistence failed, using heap, size=" + size);
            // size must cover every byte later passed to writeBytes(). Larger writes make
            // System.arraycopy throw.
            this.heapBuffer = new byte[size];
        } else {
            Logger.verbose("ZLibMusicDatabase:saveOpen: file opened ok, storageURL=" + url);
        }
        // Always returns true; a file that could not be opened is reported only by the switch to
        // heap mode.
        return true;
    }
    
    /**
     * Writes a chunk of data to the open file.
     * 
     * @param buf data to save
     * @param offset starting offset.
     * @param length number of bytes.
     * @return true if ok, false otherwise.
     */
    public final boolean writeBytes(byte[] buf, int offset, int length) {
        // Heap writes are not wrapped in try, so an overflowing write throws to the caller instead
        // of returning false.
        if (heapMode) {
            /* just copy the data */
            System.arraycopy(buf, offset, heapBuffer, heapPos, length);
            heapPos += length;
            return true;
        }
        
        // Once closeSave() has run, or if no output stream was opened, writes return false.
        if (output == null) { return false; }
        try {
            output.write(buf, offset, length);
            Logger.trace("ZLibMusicDatabase:saveWrite: bufLen=" + buf.length + "; written offset=" + offset + ", length=" + length);
        } catch (Exception ex) {
            Logger.error("ZLibMusicDatabase:saveWrite: failed to write data from bufLen=" + buf.length + "; offset=" + offset + ", length=" + length + "! ex=" + ex);
            return false;
        }
        return true;
    }
    
    /**
     * Closes the file after saving.
     * 
     * @return true 
     */
    public final boolean closeSave() {
        // In heap mode there is nothing to close; the bytes stay in heapBuffer for the next
        // load().
        if (!heapMode) {
            try { output.close(); } catch (Exception ex) { Logger.error("ZLibMusicDatabase:saveClose: ex=" + ex); } 
            output = null;
            try { file.close(); } catch (Exception ex) { Logger.error("ZLibMusicDatabase:saveClose: ex=" + ex); } 
            file = null;
            Logger.verbose("ZLibMusicDatabase:saveClose: file closed, storageURL=" + url);
        }
        return true;
    }
    
    /**
     * Finds the songID index.
     * 
     * @param songID
     * @return the song index or -1 if not found.
     */
    private int indexOfSongId(String songID) {
        // Requires a completed full load, since songIdToIndex is null before one. The search is
        // linear in the number of songs, and a non-numeric songID throws NumberFormatException.
        int songid = Integer.parseInt(songID);
        for (int i=0; i<songIdToIndex.length; i++) {
            if (songIdToIndex[i] == songid) { return i; }
        }
        return -1;
    }

    /**
     * Resets the loaded data tables and clears the song index, local file map and timestamp.
     */
    public final void clear() {
        // Table objects are kept and only emptied, so they can be reused by the next
        // load(boolean).
        if (artists != null) { artists.reset(); }
        if (albums != null) { albums.reset(); }
        if (songs != null) { songs.reset(); }
        if (playlists != null) { playlists.reset(); }
        if (albumSongs != null) { albumSongs.reset(); }
        if (artistAlbums != null) { artistAlbums.reset(); }
        songIdToIndex = null;
        localFiles = null;
        timestamp = null;
    }

    /*========================================[ DATA MODEL METHODS ]==========================================*/
    /*
     * SongID to SongInfo retrieval.
     */
    public final SongInfo findSong(String songID) {
        // Maps the songID to its position, then reads that entry from the songs table.
        int songind = indexOfSongId(songID);
        if(songind == -1) { return null; }
        return getSong(songind);
    }

    public final ItemList getAlbums() {
        return albums;
    }

    public final Album getAlbum(int index) {
        return (Album)albums.getItem(index);
    }

    public final ItemList getSongs() {
        return songs;
    }

    public final Artist getArtist(int index) {
        return (Artist)artists.getItem(index);
    }
    
    public final int getAlbumCount() {
        return albums.size();
    }

    public final ItemList getPlaylists() {
        return playlists;
    }
    
    public final PlaylistInfo getPlaylist(int index) {
        return (PlaylistInfo)playlists.getItem(index);
    }
    
    public final int getSongCount() {
        // songs is null until a full load has read table type 4.
        if(songs == null) { return 0; }
        return songs.size();
    }
    
    public final ItemList getArtists() {
        return artists;
    }
    public final SongInfo getSong(int index) {
        return (SongInfo)songs.getItem(index);
    }

    public final boolean load() {
        // Every call performs a full reload from storage and returns whether it succeeded.
        return load(false);
    }
    /*========================================[ MISCELLANEOUS METHODS ]=======================================*/
    
    /**
     * Returns the database timestamp read from the header, loading the header first if needed.
     * 
     * @return the timestamp or null if the database failed to load.
     */
    public final String getTimestamp() {
        if(timestamp != null) { return timestamp; }

        // A header-only load is enough to fill the timestamp.
        if(load(true) == false) {
            Logger.warning("ZLibMusicDatabase:getTimestamp: failed to load db!");
            return null;
        }
        return timestamp;
    }

    public final boolean isModified() {
        return false;
    }
    /*========================================[ INTERNAL METHODS ]============================================*/
    /**
     * Sets a simple property.
     * 
     * @param key
     * @param value
     */
    public final void setLocalFile(String key, String value) {
        // The two maps are kept as inverses: key to value and value to key. With a duplicate
        // value, getLocalFileId() returns the key set last. Hashtable.put throws NullPointerException
        // on a null key or value.
        if (localFiles == null) { Logger.warning("ZLibMusicDatabase:setLocalFile: local file map is null!"); return; }
        localFiles.put(key, value);
        if (localFileIds == null) { Logger.warning("ZLibMusicDatabase:setLocalFile: local file reverse map is null!"); return; }
        localFileIds.put(value, key);
    }
    
    /**
     * Gets a simple property.
     * 
     * @param key
     * @return the value.
     */
    public final String getLocalFile(String key) {
        if (localFiles == null) { Logger.warning("ZLibMusicDatabase:getLocalFile: local file map is null!"); return null; }
        return (String) localFiles.get(key);
    }
    
    public final String getLocalFileId(String value) {
        if (localFileIds == null) { Logger.warning("ZLibMusicDatabase:getLocalFileID: local file reverse map is null!"); return null; }
        return (String) localFileIds.get(value);
    }

}
