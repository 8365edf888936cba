package com.lanberio.audio;

import com.lanberio.account.AccountSettings;
import com.lanberio.data.SongInfo;
import com.lanberio.util.Logger;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Jsr75Player extends StreamPlayerBase {
    private int playOffset = 0;

    private int playCount = 0;

    private String fileUrl = null;

    private OutputStream cacheWriter = null;

    private int bytesWritten = 0;

    private long mediaLength = -1;

    private static boolean mmapiEnabled = false;

    private static boolean playerFailed = false;


    public Jsr75Player(AccountSettings midlet, SoundEngine bufferManager,
            int playerId) {
        // The flag is static, so constructing any instance enables MMAPI for all of them, and this
        // class never turns it off.
        this.mmapiEnabled = true;
        Logger.debug("JSR75Player.contructor()");

        this.midlet = midlet;
        this.bufferManager = bufferManager;
        this.playerId = playerId;
    }


    public final void start() {
        // Starting from here only closes the player, resets it and sets STATE_STOPPED; playback
        // begins through startPlayerFromBuffer.
        this.stop(true);
    }


    public final synchronized boolean startPlayerFromBuffer() {
        /* Flush the cache stream if it's up and running */
        if (this.cacheWriter != null) {
            try {
                this.cacheWriter.flush();
                this.cacheWriter.close();
            }
            catch (IOException e) {
                Logger.error(
                        "JSR75Player:start: " + e);
            }
            this.cacheWriter = null;
        }

        /* Get the filename for this track */
        String fName = this.getCacheFileName();
        Logger.verbose(
            "JSR75Player:start: reading file "
                + fName);

        /* Retrieve the URL for the file */
        this.fileUrl = this.bufferManager.fileCache.getDirectUrl(fName);

        /* Measure the cache file the first time this track is started */
        if (this.playCount == 0) {
            // This runs only on the first start of a track; resetState sets playCount back to 0
            // for the next one. A failed size lookup stores -1.
            this.playCount = (int) this.getFileSize();
            this.startTimeMS = System.currentTimeMillis();
        }

        /* If MMAPI works on this device, then we'll try to play the media */
        if (this.mmapiEnabled) {
            try {
                if (startPlayer()) {
                    return true;
                }
            }
            /*
             * If the phone has run out of memory, just stop the track from
             * playing
             */
            catch (BufferedStreamPlayer.OutOfMemoryRetryException e) {
                Logger.error(
                    "JSR75Player:start: OutOfMemoryException caught while starting player! " + e);
            }

            // Both a refused start and a failed start leave this player stopped and reset.
            this.stop(true);
            return false;
        }

        /* Without MMAPI, report the track as finished and closed */
        this.setState(StreamPlayerBase.STATE_PLAYING);
        AccountSettings.setCurrentSong(
            this.currentMedia);
        this.playerUpdate(null, "endOfMedia", null);
        this.playerUpdate(null, "closed", null);
        return true;
    }


    private boolean startPlayer() throws BufferedStreamPlayer.OutOfMemoryRetryException {
        /* This only works if we're not already playing or starting silently */
        if (this.state == StreamPlayerBase.STATE_STARTING_SILENTLY
                || this.state == StreamPlayerBase.STATE_PLAYING) {
            Logger.error(
                "JSR75Player:start: can't start playerID=" + this.playerId
                    + " which is currently playing, state="
                    + StreamPlayerBase.stateName(this.state));
            return false;
        }

        /* Output a message for when this method starts */
        Logger.trace(
            "JSR75Player:start: starting playerID=" + this.playerId);

        /* If we don't have a media URL, we can't do anything */
        if (this.fileUrl == null) {
            Logger.error(
                "JSR75Player:start: url is null!");
            this.setState(StreamPlayerBase.STATE_ERROR);
            this.playerFailed = true;
            return false;
        }

        /* Create the player for the cached file */
        try {
            Logger.debug(
                "JSR75Player:start: creating player for file "
                    + this.fileUrl);
            // If creation throws, the failure is only flagged here; the block below then fails on
            // the same player and is rethrown as BufferedStreamPlayer.OutOfMemoryRetryException.
            this.player = Manager.createPlayer(this.fileUrl);
        }
        catch (Throwable t) {
            Logger.error(
                "JSR75Player:start: can't create playerID=" + this.playerId + "; ex=" + t);
            this.playerFailed = true;
        }

        /* Prefetch and start the player */
        try {
            Logger.debug(
                "JSR75Player:start: starting player...");
            this.player.addPlayerListener(this);
            this.player.prefetch();
            // The state changes only after prefetch succeeds; if start then throws, the catch
            // below overrides it with STATE_ERROR.
            this.setState(StreamPlayerBase.STATE_STARTING_SILENTLY);
            this.player.start();
        }
        /* Any failure to start is reported as running out of memory */
        catch (Throwable t) {
            Logger.error(
                "JSR75Player:start: failed to start player, ex=" + t);
            this.setState(StreamPlayerBase.STATE_ERROR);
            this.closePlayer(true);
            this.playerFailed = true;
            // Every start failure, whatever its cause, becomes BufferedStreamPlayer.OutOfMemoryRetryException, which
            // startPlayerFromBuffer catches before stopping this player.
            throw new BufferedStreamPlayer.OutOfMemoryRetryException("OutOfMemory");
        }

        /* This is to retrieve the volume control, if any */
        try {
            /* Get the current volume control, if any */
            this.volumeControl = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
            // Devices without a volume control skip setting the level.
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(
                    this.midlet.config.volumeLevel);
            }

            AccountSettings.setCurrentSong(
                this.currentMedia);
            /*
             * If the last written trackID is not the same as the playing
             * trackID, we must reset the buffered data offset
             */
            if (this.bufferManager.framesWritten != 0
                    && this.bufferManager.framesWritten != this.trackId) {
                this.bufferManager.bufferedOffset = 0;
            }

            /* This is the track that we'd like buffered up */
            this.bufferManager.framesWritten = this.trackId;

            /* We started the player successfully, so return true! */
            Logger.verbose(
                "JSR75Player:start: started playerID=" + this.playerId
                    + ", bytes=" + this.getBufferedSize());
            return true;
        }
        /* Any other failure here is handled like a failed start */
        catch (Throwable t) {
            Logger.error(
                "JSR75Player:start: non-MMAPI error, ex=" + t);
            this.setState(StreamPlayerBase.STATE_ERROR);
            this.closePlayer(true);
            this.playerFailed = true;
            throw new BufferedStreamPlayer.OutOfMemoryRetryException("OutOfMemory");
        }
    }


    public final void closePlayer(boolean hasListener) {
        try {
            if (this.player != null) {
                if (hasListener) {
                    // The listener is removed before deallocate and close, so events raised by the
                    // close don't reach this player.
                    this.player.removePlayerListener(this);
                }
                // An already closed player is not closed again, but the reference is still
                // dropped.
                if (this.player.getState() != Player.CLOSED) {
                    this.player.deallocate();
                    this.player.close();
                }
                this.player = null;
            }
            this.volumeControl = null;
        }
        catch (Exception ex) {
            Logger.error(
                "JSR75Player:closePlayer: " + ex);
        }
    }


    /**
     * Clears all per-track fields; the cache file remains until onClosed deletes it.
     */
    private void resetState() {
        this.playCount = 0;
        this.currentMedia = null;
        this.trackId = 0;
        this.bitRate = 0;
        this.elapsedTimeMS = 0;
        this.pauseRequested = false;
        this.fileUrl = null;
        if (this.cacheWriter != null) {
            try {
                this.cacheWriter.close();
            }
            catch (IOException ex) {
                Logger.error(
                    "JSR75Player:reset: " + ex);
            }
            this.cacheWriter = null;
        }
        this.bytesWritten = 0;
        this.mediaLength = -1;
    }


    /**
     * A failed delete is only logged and doesn't stop the close.
     */
    protected final void onClosed() {
        try {
            this.bufferManager.fileCache.deleteMedia(
                this.getCacheFileName());
        }
        catch (IOException ex) {
            Logger.verbose(
                "JSR75Player:deleteMedia: can't delete file "
                    + this.getCacheFileName());
            Logger.error(
                "JSR75Player:deleteMedia: " + ex);
        }
    }


    public final void pause() {
        // Only a starting or playing player can be paused; other states return unchanged.
        if (this.state != StreamPlayerBase.STATE_STARTING_SILENTLY
                && this.state != StreamPlayerBase.STATE_PLAYING) {
            return;
        }
        this.pauseRequested = true;
        this.setState(StreamPlayerBase.STATE_PAUSED);

        try {
            this.player.stop();
        }
        catch (Exception ex) {
            Logger.error(
                "JSR75Player:pause: can't pause player=" + this.playerId + ": ex=" + ex);
        }

        // Time played so far accumulates here; resume sets a new start time for the next stretch.
        this.elapsedTimeMS += (System.currentTimeMillis() - this.startTimeMS);
        Logger.trace(
            "JSR75Player:pause: playerID=" + this.playerId + " is now PAUSED.");
    }


    /**
     * Returns 1 when resumed, 0 when not paused, and -1 when there is no player or start fails.
     * The pause request is cleared in every case.
     */
    public final int resume() {
        this.pauseRequested = false;
        if (this.state != StreamPlayerBase.STATE_PAUSED) {
            return 0;
        }
        Logger.trace(
            "JSR75Player:resume: playerID=" + this.playerId + " is now RESUMING");
        this.startTimeMS = System.currentTimeMillis();

        try {
            if (this.player != null) {
                this.player.start();
                this.setState(StreamPlayerBase.STATE_PLAYING);
                return 1;
            }
            else {
                Logger.error("JSR75Player:resume: Trying to start null player");
                return -1;
            }
        }
        catch (Throwable ex) {
            Logger.error(
                "JSR75Player:resume: can't resume player=" + this.playerId + "; ex=" + ex);
            return -1;
        }
    }


    public final int onPlayerDone() {
        // While paused the track isn't finished: pause() has already folded in the time, and 0 is
        // returned without resetting. Otherwise the track is reset and 1 is returned.
        if (this.state == StreamPlayerBase.STATE_PAUSED) {
            int pos = (int) this.getBytePosition();

            Logger.trace(
                "JSR75Player:onPlayerDone: playerID=" + this.playerId
                    + " is now paused, elapsedTimeMS=" + this.elapsedTimeMS
                    + ", newPos=" + pos + ", playOffset=" + playOffset
                    + ", playCount=" + this.playCount);
            return 0;
        }

        this.bufferManager.bufferedOffset += this.elapsedTimeMS;
        this.bufferManager.bufferedOffset += (System.currentTimeMillis() - this.startTimeMS);
        this.resetState();
        return 1;
    }


    /*
     * This method is called when we're done writing to a file. It closes the
     * file writer and sets the state so that it's obvious that we have a useful
     * file loaded up.
     */
    public synchronized final void onBufferLoaded(
            final int bytesExpected) {
        this.closeWriter();
        this.setState(StreamPlayerBase.STATE_LOADED);

        // An empty buffer is still marked loaded, and isReadyToStart treats any loaded state as
        // ready.
        if (this.getBufferedSize() == 0) {
            Logger.error(
                "JSR75Player:setLoaded: setting loaded state on empty buffer");
        }
    }


    public final boolean isBusy() {
        if (this.state == StreamPlayerBase.STATE_STARTING_SILENTLY
                || this.state == StreamPlayerBase.STATE_PLAYING
                || this.state == StreamPlayerBase.STATE_PAUSED) {
            return true;
        }
        return false;
    }


    /*
     * Writes a chunk of track data to the cache file, opening the file first
     * if needed
     */
    public synchronized final boolean writeData(final byte[] data,
            final int offset, final int length, final SongInfo toPlay,
            final int trackID, final int bitRate) {
        // These fields are recorded before any check, so even a refused write overwrites them.
        this.currentMedia = toPlay;
        this.trackId = trackID;
        this.bitRate = bitRate;

        /* Check that this player isn't already loaded */
        if (this.isBusy()) {
            Logger.error(
                "JSR75Player:isBusy: trying to write to a busy player!");
            return false;
        }

        /* Check that the buffering state doesn't think there's another player */
        if (this.bufferManager.getState() == SoundEngine.STATE_STOPPED
                || this.bufferManager.getState() == SoundEngine.STATE_STOP_PENDING) {
            return false;
        }

        /* Check that we're not already loaded */
        if (this.getState() == StreamPlayerBase.STATE_LOADED) {
            Logger.error(
                "JSR75Player:isBusy: setting STATE_LOADING while in STATE_LOADED");
            return false;
        }

        /* We're filling up the buffer */
        this.setState(StreamPlayerBase.STATE_LOADING);

        /* Open the cache stream if it's not open already */
        if (this.cacheWriter == null) {
            // Only the first write of a track opens the file and zeroes the count; later writes
            // append to the same stream.
            try {
                /* We haven't added any data yet */
                this.bytesWritten = 0;

                /* Get the filename to use */
                String fName = this.getCacheFileName();
                Logger.verbose(
                    "JSR75Player:isBusy: writing file " + fName);

                /* Open the output stream */
                this.cacheWriter = this.bufferManager.fileCache.createMedia(fName);

                /* Get the length of the media */
                this.mediaLength = ((long) toPlay.duration * bitRate) / 8L;
            }
            catch (Throwable ex) {
                Logger.error(
                    "JSR75Player:isBusy: can't open new cache file for writing! " + ex);
                this.playerFailed = true;
                return false;
            }
        }

        /* Write the current data to the output stream */
        try {
            this.cacheWriter.write(data, offset, length);

            /* Keep track of how much data we've written */
            this.bytesWritten += length;
            return true;
        }
        catch (Throwable ex) {
            Logger.error(
                "JSR75Player:isBusy: can't write data to cache file!" + ex);
            this.playerFailed = true;
            return false;
        }
    }


    public final int getBufferedSize() {
        return this.bytesWritten;
    }


    /* Returns the file size of the cache file */
    private long getFileSize() {
        long size = -1;
        // Returns -1 if the file can't be opened or measured.
        try {
            FileConnection fc = (FileConnection) Connector.open(this.fileUrl);
            size = fc.fileSize();
            fc.close();
        }
        catch (IOException ioe) {
            Logger.error(
                "JSR75Player:isBusy: " + ioe);
        }

        return size;
    }


    /* This is called to close the output stream */
    private void closeWriter() {
        Logger.trace(
            "JSR75Player:isBusy: close writer for playerID=" + this.playerId);

        if (this.cacheWriter != null) {
            try {
                this.cacheWriter.flush();
                this.cacheWriter.close();
            }
            catch (IOException ex) {
                Logger.error(
                    "JSR75Player:isBusy: " + ex);
            }
            this.cacheWriter = null;
        }
    }


    public final synchronized boolean stop(boolean hasListener) {

        this.closePlayer(hasListener);
        this.resetState();
        if (hasListener) {
            this.setState(StreamPlayerBase.STATE_STOPPED);
        }
        return true;
    }


    /* This returns the file name to use for a given playerID */
    private String getCacheFileName() {
        String s = "";
        // The cache file name is the decimal player id, e.g. player 3 uses "3", so each player
        // writes, reads and deletes only its own file.
        return s += playerId;
    }


    public final synchronized boolean isReadyToStart() {
        /* Even if zero bytes are buffered, we're ready to start if we're done */
        if (this.state == StreamPlayerBase.STATE_LOADED) {
            return true;
        }

        /* If it's not time to start yet, then don't start */
        if (this.state != StreamPlayerBase.STATE_LOADING) {
            return false;
        }

        /* Check if we've already buffered up enough to start */
        if (this.getBufferedSize() >= this.bufferManager.getBufferLimit()) {
            return true;
        }
        return false;
    }


    public final int getState() {
        return this.state;
    }


    protected final long getMediaLength() {
        return this.mediaLength;
    }


    public final int getElapsedTimeMS() {
        int elapsed = this.elapsedTimeMS;
        if (this.state != StreamPlayerBase.STATE_PLAYING) {
            return elapsed;
        }
        // Only while playing does the current stretch count; in other states the accumulated total
        // is returned.
        return elapsed + (int) (System.currentTimeMillis() - this.startTimeMS);
    }


    protected static boolean isHealthy() {
        // The flag is static, so one failure in any instance marks every instance unhealthy, and
        // nothing in this class sets it back to false.
        if (!Jsr75Player.playerFailed) {
            return true;
        }
        return false;
    }
}
