/*
 * Downloads one song over the server connection into the external media cache and registers the
 * finished file in the local data store. The PLAYSONG request is built first. Response headers
 * then set the duration, bit rate and MIME type. Each body chunk is appended to a cache writer
 * that is opened on the first non-empty chunk, and each completed body is acknowledged so the
 * server sends more. finishDownload sends STOP, commits the file and starts the next queued
 * download, while cancel sends STOP and discards the partial file. The cache writer and the
 * sequence counter are static, so every instance shares them.
 */
package com.lanberio.net;

import com.lanberio.PowerSaveScreen;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.Album;
import com.lanberio.data.Artist;
import com.lanberio.data.DataStoreManager;
import com.lanberio.data.RawDataStore;
import com.lanberio.data.SongInfo;
import com.lanberio.mediastore.ExternalCache;
import com.lanberio.util.Logger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads one song from the server into the local media store.
 */
public final class LoadSongRequest extends PlayRequest {
	private AccountSettings account	  = null;
	private SongInfo	    song	  = null;
	private int			    duration  = 0;
	/**
	 * Assigned in onHeadersComplete, and only when streamPos is 0.
	 */
	private int			    songSeqno = 0;	// don't know seq number until we see first packet
	/**
	 * Incremented once per stream that starts at position 0, so the first such stream gets 1.
	 */
	private static int	    sequenceCounter = 0;
	private String	     	mimeType = "audio/mp3";
	
	private int				bytesWritten = 0;
	/**
	 * Opened by onData and reset to null by finishDownload or cancel, so a null value means no
	 * write is in progress.
	 */
	private static OutputStream	downloadBuffer = null;
	/**
	 * Set by finishDownload; once true, onData drops data, onBodyComplete stops acking and
	 * onComplete does nothing.
	 */
	private boolean			finished = false;
	
	public LoadSongRequest(AccountSettings account, NetManager manager, SongInfo song) {
		super(manager, account);
		this.account = account;
		this.song = song.copy();
		this.bytesWritten = 0;
		this.finished = false;
	}
	
	public String getRequestName() {
		return("LOADSONG");
	}
	
	public String buildRequest() {
		String payload = null;
		
		// The blank line at the end terminates the header block. Mime-Type comes from the static
		// getMimeType, not from the mimeType field.
		payload = "PLAYSONG\r\n" +
			      "Seq: " + id + "\r\n" +
			      "Limit: " + account.config.bufferSize + "\r\n" +
				  "DBTimestamp: " + DataStoreManager.getRemoteStore(AccountSettings.isPodcast()).getTimestamp() + "\r\n" +
				  "SongID: " + song.id + "\r\n" +
				  "BufferMode: " + AccountSettings.bufferMode + "\r\n" +
				  "StreamType: " + "download" + "\r\n" +
			  	  "Quality: " + 80 + "\r\n" +
				  "Mime-Type: " + this.getMimeType() + "\r\n" +
		          "\r\n";
		
		return(payload);
	}

	public boolean onHeaderLine(String key, String value) {
		// Keys are matched case-insensitively, and every header is still passed on to super.
		if(key.toLowerCase().equals("duration")) {
			try {
				// An unparsable value is logged and leaves duration at its previous value,
				// initially 0.
				this.duration = Integer.parseInt(value);
			} catch(Exception e) {
				Logger.warning("LoadSongRequest:onHeaderLine: failed to parse duration! value=" + value);
			}
		} else if(key.toLowerCase().equals("songid")) {
			if(!value.equals(song.id)) {
				// A response for a different song ends this download at once: STOP is sent and the
				// next download starts.
				this.finishDownload();
			}
		} else if(key.toLowerCase().equals("currentbitrate")) {
			// Unlike duration, a non-numeric value here throws NumberFormatException out of this
			// method.
			this.song.bitRate = Integer.parseInt(value);
		} else if(key.toLowerCase().equals("mime-type")) {
			mimeType = value;
		}
		return(super.onHeaderLine(key, value));
	}
	
	public boolean onHeadersComplete() {
		Logger.trace("LoadSongRequest:onHeaderComplete: songSeqno=" + songSeqno + 
				", content-length=" + this.bodyLength + 
				", streamPos=" + this.streamPos);

		// Copied here so that finishDownload stores the duration with the song record.
		this.song.duration = this.duration;
		if(this.streamPos == 0) {
			songSeqno = ++sequenceCounter;
		}
		return(super.onHeadersComplete());
	}
	
	public void onComplete() {
		if(!this.finished) {
			this.finishDownload();
		}
	}

	synchronized public int onData(byte[] data, int offset, int length) {
		if(!finished) {
			// The writer is opened only while nothing has been counted and the chunk is non-empty.
			if(this.bytesWritten == 0) {
				if(length > 0) {
					try {
						downloadBuffer = ExternalCache.beginWrite(song, mimeType);
					} catch(IOException e) {
						e.printStackTrace();
						Logger.error("LoadSongRequest:OnStreamingData: can't open temporary download buffer");
						
						/* We can't continue, stop it here. */
						this.finishDownload();
						// Returning length reports the chunk as consumed even though nothing was
						// written.
						return(length);
					}
				}
			}

			if(downloadBuffer != null) {
				try {
					downloadBuffer.write(data, offset, length);
				} catch(IOException e) {
					e.printStackTrace();
					Logger.error("LoadSongRequest:OnStreamingData: can't write temporary download buffer");
				
					/* We can't continue, stop it here. */
					this.finishDownload();
				}
			} else {
				return(length);
			}
			this.bytesWritten += length;
			// Progress is reported as the cumulative byte count; for example, chunks of 4096 and
			// 1024 bytes report 4096, then 5120.
			DownloadManager.updateProgress(this.bytesWritten);
		}
		
		/* Make sure the power save screen resets. */
		PowerSaveScreen.onUserActivity();
		
		return(length);
	}

	public void onFinish() {
	}

	synchronized public void markCompleted() {
		// Routes through cancel(false), so the write is aborted, DownloadManager.finish(true) runs
		// and STOP is sent.
		cancel(false);
	}
	
	synchronized public void cancel(boolean keepUpdated) {
		// When completed or eof is already set, a repeat call only logs a warning.
		if(!this.completed && !this.eof) {
			if(downloadBuffer != null) {
				// Cancel the buffer. Delete the data, don't write a song record.
				ExternalCache.abortWrite();
				downloadBuffer = null;
			}
			super.markCompleted();
			Logger.trace("LoadSongRequest:cancel: sending STOP command.");
			
			if(!keepUpdated) {
				// With keepUpdated true, the DownloadManager is left untouched.
				DownloadManager.finish(true);
			}
			
			this.sendStopCommand();
		} else {
			Logger.warning("LoadSongRequest:cancel: ignoring cancel, seq=" + 
					this.id + ", cancel=" + this.completed + ", eof=" + this.eof);
		}
	}

	private void sendStopCommand() {
		// The STOP command reuses this request's id, tying it to this stream.
		CommandRequest request = new CommandRequest(connection, this.id, "STOP");
		connection.send(request);
	}
	
	synchronized public boolean onBodyComplete() {
		/* Give server more data to send, unless the previous EOF was us. */
		if(!finished) {
			// Skipped after finishDownload, because STOP has already been sent.
			sendAck();
		}
		return(true);
	}
	
	private void finishDownload() {
		this.finished = true;
		sendStopCommand();

		if(downloadBuffer != null) {
			//finish write, and add to data store
			try {
				ExternalCache.finishWrite();
				downloadBuffer = null;
				
				// Placeholder names are used when the song has no artist or album.
				String artistName = "Unknown Artist";
				Artist artist = song.getArtist();
				if(artist != null) {
					artistName = artist.alias;
				}
				String albumName = "Unknown Album";
				Album album = song.getAlbum();
				if(album != null) {
					albumName = album.albumName;
				}
				
				//store song info and localPath (key) to local db
				((RawDataStore)DataStoreManager.getLocalStore()).addSong(
						song.id, song.title, artistName, albumName, song.genre, song.prefix, song.duration);
				// The record just added is read back so the cache key can be attached as its local
				// file.
				SongInfo entry = DataStoreManager.getLocalStore().findSong(song.id);
				entry.setLocalFile(song.getKey());
				
				/* Persist the local store. */
				RawDataStore store = (RawDataStore)DataStoreManager.getLocalStore();
				store.save();
			} catch(IOException e) {
				Logger.error("LoadSongRequest:onEndOfSong: can't close downloaded file");
			}
		}
		// Runs whether or not a file was committed, and also after an IOException.
		DownloadManager.startNext(account);
	}
	
	public static String getMimeType() {
		return("audio/mp3");
	}
}
