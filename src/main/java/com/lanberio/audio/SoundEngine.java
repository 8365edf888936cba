package com.lanberio.audio;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.audio.framing.FrameBuffer;
import com.lanberio.audio.framing.mpeg.MpegFrameBuffer;
import com.lanberio.data.SongInfo;
import com.lanberio.mediastore.jsr75.FileStore;
import com.lanberio.util.Logger;

import java.io.IOException;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Drives a ring of stream players: one writer fills while one reader plays, and writePlayerId and
 * readPlayerId each wrap modulo playerCount. The state moves Init, PlayPending, Playing,
 * StopPending, Stopped.
 */
public final class SoundEngine implements PlayerListener {
    // number of stream players, replaced by the configured count
    private static int playerCount = 3;

    private AccountSettings settings = null;
    private StreamPlayerBase[] players = null;
    FrameBuffer frameBuffer = null;
    BufferMonitor bufferMonitor = null;
    private int readPlayerId = -1;
    private int writePlayerId = -1;
    private int state = STATE_INIT;
    private boolean buffering = true;
    private boolean paused = false;

    int framesWritten = 0;
    int songId = 0;
    int bufferedOffset = 0;

    private String debugState = "";
    private String debugWriter = "";
    private String debugReader = "";

    // time of the last recorded engine activity
    private long lastActivityTime = 0;
    private int bitRate = 0;
    private int advanceCount = 0;
    /**
     * Static and set to 1000 by the constructor. Once advanceCount reaches it, onFrame no longer
     * ends buffering for file players, and computeBufferPercent measures against the file player
     * instead of the threshold.
     */
    private static int advanceLimit = 0;

    public FileStore fileCache = null;
    private int cacheSize = 0;
    // this is for "idle detection", so we don't spam debug logs
    // after we hit a stall
    private long lastStallCheck = 0; 

    public static final int STATE_INIT = 0;
    private static final int STATE_PLAY_PENDING = 1;
    public static final int STATE_PLAYING = 2;
    static final int STATE_STOP_PENDING = 3;
    public static final int STATE_STOPPED = 4;

    public SoundEngine(AccountSettings loginSettings) {
        advanceLimit = 1000;

        settings = loginSettings;
        // Capacity is twice the configured size, e.g. a frameBufferSize of 100000 gives 200000.
        frameBuffer = new MpegFrameBuffer(this, settings.config.bufferSize * 2);

        playerCount = settings.config.streamPlayers;

        players = new StreamPlayerBase[playerCount];

        if (!AccountSettings.cacheType.equals("heap")) {
            FileStore jsr75Store = new FileStore();
            // The requested limit is 10000 above the configured size, e.g. 5000000 becomes
            // 5010000.
            cacheSize = settings.config.maxOfflineBufferCount + 10000;

            jsr75Store.setSizeLimit(cacheSize);
            fileCache = jsr75Store;
           
            try {
                Logger.debug("SoundEngine:SoundEngine: initializing file cache");
                fileCache.initialize(AccountSettings.cachePath);
            } catch (IOException e1) {
                e1.printStackTrace();
                
                // can't initialize the file cache, so revert to heap buffers
                Logger.error("Can't initialize JSR75 cache, switching to heap buffers");
                // These are static, so the heap fallback holds for the rest of the session and the
                // loop below creates only BufferedStreamPlayer.
                AccountSettings.cacheType = "heap";
                AccountSettings.cachePath = null;
                fileCache = null;
                
                showStorageWarning();
            }
            
            // set size limit to reported value from the device
            if (jsr75Store.getSizeLimit() != cacheSize) {
                settings.config.maxOfflineBufferCount = (int) jsr75Store.getSizeLimit();
                if (settings.config.maxOfflineBufferCount < settings.config.maxPlayerCount) {
                    settings.config.maxPlayerCount = settings.config.maxOfflineBufferCount;
                }
            }
        }

        for (int i = 0; i < players.length; i++) {
            // Every player reads the same static settings, so all players here are of one type.
            if ((AccountSettings.cachePath == null) || AccountSettings.cacheType.equals("heap")) {
                // file cache is not enabled, so just use heap buffers
                Logger.debug("creating heap buffer players");
                players[i] = new BufferedStreamPlayer(settings, this, i);
            } else {
                // jsr 75 is enabled, so create jsr75 players
                Logger.debug("Creating JSR 75 player");
                players[i] = new Jsr75Player(settings, this, i);
            }
        }
       
        Logger.debug("streamplayers created, creating stream mgr");
        bufferMonitor = new BufferMonitor(settings);
    }

    private void showStorageWarning() {
        // show the alert after a short delay
        Thread alerter = new Thread(new Runnable() {
            public final void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) { }
                Navigator.showAlert(
                        "Warning", 
                        "Application needs at least "
                            + (cacheSize / 1000000)
                            + " MB free storage space to operate correctly. Gapless "
                            + "playback will be disabled during this session.",
                        10000);
            }
        });
        alerter.start();
    }
    
    public final void dispose() {
        // A hard stop that resets the cache runs first, so players are stopped before they are
        // closed.
        stop(false, true);
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].closePlayer(true);
            }
        }
        if (fileCache != null) {
            fileCache.close();
            fileCache = null;
        }
    }

    /** Initializes the SoundEngine to handle the stream. */
    public final boolean start() {
        // The reader starts at player 0. A writer of -1 stays unset until the first writeData
        // picks player 0 and records its song ID.
        readPlayerId = 0;
        writePlayerId = -1;
        buffering = true;
        bufferedOffset = 0;
        paused = false;
        framesWritten = 0;
        // A songId of 0 means no song yet, so writeData does not treat the first song as a change.
        songId = 0;

        bufferMonitor.reset();

        Logger.trace("SoundEngine.start(): starting...");
        setState(STATE_PLAY_PENDING);
        return true;
    }

    /** Stops all players. isSoft will go to the next song, while non-soft kills buffer. */
    public final void stop(boolean isSoft, boolean resetCache) {
        Logger.trace("SoundEngine.stop(): stopping players, isSoft=" + isSoft + "...");

        showState();
        setState(STATE_STOP_PENDING);

        // A soft stop leaves the state at StopPending. onPlayerDone finishes it with a hard stop
        // once the reader cannot start another player.
        if (isSoft) {
            // keep buffering, just advance the writer so we can flush
            advanceWriter(1);
            // a stream that ended before the buffer filled plays out what it holds
            if (buffering && !paused) {
                buffering = false;
                startReaderIfReady();
            }
        } else {
            // stop cancels the buffering as well
            bufferMonitor.cancelWakeup();
            for (int i = 0; i < players.length; i++) {
                 players[i].stop(resetCache);
            }

            frameBuffer.reset();
            advanceCount = 0;

            // if byte-based players, reset them
            if (!Jsr75Player.isHealthy()) {
                for (int i = 0; i < players.length; i++) {
                    players[i] = new BufferedStreamPlayer(settings, this, i);
                }
            }

            setState(STATE_STOPPED);
            Logger.trace("SoundEngine.stop(): complete.");
        }
    }

    /** Pauses all media players. */
    public final void pause() {
        // can only pause while playing or while a play/stop is pending
        if (state != STATE_PLAYING &&
                state != STATE_PLAY_PENDING &&
                state != STATE_STOP_PENDING) {
            return;
        }
        
        paused = true;
        for (int i = 0; i < players.length; i++) {
            players[i].pause();
        }
        Logger.trace("SoundEngine.pause(): audio is now PAUSED.");
    }

    /** Resume all media players. */
    public final void resume() {
        // can't resume if not paused
        if (!paused) {
            return;
        }
        paused = false;
        Logger.trace("SoundEngine.resume(): audio is now RESUMING.");

        for (int i = 0; i < players.length; i++) {
            int playStatus;
            // A result of -1 forces a hard stop and >0 means that player started. Only the first
            // player that starts ends the loop, and 0 moves on to the next one.
            if ((playStatus = players[i].resume())  == -1) {
                Logger.error("SoundEngine.resume(): failed to start player!");
                stop(false, false);
                return;
            }

            // a player was started, so nothing else to do
            if (playStatus > 0) {
                return;
            }
        }

        // none of the players are ready to start, so reader is still catching up
        Logger.trace("SoundEngine.resume(): no players ready to start, advancing reader...");
        startReaderIfReady();
    }

    /** Returns the buffer threshold. */
    public final int getBufferLimit() {
        return settings.config.initialBufferCount;
    }

    /** Returns the approx. percentage of buffer that is filled. */
    private int computeBufferPercent() {
        int bytesStored = 0;
        int fileIndex = -1;
        for (int i = 0; i < playerCount; i++) {
            int state;

            // if we're filling, use the filling count
            if ((state = players[i].getState()) == StreamPlayerBase.STATE_LOADING
                    || state == StreamPlayerBase.STATE_LOADED) {
                bytesStored += players[i].getBufferedSize();
                if (players[i] instanceof Jsr75Player) {
                    // Holds the last file player found in state 1 or 2.
                    fileIndex = i;
                }
            } else if (state == StreamPlayerBase.STATE_PLAYING
                     || state == StreamPlayerBase.STATE_STARTING_SILENTLY) {
                // we're not buffering if any players are stopped or done
                return -1;
            }
        }
        
        int bufferLimit = getBufferLimit();
        if (fileIndex != -1 && advanceCount >= advanceLimit) {
            // once the advance limit is reached, measure against the file player
            Jsr75Player flushPlayer = (Jsr75Player)players[fileIndex];

            bufferLimit = (int)flushPlayer.getMediaLength();
        }

        // An integer percentage, e.g. 150000 * 100 / 300000 = 50, capped at 100 below.
        int percentComplete = bytesStored * 100 / bufferLimit;
        
        // never report more than 100%
        if (percentComplete > 100) {
            return 100;
        }
        
        return percentComplete;
    }

    /** Gets percentage of buffering that is complete so far. */
    public final int getBufferLevel() {
        // if we're "playing", we've already buffered all we need to
        if (!buffering) {
            return -1;
        }

        // if we're stopped, we're obviously not buffering
        if (state == STATE_STOPPED ||
                state == STATE_STOP_PENDING) {
            return -1;
        }

        return computeBufferPercent();
    }

    /** Returns the first value reported by a player, or -1 if none has one. */
    public final int getVolume() {
        for (int i = 0; i < players.length; i++) {
            StreamPlayerBase p = players[i];
            int offset;
            if ((offset = p.getVolume()) != -1) {
                return offset;
            }
        }

        return -1;
    }

    /** Change the audio output volume */
    public final void setVolume(int level) {
        for (int i = 0; i < players.length; i++) {
            // NB: we assume that all player volumes will get set to this
            players[i].setVolume(level);
        }
    }

    /** Sets the SoundEngine state. */
    private synchronized void setState(int newState) {
        // no point in transitioning to the same state
        if (newState == state) {
            return;
        }

        int oldState = state;
        state = newState;
        
        Logger.trace("SoundEngine.setState(): " 
                + stateName(oldState) + "=>"
                + stateName(newState));
    }

    /** Returns string describing specified state. */
    private static String stateName(int state) {
        switch (state) {
            case STATE_INIT: return "Init";
            case STATE_PLAY_PENDING: return "PlayPending";
            case STATE_PLAYING: return "Playing";
            case STATE_STOP_PENDING: return "StopPending";
            case STATE_STOPPED: return "Stopped";
            default:
                return "UNKNOWN-" + state;
        }
    }

    public final int getState() {
        return state;
    }

    private void setDebugState(String newState) {
        debugState = newState;
        lastActivityTime = System.currentTimeMillis();
    }

    /** checks if engine is idle. if so, show buffer state */
    public final void onTick(long currentTime) {
        // Idle time counts from the last setDebugState. Past 30 seconds of idle, the state is
        // logged at most once per 60 seconds.
        long idleMs = currentTime - lastActivityTime;

        // if SoundEngine has done nothing but idle during
        // the last 30 secs, and it has not logged that fact recently,
        // then show buffer state for debugging purposes
        if (idleMs > 30000 &&
                (currentTime - lastStallCheck) > 60000) {
            showState();
            lastStallCheck = currentTime;
        }
    }

    private int getTotalBuffered() {
        int totalBuffered = 0;

        for (int i = 0; i < playerCount; i++) {
            totalBuffered += players[i].getBufferedSize();
        }

        return totalBuffered;
    }
    
    public final int getElapsedTimeMS() {
        int time = bufferedOffset;
        for (int i = 0; i < playerCount; i++) {
            time += players[i].getElapsedTimeMS();
        }

        return time;
    }

    /** 
     * Requests writing of data to the active player. 
     * Returns numBytes written.
     */
    public final int writeData(
                byte[] chunk, 
                int offset, 
                int length,
                SongInfo trackInfo,
                int newSongId) {

        // The first track written becomes the current song when none is set.
        if (AccountSettings.getCurrentSong() == null) {
            // no current song set yet, so use this one
            AccountSettings.setCurrentSong(trackInfo);
        }
        
        try {
            // initialize write player with first song ID
            if (writePlayerId == -1) {
                writePlayerId = 0;
                songId = newSongId;
            }

            // stop flushing frames if we're stopping
            if (state == STATE_STOPPED ||
                    state == STATE_STOP_PENDING) {
                // pretend that we submitted bytes
                return length;
            }

            // advance the writer when a new songID arrives
            if (frameBuffer.getDataSource() != null
                    && songId != 0 && songId != newSongId) {
                frameBuffer.purge();

                setDebugState("AdvWriter");
                advanceCount++;
                advanceWriter(2);
                songId = newSongId;

                Logger.verbose("SoundEngine.writeData(): new song detected, advanced players, newSongID=" + trackInfo.id);
                showState();
            }

            // write data to the frame buffer
            setDebugState("Writing");
            if (!frameBuffer.write(chunk, offset, length, trackInfo, newSongId, bufferMonitor.isBufferFull())) {
                Logger.warning("SoundEngine.writeData(): failed to write to frame buffer (could be from a stop)");
            } else {
                setDebugState("WriteOK");
            }

            return length;
        } catch (Exception e) {
            Logger.error("SoundEngine.writeData(): ex=" + e);
            setDebugState("WriteException");

            // pretend that we submitted data to avoid receiving more
            return length;
        }
    }

    /**
     * Writes one frame to the write player. Returns 0 on success, -2 when the buffer is full and
     * the frame should be retried, and -1 when a write or reader start fails. It synchronizes on
     * this, like advanceWriter and advanceReader.
     */
    public final synchronized int onFrame(
            byte[] buffer, int offset, int length, 
            SongInfo trackInfo, int newSongId) {

        int totalBuffered = getTotalBuffered();

        // When isOverLimit reports true for the current total, the buffer is marked full and the
        // frame is refused.
        if (bufferMonitor.isOverLimit(totalBuffered)) {
            Logger.warning("SoundEngine.onFrame(): memory check has set BUFFER FULL...");
            bufferMonitor.setBufferFull(true, totalBuffered);
            return -2;
        }

        // write the frame
        setDebugState("StreamWrite");
        try {
            // The player after the writer is checked too, e.g. with 3 players writer 2 also checks
            // player 0. A busy player on either side counts as full.
            int readPlayer = (writePlayerId + 1) % playerCount;
            if (players[writePlayerId].isBusy() || players[readPlayer].isBusy()) {
                Logger.warning("SoundEngine.onFrame(): write player is busy, setting BUFFER FULL...");
                bufferMonitor.setBufferFull(true, totalBuffered);
                return -2;
            }
            
            if (!players[writePlayerId].writeData(buffer, offset, length, trackInfo, newSongId, frameBuffer.getBitRate())) {
                Logger.error("SoundEngine.onFrame(): failed to write data!");
                return -1;
            }
        } catch (OutOfMemoryError e) { // buffer is full so retry later
            Logger.warning("SoundEngine.onFrame(): out-of-memory, setting BUFFER FULL...");
            bufferMonitor.setBufferFull(true, totalBuffered);
            return -2;
        } catch (Throwable e) {
            Logger.warning("SoundEngine.onFrame(): exception=" + e + ", setting BUFFER FULL...");
            bufferMonitor.setBufferFull(true, totalBuffered);
            return -2;
        }

        // if n% of buffer is filled, start playback and advance writer
        setDebugState("BufferingCheck");
        // A successful write always clears buffer-full.
        bufferMonitor.setBufferFull(false, 0);

        // if we have data to play and we are not paused...
        int bufferLevel;
        // Buffering ends only at 100%, while not paused, and, for file players, only before
        // advanceLimit is reached. The writer is closed and moved on before the reader starts from
        // its buffer.
        if (buffering && (bufferLevel = getBufferLevel()) == 100 &&
                !paused &&
                    (players[writePlayerId] instanceof BufferedStreamPlayer ||
                        advanceCount < advanceLimit)) {
            buffering = false;
            advanceWriter(3);
            showState();

            // start the read player now that buffering is done
            if (!players[readPlayerId].startPlayerFromBuffer()) {
                Logger.error("SoundEngine:onFrame: buffering finished, advanced writer, reader.start failed");
                return -1;
            }
            
            setState(STATE_PLAYING);
            Logger.trace("SoundEngine.onFrame(): buffering is now finished, advanced writer and started reader!");
            showState();
            return 0;
        } else {
            // if player has been buffered, start it 
            synchronized (players[readPlayerId]) {
                if (buffering
                        && players[readPlayerId] instanceof Jsr75Player
                        && players[readPlayerId].getState() == StreamPlayerBase.STATE_LOADED) {
                    if (!players[readPlayerId].startPlayerFromBuffer()) {
                        Logger.error("SoundEngine:onFrame: reader.start failed when starting JSR75Player");
                        return -1;
                    }
                }
            }
        }

        // if write player is maxed, advance it immediately
        setDebugState("MaxWriterCheck");
        int bufferedCount = players[writePlayerId].getBufferedSize();
        
        // Caps each player at maxPlayerBytes. At the cap the writer moves to the next player, even
        // in the middle of a song.
        if (bufferedCount >= settings.config.maxPlayerCount) {
            Logger.trace("SoundEngine.onFrame(): write player is FULL, advancing it!");
            advanceWriter(4);
        }

        return 0;
    }

    public final void onBitRateChange(int bitRate) {
        setBitRate(bitRate);
        
        // if writer is not loading, don't advance it
        if (players[writePlayerId].getState() != StreamPlayerBase.STATE_LOADING) {
            return;
        }

        advanceWriter(5);
    }

    public final void onSamplingRateChange() {
        // if writer is not loading, don't advance it
        if (players[writePlayerId].getState() != StreamPlayerBase.STATE_LOADING) {
            return;
        }

        advanceWriter(6);
    }

    protected final void onPlayerDone(int playerId) {
        // if engine has stopped, don't advance anything!
        if (this.state == STATE_STOPPED) {
            return;
        }

        // check integrity (we would have stopped prev.)
        if (playerId != readPlayerId) {
            Logger.warning("SoundEngine.onPlayerDone(): player finished does not match!"
                         + " playerDoneID=" + playerId
                         + ", readPlayer=" + readPlayerId);
        }

        // one player finished reading. we check it to determine if this was
        // because the player is truly done, or if it was a multipart song
        int startResult;
        // -1 forces a hard stop, 0 means more parts of the song follow, and anything else means
        // the player finished.
        if ((startResult = players[playerId].onPlayerDone()) == -1) {
            Logger.error("SoundEngine.onPlayerDone(): failed to start player, stopping engine!");
            stop(false, false);
            return;
        }

        // if player is not done yet, the next part of the song will start playing
        if (startResult == 0)
        {
            Logger.trace("SoundEngine.onPlayerDone(): playerID="
                            + playerId + " is not done yet, more data to play.");
            return;
        }

        // clear the buffer-full flag once there is room again
        int totalBuffered = getTotalBuffered();
        // Buffer-full is cleared only when isOverLimit now reports false for the total, and then the
        // frame buffer is started again.
        if (bufferMonitor.isBufferFull() && !bufferMonitor.isOverLimit(totalBuffered)) {
            Logger.warning("SoundEngine.onPlayerDone(): setting BUFFER READY and flushing frame buffer!");
            bufferMonitor.setBufferFull(false, totalBuffered);
            frameBuffer.startAsync();
        }
        
        // at this point the player has finished completely!
        // Start the next one and attempt to advance
        try {
            // In StopPending, a reader that cannot start means the soft stop has played out, so
            // the state doubles as that signal.
            if (!advanceReader() && state == STATE_STOP_PENDING) {
                // we use state to signal end of a soft stop
                Logger.trace("SoundEngine.onPlayerDone(): soft stop has finished playing.");
                stop(false, false);
            }
        } catch (Exception e) {
            Logger.error("SoundEngine.onPlayerDone(): failed to advance reader, readPlayerID=" + readPlayerId 
                    + ", writePlayerID=" + writePlayerId + "! ex=" + e);
        }
    }

    /**
     * Reason codes 1 to 7 name the caller; each is stored in the next player's index and printed
     * by showState. Returns false when stopped or when the writer is not in state 1.
     */
    private synchronized boolean advanceWriter(int reason) {
        // if we've stopped, we should NEVER advance the writer
        if (state == STATE_STOPPED) {
            return false;
        }
        
        // Nothing has been written since start while writePlayerId is still -1.
        if (writePlayerId == -1 || players[writePlayerId].getState() != StreamPlayerBase.STATE_LOADING) {
            Logger.warning("SoundEngine.advanceWriter(): can't advance writer "
                            + "which is not loading! writePlayer="
                                + writePlayerId);
            return false;
        }

        debugWriter = "SetLoaded";
        // The outgoing writer is marked loaded before the ID moves, so it is ready when the reader
        // reaches it.
        players[writePlayerId].onBufferLoaded(reason);

        // advance the writer
        debugWriter = "Increment";
        writePlayerId++;
        // Wraps around the ring, e.g. with 3 players 2 becomes 0.
        if (writePlayerId >= playerCount) {
            writePlayerId = 0;
        } 
        players[writePlayerId].index = reason;

        debugWriter = "ShowState";
        Logger.trace("SoundEngine.advanceWriter(): writePlayer="
                           + writePlayerId + ", readPlayer=" + readPlayerId);
        showState();
        debugWriter = "OK";
        return true;
    }

    private synchronized boolean advanceReader() {
        // advance the reader
        debugReader = "Increment";
        readPlayerId++;
        if (readPlayerId >= playerCount) {
            readPlayerId = 0;
        }

        // if the read player is ready to start, do it!
        return startReaderIfReady();
    }

    private synchronized boolean startReaderIfReady() {
        // if the reader has caught up to the writer, we will hit buffering, 
        // so we need to advance write player to get data immediately 
        if (readPlayerId == writePlayerId) {
            debugReader = "IsReadyToPlay";
            if (!players[writePlayerId].isReadyToStart()) {
                debugReader = "ShowState2";

                // reader has caught up to writer and writer is not loaded.
                // that means we're buffering, because read player is waiting
                // on the write player to completely fill.
                buffering = true;
                Logger.trace("SoundEngine.startReaderIfReady(): readPlayer=" 
                                + readPlayerId + " caught up to writePlayer=" + writePlayerId + ", now buffering...");
                showState();
                return false;
            } else {
                debugReader = "ShowState1";
                Logger.trace("SoundEngine.startReaderIfReady(): readPlayer="
                                    + readPlayerId + " caught up to writePlayer=" 
                                    + writePlayerId + ", but writer is ready, so advancing writer.");
                showState();

                // since writer is ready, advance so we don't hit a hiccup
                debugReader = "AdvWriter";
                try {
                    advanceWriter(7);
                } catch (Exception e) {
                    Logger.error("SoundEngine.startReaderIfReady(): failed to advance writer! ex=" + e);
                }
            }
        }

        // start read player if not started yet
        debugReader = "CheckReader";
        // A reader that is not ready counts as success; only a failed start or an exception gives
        // false.
        boolean bufferedPlayerStarted = true;
        try {
            int readerId = readPlayerId;
            synchronized (players[readerId]) {
                debugReader = "IsReaderReady";
                if (players[readerId].isReadyToStart()) {
                    debugReader = "StartingReader";
                    showState();
                    bufferedPlayerStarted = players[readerId].startPlayerFromBuffer();
                    debugReader = "ReaderStarted";
                }
            }
        } catch (Exception e1) {
            Logger.error("SoundEngine.startReaderIfReady(): failed to check/start read player! ex=" + e1);
            return false;
        }
        debugReader = "OK";
        return bufferedPlayerStarted;
    }

    private void showState() {
        String status = "";

        status += "readPlayerID=" + readPlayerId;
        status += ", writePlayerID=" + writePlayerId;

        for (int i = 0; i < playerCount; i++) {
            String playerType = "H";
            if (players[i] instanceof Jsr75Player) {
                playerType = "F";
            }

            status += ", player" + i
                + "(" + playerType + players[i].index + ")=" 
                + StreamPlayerBase.stateName(players[i].getState())
                + "(cnt=" + players[i].getBufferedSize() + ")";
        }

        status += ", isBuffering=" + buffering;
        // This calls getBufferLevel, so each log line also runs the buffer-percent pass.
        status += ", bufLevel=" + getBufferLevel();
        status += ", debugState=" + this.debugState;
        status += ", debugRdr=" + this.debugReader;
        status += ", debugWrt=" + this.debugWriter;

        Logger.verbose("SoundEngine.showState(): " + status);
    }

    public final boolean isBufferFull() {
        return bufferMonitor.isBufferFull();
    }

    public final boolean isActive() {
        if (state == STATE_PLAYING ||
                state == STATE_PLAY_PENDING ||
                state == STATE_STOP_PENDING) {
            return true;
        }
        return false;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final boolean hasBusyPlayer() {
        for (int i = 0; i < playerCount; i++) {
            if (players[i].isBusy()) {
                return true;
            }
        }

        return false;
    }

    public final int getBitRate() {
        return bitRate;
    }
    
    public final void setBitRate(int bitRate) {
        this.bitRate = bitRate;
        // In play mode 2 the offset stays in memory only; otherwise it is saved to config on every
        // call.
        if (AccountSettings.appMode != 2) {
            settings.config.lastStreamingBitrate = bitRate;
            settings.config.save();
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

}
