package com.lanberio.mediastore.jsr75;

import com.lanberio.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Manages media files.
 * 
 */
public final class FileStore {
    /**
     * Static, so initialize() on any instance changes the paths of every instance.
     */
    private static String rootPath = null;
    private FileConnection rootConnection = null;
    /**
     * Bytes. Falls back to defaultSizeLimit when space is short at initialization.
     */
    private long sizeLimit = 20000000;
    private long defaultSizeLimit = 4000000;

    /**
     * Initializes the <code>Filestore</code> so that it is ready to write files.
     * @param storePath
     */
    public final synchronized void initialize(String storePath) throws IOException {
        rootPath = storePath;
        try {
            initDirectory();
        } catch (Exception e) {
            Logger.error("FileStore:initialize: " + e);
            throw new IOException(e.getClass().getName() + ":" + e.getMessage());
        }
    }
    
    /**
     * Returns -1 before initialization or after close().
     */
    private synchronized long availableSpace() {
    	if (rootConnection != null) {
    		return rootConnection.availableSize();
    	}
    	return -1;
    }

    /**
     * Returns -1 before initialization or when listing fails.
     */
    private synchronized long usedSpace() {
    	if (rootConnection != null) {
    		try {
    			return totalSize(rootConnection);
    		} catch (IOException e) {
    			Logger.error("FileStore:totalSize: " + e);
    		}
    	}
    	return -1;
    }

    /**
     * Not recursive: subdirectories and their contents are kept.
     */
    private static void deleteAllFiles(FileConnection directoryConnection) throws IOException {
        Enumeration en = directoryConnection.list();
        FileConnection fc;
        String fileName;
        String file;
        while (en.hasMoreElements()) {
            fileName = (String) en.nextElement();
            // Entry names are appended directly, so the directory URL must end with a separator.
            file = directoryConnection.getURL() + fileName;
            fc = (FileConnection) Connector.open(file);
            //double check that it is not a directory
            if (!fc.isDirectory()) {
                Logger.debug("FileStore:deleteAllFiles deleting " + file);
                fc.delete();
            }
            fc.close();
        }
    }

    /**
     * Creates an outputstream that can be used to write the media content
     * of the media with ID <code>id</code>.</p>
     * 
     * @param id the id of the media
     * @return instance of <code>MediaOutputStream</code> that can be used to write the media file
     * 
     * @throws IOException
     */
    public final OutputStream createMedia(String id) throws IOException {
        String path = pathFor(id, "mp3");
        Logger.debug("FileStore:writeNewMedia creating file " + path);
        
        FileConnection connection = null;
        OutputStream result = null;
        try {
            // Failures in MediaOutputStream's delete, create or open also land in this catch block
            // and lose their type.
            connection = (FileConnection) Connector.open(path);
            result = new MediaOutputStream(connection);
        } catch (Throwable e) {
            Logger.error("FileStore:writeNewMedia: can't open output stream for " + path + "! " + e);
            throw new IOException(e.getMessage());
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Returns the direct accessible url for the media with the given id.</p>
     * 
     * @param trackId the id of the desired media
     * @return direct url valid fore read access or <code>null</code> in case of errors
     */
    public final synchronized String getDirectUrl(String trackId) {
        String path = pathFor(trackId, "mp3");
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(path);
            if (fc.isDirectory() || !fc.exists()) {
                path = null;
            }
            fc.close();
        } catch (IOException e) {
            Logger.error("FileStore:getDirectURL: problem with file " + trackId + "! " + e);
            path = null;
        }
        Logger.debug("FileStore:getDirectURL generated direct URL " + path);
        return path;
    }

    /**
     * Deletes the media file for the media with the given <code>id</code>.</p>
     * 
     * @param id
     * @throws IOException in case of errors
     */
    public final synchronized void deleteMedia(String id) throws IOException {
        String path = pathFor(id, "mp3");
        FileConnection fc = (FileConnection) Connector.open(path);
        fc.delete();
        fc.close();
    }

    private void initDirectory() throws Exception {
        rootConnection = (FileConnection) Connector.open(rootPath);
        Logger.debug("FileStore:initDirectory: FileConnection created for root directory");        
        
        if (!rootConnection.exists()) {
        	Logger.debug("FileStore:initDirectory :creating directory");
            rootConnection.mkdir();
        }
        if (!rootConnection.isDirectory()) {
            throw new IOException("storage path is not a directory");
        }
        if (!rootConnection.canWrite()) {
            throw new IOException("Storage path is not writable");
        }
        // Computed before the cleanup, so it is the limit minus what the directory held then.
        long free = getSizeLimit() - usedSpace();
        // Every start discards all cached media.
        deleteAllFiles(rootConnection);
        // Example: limit 20,000,000 and 5,000,000 used give 15,000,000. With 10,000,000 available,
        // the limit drops to 4,000,000 and the threshold becomes about 3,000,000, which passes.
        if (availableSpace() < free) {
        	long sizeLimit = computeSizeLimit();
        	if (availableSpace() <= sizeLimit ) {
        		throw new IOException("Cache directory does not have enough space");
        	}
        }
    }

    /**
     * Throws NullPointerException before initialize() or on a second call.
     */
    public final synchronized void close() {
    	try {
			rootConnection.close();
		} catch (IOException e) {
			Logger.error("FileStore:close: " + e);
		}
    	rootConnection = null;
    }

	private static String fileName(String id, String extension) {
        return id + "." + extension;
    }

    /**
     * For example, id "42" gives rootPath + "/42.mp3".
     */
    private String pathFor(String mediakey, String extension) {
        return rootPath + "/" + fileName(mediakey, extension);
    }

    /**
     * Returns the size limit in bytes that this FileStore will allow before refusing a media to be saved.</p>
     * 
     * @return the size limit in bytes
     */
    public final long getSizeLimit() {
        return sizeLimit;
    }

    /**
     * Sets the size limit in bytes that this FileStore will allow before refusing a media to be saved.</p>
     * 
     * @param sizeLimit the new size limit in bytes
     */
    public final void setSizeLimit(long sizeLimit) {
        this.sizeLimit = sizeLimit;
    }
      
    private static long totalSize(FileConnection directoryConnection) throws IOException {
        long result = 0;
        Enumeration en = directoryConnection.list();
        FileConnection fc;
        String fileName;
        String file;
        while (en.hasMoreElements()) {
            fileName = (String) en.nextElement();
            file = directoryConnection.getURL() + fileName;
            fc = (FileConnection) Connector.open(file);
            if (!fc.isDirectory()) {
                result += fc.fileSize();
            }
            fc.close();
        }
        return result;
    }

	/**
	 * Has a side effect: it lowers sizeLimit to the default. It keeps 1,000,000 bytes in reserve
	 * beyond current use.
	 */
	private long computeSizeLimit() {
        setSizeLimit(defaultSizeLimit);
        return (defaultSizeLimit - usedSpace() - 1000000);
    }

}
