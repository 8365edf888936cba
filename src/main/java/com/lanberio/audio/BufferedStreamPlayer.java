package com.lanberio.audio;

import com.lanberio.account.AccountSettings;
import com.lanberio.data.SongInfo;
import com.lanberio.util.ExposedByteArrayStream;
import com.lanberio.util.Logger;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays audio from an in-memory buffer that is filled through writeData().
 *
 */
public final class BufferedStreamPlayer extends com.lanberio.audio.StreamPlayerBase {

    /** data buffer that we play audio from */
    private ExposedByteArrayStream buffer = null;
    /** offset into the buffer for currently playing song. */
    private int playOffset = 0;
    /** number of bytes of buffer to play. */
    private int playCount = 0;

    /** construct mediastream.  */
    public BufferedStreamPlayer(AccountSettings myApp,
     SoundEngine bufferManager, int counter) {
        super();

        midlet = myApp;
        super.bufferManager = bufferManager;
        playerId = counter;
    }

    /** reset this player by stopping it completely. */
    public final void start() {
        // This does not start playback; it stops and resets the player and marks it Done (5).
        // startPlayerFromBuffer is what starts playback.
        stop(true);
    }

    /** start currently buffered content. */
    public final synchronized boolean startPlayerFromBuffer() {
        // A zero playCount marks a fresh start, so the whole buffer is played and the start time
        // is reset. buffer must already hold data from writeData, or size() throws here.
        if (playCount == 0) {
            // set counter to beginning of buffer array.
            playCount = buffer.size();
            // set timer for player start
            startTimeMS = System.currentTimeMillis();
        }

        // maximum number of attempts.
        int maxRetry = 5;
        // initialize the retry counter.
        int retryCount = 0;

        // At most five attempts. Each out-of-memory failure shrinks playCount to a frame boundary
        // near half its size, e.g. 200000 bytes, then about 100000, then about 50000. A plain
        // false from startPlayerAt ends at once without retrying.
        while (retryCount < maxRetry) {
            try {
                if (!startPlayerAt(playOffset, playCount)) {
                    // nothing more to do!  Unable to start player!!
                    return false;
                }
                // check to see if this was a recovery-attempt.
                if (retryCount > 0) {
                    // success!!
                    Logger.warning("StreamPlayer.start(): recovered from " +
                        "out-of-memory, playing partial buffer (" +
                        "playerID=" + playerId +
                        ", retry=" + retryCount +
                        ", playOffset=" + playOffset +
                        ", playCount=" + playCount +
                        ", total=" + buffer.size() + ")");
                }
                // run garbage collection when the fourth attempt succeeded.
                if (retryCount == 3) {
                    // Garbage collection runs only when the fourth attempt (retry 3) succeeds.
                    Runtime.getRuntime().gc();
                }
                return true;
            } catch (OutOfMemoryRetryException ex) {
                // use 1/2 the buffer upon each retry
                Logger.warning("StreamPlayer.start(): out-of-memory, trying " +
                    "again (" +
                    "playerID=" + playerId +
                    ", retry=" + retryCount +
                    ", playOffset=" + playOffset +
                    ", playCount=" + playCount +
                    ", total=" + buffer.size() + ")");

                // re-check the safety buffer size.
                playCount = bufferManager.frameBuffer
                    .findBoundary(buffer.getBuffer(), playOffset,
                    buffer.size(), playCount / 2);
            }
            // increment the retry-count
            retryCount++;
        }
        // reached max-retry! Set playerState to fail.
        Logger.error("StreamPlayer.start(): reached max retries, can't " +
            "start!");
        // After five failures the player is stopped completely, which also drops its buffer.
        stop(true);

        return false;
    }

    /** start currently buffered content. */
    private boolean startPlayerAt(int playOffset, int playLen)
     throws OutOfMemoryRetryException {
        if (state == STATE_STARTING_SILENTLY ||
         state == STATE_PLAYING) {
            // already started or playing, this is a logic-error!
            Logger.error("StreamPlayer.start(): can't start playerID=" +
                playerId +
                " which is currently playing, " +
               "state=" + stateName(state));
            return false;
        }
        // start this player.
        Logger.trace("StreamPlayer.start(): starting playerID=" + playerId);

        // sanity check
        if (buffer == null) {
            Logger.error("StreamPlayer.start(): baos is null!");
            setState(STATE_ERROR);
            return false;
        }

        ByteArrayInputStream byteStream = null;

        // attempt to allocate a byte array for the local copy. We do this in a
        // separate try-catch block to make sure we can first allocate the array
        // and write to it before actually creating a player.
        Logger.debug("StreamPlayer.start(): creating byte array input " +
            "stream...");
        try {
            buffer.flush();

            // Create a byte array input stream for the player to read from.
            byteStream =
                new ByteArrayInputStream(buffer.getBuffer(), playOffset,
                    playLen);
        } catch (OutOfMemoryError err) {
            // out-of-memory error allocating bytearrayinputstream
            Logger.warning("StreamPlayer.start(): failed to create " +
                "byte array, out-of-memory!");
            // Only out-of-memory becomes a retry with a smaller length. Any other failure ends the
            // start without retrying.
            setState(STATE_ERROR);
            throw new OutOfMemoryRetryException("OutOfMemory");
        } catch (Throwable thr) {
            Logger.error("StreamPlayer.start(): failed to create byte " +
                "array, ex=" + thr);
            setState(STATE_ERROR);
            return false;
        }


        // byte array input-stream was created ok. Now we can attempt to create
        // a player to the media contained there-in.
        Logger.debug("StreamPlayer.start(): creating player...");
        // This loop runs at most twice. After one MediaException the type switches to "audio/mp3",
        // and that switch stays in the field for later starts of this player.
        while (true) {
            try {
                player = Manager.createPlayer(byteStream, mimeType);
            } catch (MediaException ex) {
                // attempt to play this in mp3 format instead, if that's not the
                // current format, change formats and try again.
                if (!mimeType
                    .equals("audio/mp3")) {
                    // change formats and retry
                    mimeType = "audio/mp3";
                    continue;
                } else {
                    // nothing more to do!  Unable to play this format.
                    Logger.error("StreamPlayer.start(); failed to create " +
                    "player, mex=" + ex);
                    return false;
                }

            } catch (OutOfMemoryError outOfMemErr) {
                Logger.warning("StreamPlayer.start(): failed to create " +
                    "player, out-of-memory!");
                // need to close the player to allow gc to run properly
                setState(STATE_ERROR);
                closePlayer(true);
                throw new OutOfMemoryRetryException("OutOfMemory");
            } catch (Throwable thr) {
                Logger.warning("StreamPlayer.start(): failed to create " +
                    "player, ex=" + thr);
                // need to close the player to allow gc to run properly
                setState(STATE_ERROR);
                closePlayer(true);
                // Every createPlayer failure other than MediaException is also reported as
                // out-of-memory, so the caller retries it with a shorter length.
                throw new OutOfMemoryRetryException("OutOfMemory");
            }
            break;
        }


        // we have successfully created a player. Next, try to start the
        // player playing from this byte array inputstream.
        Logger.debug("StreamPlayer.start(): starting player...");
        try {
            // The listener is attached and state 3 (Started) is set before player.start(). The
            // STARTED event is handled on another thread and sets 4 (Playing), so setting 3 after
            // start() could overwrite it.
            player.addPlayerListener(this);
            // only set the state to started
            setState(STATE_STARTING_SILENTLY);
            player.start();
            // get the volume control.
            volumeControl = (VolumeControl) ((Controllable) player)
                          .getControl("VolumeControl");
            // Without a VolumeControl the player keeps its default volume.
            if (volumeControl != null) {
                // set the volume to the user's specified volume level.
                volumeControl.setLevel(midlet.config.volumeLevel);
            }

            // update the current local playing song.
            AccountSettings.setCurrentSong(currentMedia);

            // a different track is starting
            if (bufferManager.framesWritten != 0 &&
             bufferManager.framesWritten != trackId) {
                // reset the buffered-offset to zero so that the new song in the
                // list is played from the beginning.
                bufferManager.bufferedOffset = 0;
            }
            // remember the current trackId.
            bufferManager.framesWritten = trackId;


            // player was started successfully, log this event and return success
            Logger.verbose("StreamPlayer.start(): started " +
                    "playerID=" + playerId + ", bytes=" + buffer.size());

            return true;

        } catch (OutOfMemoryError outOfMemErr) {
            Logger.warning("StreamPlayer.start(): failed to start " +
                "player, out-of-memory!");
            // need to close the player to allow gc to run properly
            setState(STATE_ERROR);
            closePlayer(true);
            throw new OutOfMemoryRetryException("OutOfMemory");
        } catch (Throwable ex) {
            // player start failed. log reason and quit.
            Logger.warning("StreamPlayer.start(): failed to start player, ex=" +
                    ex);
            setState(STATE_ERROR);
            // need to close the player to allow gc to run properly
            closePlayer(true);
            throw new OutOfMemoryRetryException("OutOfMemory");
        }
    }

    /**
     * stop playing this content and set defaults for when the next audio buffer
     * is loaded. this method calls closePlayer() which actually stops and
     * closes the player.
     */
    public final boolean stop(boolean okToStopEngine) {
        // encapsulate the cleanup code for reuse
        closePlayer(okToStopEngine);

        // reset the playback data
        resetPlayback();

        // Only okToStopEngine sets Done. Otherwise the state is kept even though the buffer has
        // already been released.
        if (okToStopEngine) {
            // mark this player as done
            setState(STATE_STOPPED);
        }

        return true;
    }

    /** preparation for closing the player. Removes the player listener. */
    public final void closePlayer(boolean removeListener) {
        // Callers choose whether the player listener stays attached. With removeListener false,
        // the CLOSED event still reaches handlePlayerEvent, which sets Paused (7) or Done (5) and
        // notifies bufferManager. With true, no such event arrives and this method leaves the
        // state unchanged.
        try {
            if (player != null) {
                if (removeListener) {
                    player.removePlayerListener(this);
                }
                // stop the player
                if (player.getState() != Player.CLOSED) {
                    // deallocate and close run only for a player not yet closed. The reference is
                    // dropped either way.
                    player.deallocate();
                    // close this player
                    player.close();
                }
                // nullify the player item.
                player = null;
            }
            // nullify the volumecontrol.
            volumeControl = null;

        } catch (Exception e) {
            // Only Exception is caught; Errors propagate to the caller.
            Logger.error("StreamPlayer.closePlayer(): ex=" + e);
        }
    }

    /** reset the buffer and the playback data of this player. */
    private void resetPlayback() {

        // initialize the audio playback offset and count
        playOffset = 0;
        playCount = 0;
        // release the buffered data.
        buffer = null;
        // currently playing song
        currentMedia = null;
        // currentSong trackId
        trackId = 0;
        // currentSong bitRate
        bitRate = 0;

        // default playback elapsed time
        elapsedTimeMS = 0;

        // reset the pauseRequested flag
        pauseRequested = false;
    }

    /**
     * PAUSE the currently active player. This method calls closePlayer() which
     * stops and closes the player; the buffer is kept so that the player can
     * be resumed.
     */
    public final void pause() {
        // Only Started (3) or Playing (4) players can be paused.
        if (state != STATE_PLAYING && state != STATE_STARTING_SILENTLY) {
            // only pause players that are started or playing.
            return;
        }

        // set a flag for the player listener to process
        pauseRequested = true;

        // The listener is kept on purpose. With pauseRequested set, the resulting CLOSED event
        // moves the state to 7 and lets onPlayerDone save the position instead of continuing.
        closePlayer(false);

        Logger.trace("StreamPlayer.pause(): playerID=" + playerId +
            " is now PAUSED.");
    }

    /**
     * resume a paused player from the position where it was paused.
     */
    public final int resume() {
        // reset the pauseRequested flag
        pauseRequested = false;

        // Returns 0 when not paused, -1 when the restart fails and 1 on success. pauseRequested is
        // cleared even when the player was not paused.
        if (state != STATE_PAUSED) {
            // only resume players that have been paused.
            return 0;
        }

        // buffer is already loaded and available. simply start it from
        // where it was paused.
        Logger.trace("StreamPlayer.resume(): playerID=" + playerId +
            " is now RESUMING, bufSize=" + buffer.size() +
            ", playOffset=" + playOffset + ", playCount=" + playCount +
            ", elapsedTimeMS=" + elapsedTimeMS);

        // update the player start time.
        startTimeMS = System.currentTimeMillis();

        // start the player from the buffered content.
        if (!startPlayerFromBuffer()) {
            // unable to start the player!
            Logger.error("StreamPlayer.resume(): failed to start! " +
                "playerID=" + playerId);
            return -1;
        }
        // success!
        return 1;
    }

    /** Start next player or record that the queue is empty. */
    public final int onPlayerDone() {
        // Returns 0 when paused or continuing with more data, 1 when the whole buffer has been
        // played, and -1 on an inconsistent range or a failed restart.
        // A hard stop may have released the buffer before this player's close event arrives:
        // there is nothing left to play or count, and the engine goes on with the next stream.
        if (buffer == null) {
            return 0;
        }
        if (state == STATE_PAUSED) {
            Logger.trace("StreamPlayer.onPlayerDone(): playerID=" +
                playerId + " is pausing, bufSize=" + buffer.size() +
                ", bitRate=" + bitRate +
                ", elapsedTimeMS=" + elapsedTimeMS +
                ", startTimeMS=" + startTimeMS);
            // store the elapsed time this player has been playing
            elapsedTimeMS +=
                (int) (System.currentTimeMillis() - startTimeMS);
            // byte position reached at the pause
            int pausePos = (int) getBytePosition();

            // getBytePosition turns elapsed time into a byte count from the buffer start, e.g. 10000
            // ms at 128000 bit/s gives 160000 bytes. A count past the buffer end means everything
            // was played, so the player is done.
            if (pausePos > buffer.size()) {
                Logger.warning("StreamPlayer.onPlayerDone(): pause " +
                    "position exceeds buffer, considering this player " +
                    "done.");
                // the whole buffer was played, count it as finished.
                bufferManager.bufferedOffset += getElapsedTimeMS();
                resetPlayback();
                setState(STATE_STOPPED);
                return 1;
            }

            // The byte position is snapped to a frame boundary, searching from offset 0, so a
            // resume starts on a whole frame. The rest of the buffer from there becomes the next
            // play range.
            int newPos = bufferManager.frameBuffer.findBoundary(buffer.getBuffer(),
                0, buffer.size(), pausePos);
            // adjust the playOffset and playCount
            playOffset = newPos;
            playCount = buffer.size() - playOffset;

            Logger.trace("StreamPlayer.onPlayerDone(): " +
                "playerID=" + playerId + " is now paused" +
                ", elapsedTimeMS=" + elapsedTimeMS +
                ", newPos=" + newPos + ", playOffset=" + playOffset +
                ", playCount=" + playCount);
            return 0;
        } else if (playOffset + playCount == buffer.size()) {
            // increase the bufferOffset for the next song in the queue
            bufferManager.bufferedOffset += elapsedTimeMS;
            // add the run-time since the last resume
            bufferManager.bufferedOffset +=
                (int) (System.currentTimeMillis() - startTimeMS);

            // bufferedOffset grows by the total milliseconds played: the time before the last
            // resume plus the time since it.
            resetPlayback();

            // the whole buffer has been played.
            return 1;
        } else if (playOffset + playCount > buffer.size()) {
            // invalid playOffset and/or playCount specified! this is a logic
            // error!
            Logger.error("StreamPlayer.onPlayerDone(): validation " +
                "failed, logic error! (playerID=" + playerId +
                ", playOffset=" + playOffset +
                ", playCount=" + playCount + ", total=" + buffer.size() + ")");

            resetPlayback();

            return -1;
        } else {
            // we made it this far, it's time to continue playing this buffer!
            playOffset += playCount;
            // Playback continues with the bytes after the part just played. For example, size
            // 100000, offset 0 and count 50000 become offset 50000 and count 50000.
            playCount = buffer.size() - playOffset;

            // start the player from the buffered content.
            if (!startPlayerFromBuffer()) {
                // unable to start the player!
                Logger.error("StreamPlayer.onPlayerDone(): failed to " +
                        "start player!");

                resetPlayback();

                return -1;
            }

            Logger.trace("StreamPlayer.onPlayerDone(): started more data ok. " +
                "(playerID=" + playerId + ", playOffset=" + playOffset +
                ", playCount=" + playCount + ", total=" + buffer.size() + ")");
            // success!
            return 0;
        }
    }

    /** nothing to clean up when the player is closed. */
    protected final void onClosed() { }

    /** mark the buffer as loaded. */
    public final void onBufferLoaded(int bufferSize) {
        // update state to loaded
        setState(STATE_LOADED);
    }

    /**
     * returns true if the state is currently started, playing or paused.
     */
    public final boolean isBusy() {
        // Busy means Started, Playing or Paused (7). writeData refuses data in these states.
        if (state == STATE_PLAYING || state == STATE_STARTING_SILENTLY ||
            state == STATE_PAUSED) {
            return true;
        }
        return false;
    }

    /** write the given data to the buffered stream. */
    public final synchronized boolean
     writeData(byte[] data, int offset, int length,
      SongInfo song, int trackId, int bitsPerSecond) {
        if (isBusy()) {
            // the player doesn't allow data to be written to it
            Logger.error("StreamPlayer.writeData(): trying to write " +
                "to a busy player!");
            return false;
        }
        // update the current song/trackId
        currentMedia = song;
        // Song, track and bit rate are recorded even when the engine's state refuses the write
        // below.
        this.trackId = trackId;
        bitRate = bitsPerSecond;

        // check the current buffer state.
        if (bufferManager.getState() == SoundEngine.STATE_STOPPED ||
         bufferManager.getState() == SoundEngine.STATE_STOP_PENDING) {
            return false;
        }
        // set the state to loading
        setState(STATE_LOADING);

        // allocate a buffer to fill.
        if (buffer == null) {
            // allocate a new buffer, initial size 50kB
            buffer = new ExposedByteArrayStream(50 * 1000);
        }
        // Data is appended. The buffer is emptied only by resetPlayback.
        buffer.write(data, offset, length);
        return true;
    }

    /** get the size of data in the buffer. */
    public final int getBufferedSize() {
        // Returns 0 when no buffer is allocated.
        int size = 0;
        if (buffer != null) {
            size += buffer.size();
        }
        return size;
    }

    /**
     * check to see if the player has been initialized with data of the given
     * length or longer. This only returns true when there's enough data for the
     * player to play/prebuffer.
     */
    public final synchronized boolean isReadyToStart() {
        // Loaded (2) is always ready. Loading (1) is ready once the buffered bytes reach
        // bufferManager.getBufferLimit(). All other states are never ready.
        if (state == STATE_LOADED) {
            // the buffer is already loaded.
            return true;
        } else if (state == STATE_LOADING) {
            // check the size of the internal buffer relative to the given
            // threshold.
            if (getBufferedSize() >= bufferManager.getBufferLimit()) {
                return true;
            }
        }
        // the player hasn't reached the required limit yet.
        return false;
    }

    /** get the total number of milliseconds the player has played. */
    public final int getElapsedTimeMS() {
        // get the current elapsed time.
        int timeMS = elapsedTimeMS;

        // Time since startTimeMS counts only while Playing (4). Started or paused players report
        // the stored total alone.
        if (state != STATE_PLAYING) {
            // only a playing player adds the time since its last start.
            return timeMS;
        }
        // add delta
        timeMS += (int) (System.currentTimeMillis() - startTimeMS);
        return timeMS;
    }

    /** thrown when the player could not be set up for lack of memory. */
    static class OutOfMemoryRetryException extends Exception {
        OutOfMemoryRetryException(String message) {
            super(message);
        }
    }

}
