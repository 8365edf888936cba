package com.lanberio.net;

import com.lanberio.PowerSaveScreen;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.Album;
import com.lanberio.data.Artist;
import com.lanberio.data.DataStoreManager;
import com.lanberio.data.Displayable2;
import com.lanberio.data.PlaylistInfo;
import com.lanberio.data.SongInfo;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

import java.util.Vector;

/**
 * Plays a song, playlist, album or artist. The request type depends on mediaSource. Received audio
 * goes into playerState.audioBuffer, tagged with songSeqNo. A STOP command is sent when the
 * request is marked completed before EOF.
 */
public final class PlayMusicRequest extends PlayRequest
{	
	private AccountSettings playerState = null;
	private SongInfo requestedSong = null;
	private Displayable2 mediaSource = null;	
	private boolean startedOver = false;
	private SongInfo songToPlay = null;
	private int durationSecs = 0; // streaming duration.

	private Vector prevContext = new Vector();
	private Vector nextContext = new Vector();
	
	private int songSeqNo = 0; // sequence number for song playing.
	/**
	 * Shared by all instances. It is bumped only when a stream starts at position 0, so the first
	 * new playback gets 1.
	 */
	private static int sequenceCounter = 0; // counter for seq. no.s
	
	// attributes.
	public final String getRequestName() { return "PLAYMUSIC"; }
	
	// ctors.
	public PlayMusicRequest(AccountSettings playerState, NetManager connection, 
		ProxySocketListener listener, SongInfo song, Displayable2 mediaSource) 
	{
		super(connection, listener);
		
		this.playerState = playerState;
		this.mediaSource = mediaSource;
		this.requestedSong = song;
		// songToPlay starts as the requested song. A SongID response header replaces it.
		this.songToPlay = song;
	}
	
	// methods.
	public final String buildRequest()
	{
		// An unsupported media source returns this empty string, with no footer.
		String requestStr = "";

		// according to the type of playback, generate PLAYSONG / PLAYALBUM request,
		if (this.mediaSource == null)
		{
			// A null mediaSource means a single song, so requestedSong must be non-null here.
			// Continuous is sent only when repeatPlay is 1. The last header of every branch has no
			// trailing CRLF; the footer below ends it and adds the blank line that closes the
			// request.
			requestStr = 
				"PLAYSONG\r\n" +
				"Seq: " + this.id + "\r\n" +
				"Limit: " + playerState.config.bufferSize + "\r\n" +
				"DBTimestamp: " + DataStoreManager.getActiveStore().getTimestamp() + "\r\n" +
				"SongID: " + this.requestedSong.id + "\r\n" +
				(playerState.config.shuffle ? "Shuffle: t\r\n" : "") +
				(playerState.config.repeatPlay == 1 ? "Continuous: t\r\n" : "") +				
				"BufferMode: " + AccountSettings.bufferMode + "\r\n" +
				"RequestedType: " + (AccountSettings.isPodcast() ? "Podcast" : "Song");
		} 
		else if (this.mediaSource instanceof PlaylistInfo)
		{	
			PlaylistInfo playlist = (PlaylistInfo) this.mediaSource; 

			// StartAtSongID is sent only when a song was requested.
			String optionalLine = "";

			// prepare start-at song id, if any
			if (requestedSong != null)
			{
				optionalLine += "StartAtSongID: " + requestedSong.id + "\r\n"; 
			}

			requestStr = 
				"PLAYPLAYLIST\r\n" +
				"Seq: " + this.id + "\r\n" +
				"Limit: " + playerState.config.bufferSize + "\r\n" + 
				"DBTimestamp: " + DataStoreManager.getActiveStore().getTimestamp() + "\r\n" +
				"PlaylistID: " + playlist.playlistId + "\r\n" + 
				(playerState.config.shuffle ? "Shuffle: t\r\n" : "") +
				(playerState.config.repeatPlay == 1 ? "Continuous: t\r\n" : "") +				
				optionalLine + 
				"BufferMode: " + AccountSettings.bufferMode;
		}
		else if (this.mediaSource instanceof Album)
		{
			Album album = (Album) this.mediaSource;

			String optionalLine = "";

			// prepare start-at song id, if any
			if (this.requestedSong != null)
			{
				optionalLine += "StartAtSongID: " + requestedSong.id + "\r\n"; 
			}

			// now, determine album id or album name.
			String albumStr = "";

			// Without a key the album goes by name, plus the artist alias when an artist is known.
			// Otherwise only AlbumID is sent.
			if (album.key == null)
			{
				albumStr += "Album: " + album.albumName + "\r\n" +
							(album.artist != null ? "Artist: " + album.artist.alias + "\r\n" : "");
			} 
			else
			{
				albumStr += "AlbumID: " + album.key + "\r\n";
			}

			// now, we produce PLAYALBUM request and adding optional lines.
			requestStr = 
				"PLAYALBUM\r\n" +
				"Seq: " + this.id + "\r\n" +
				"Limit: " + playerState.config.bufferSize + "\r\n" + 
				"DBTimestamp: " + DataStoreManager.getActiveStore().getTimestamp() + "\r\n" + 
				albumStr +
				(playerState.config.shuffle ? "Shuffle: t\r\n" : "") +
				(playerState.config.repeatPlay == 1 ? "Continuous: t\r\n" : "") +
				optionalLine + 
				"BufferMode: " + AccountSettings.bufferMode + "\r\n" +
				"SortBy: Track\r\n" +
				"RequestedType: " + (AccountSettings.isPodcast() ? "Podcast" : "Song");
		}
		else if (this.mediaSource instanceof Artist)
		{
			Artist artist = (Artist) this.mediaSource;

			String optionalLine = "";

			// prepare start-at song id, if any
			if (requestedSong != null)
			{
				optionalLine += "StartAtSongID: " + requestedSong.id + "\r\n"; 
			}

			// now, determine Artist id or Artist name.
			String artistStr = "";

			// When name is null the alias goes out as Artist. Otherwise name is sent as ArtistID.
			if (artist.key == null)
			{
				artistStr += "Artist: " + artist.alias + "\r\n";
			} 
			else
			{
				artistStr += "ArtistID: " + artist.key + "\r\n";
			}

			// now, we produce PLAYArtist request and adding optional line.
			requestStr = 
				"PLAYARTIST\r\n" +
				"Seq: " + this.id + "\r\n" +
				"Limit: " + playerState.config.bufferSize + "\r\n" + 
				"DBTimestamp: " + DataStoreManager.getActiveStore().getTimestamp() + "\r\n" +
				artistStr +
				(playerState.config.shuffle ? "Shuffle: t\r\n" : "") +
				(playerState.config.repeatPlay == 1 ? "Continuous: t\r\n" : "") +
				optionalLine + 
				"BufferMode: " + AccountSettings.bufferMode + "\r\n" +
				"RequestedType: " + (AccountSettings.isPodcast() ? "Podcast" : "Song");
		}
		else
		{
			// unsupported media source, no request.
			return requestStr;
		}
		
		// add footer.
		requestStr += "\r\n" + "\r\n";

		return requestStr;
	}
	
	/**
	 * Header names are compared case-insensitively. Every header is still passed to super, so base
	 * processing sees it too.
	 */
	public final boolean onHeaderLine(String name, String value)
	{
		if (name.toLowerCase().equals("startover"))
		{
			if (value.toLowerCase().equals("t"))
			{
				Logger.trace("PlayMusicRequest.OnHeaderLine(): detected STARTOVER request.");
				 
				// With startedOver set, onFinish does not stop playback and markCompleted sends no
				// STOP.
				this.startedOver = true;
				this.eof = true; // mark EOF, so no need to issue STOP request, as the request was done.
			}
		}
		else if (name.toLowerCase().equals("songid"))
		{
			String songId = value;			
			SongInfo song = DataStoreManager.getRemoteStore(AccountSettings.isPodcast()).findSong(songId);
	
			if (song == null)
			{
				Logger.warning("PlayMusicRequest.OnHeaderLine(): failed to find song! songID=" + songId);
				// An unknown id falls back to the unavailable placeholder, so songToPlay is never
				// null after a SongID header.
				song = SongInfo.getUnavailable();
			}
			
			this.songToPlay = song;
		}
		else if (name.toLowerCase().equals("duration"))
		{
			try {
				// A malformed value keeps the previous duration, 0 if none was parsed.
				this.durationSecs = Integer.parseInt(value);
			} 
			catch (Exception e) {
				Logger.warning("PlayMusicRequest.OnHeaderLine(): failed to parse duration! value=" + value);
			}
		}
		else if (name.toLowerCase().equals("contextprev"))
		{
			// Each contextprev header replaces the list. Empty segments are skipped, so "a;;b;"
			// gives [a, b].
			this.prevContext.removeAllElements();
			
			// parse song id from value.
			String[] idList = MiscUtils.split(value.trim(), ";");
			
			for (int i = 0; i < idList.length; i++)
			{
				if (idList[i].length() == 0) continue;
				
				this.prevContext.addElement(idList[i]); 
			}
		}
		else if (name.toLowerCase().equals("contextnext"))
		{
			this.nextContext.removeAllElements();
			
			// parse song id from value.
			String[] idList = MiscUtils.split(value.trim(), ";");
			
			for (int i = 0; i < idList.length; i++)
			{
				if (idList[i].length() == 0) continue;
				
				this.nextContext.addElement(idList[i]); 
			}
		}
		
		return super.onHeaderLine(name, value); 
	}
	
	public final boolean onHeadersComplete()
	{
		Logger.trace("PlayMusicRequest.onHeaderComplete(): songSeqno=" + this.songSeqNo + ", content-length=" + this.bodyLength + ", streamPos=" + this.streamPos); 
		
		// set the song length,
		if (this.songToPlay != null)
		{
			// the streamed duration, in seconds
			this.songToPlay.duration = this.durationSecs;
		}
		
		
		// set the song sequence number, this help us differentiate buffered data.
		// NOTE: the seq no is only changed when not resuming, i.e. for a new playback
		// starting at stream position 0.
		if (this.streamPos == 0)
		{			
			// A resumed stream keeps its number, so data buffered before and after the resume
			// matches the same song.
			this.songSeqNo = ++sequenceCounter;
		}
		
		// construct merged context list.
		Vector context = new Vector();
		// Stays 0 when there is no song to play. Example: prev [p1, p2], song s, next [n1] gives
		// [p2, p1, s, n1] with index 2.
		int index = 0;
		
		// previous songs, in reverse order.
		for (int i = this.prevContext.size() - 1; i >= 0; i--)
		{
			context.addElement(this.prevContext.elementAt(i));
		}
		
		if (this.songToPlay != null)
		{
			context.addElement(this.songToPlay.id);
			
			index = context.size() - 1; // location to current playing song id.
		}
		
		for (int i = 0; i < this.nextContext.size(); i++)
		{
			context.addElement(this.nextContext.elementAt(i));
		}
		
		if (this.songToPlay != null)
		{
			Logger.debug("PlayMusicRequest.onHeaderComplete(): merged context list size=" + context.size() + ", pos=" + index);
			
			// attach the context list to the song to play.
			this.songToPlay.context = context;	
			// contextIndex holds the position of the current song inside context.
			this.songToPlay.contextIndex = index;
		}
		
		return super.onHeadersComplete();
	}
	
	public final boolean onBodyComplete()
	{
		Logger.trace("PlayMusicRequest.onBodyComplete(): songSeqno=" + this.songSeqNo + ", content-length=" + this.bodyLength + ", streamPos=" + this.streamPos);  
		return super.onBodyComplete();
	}
	
	/**
	 * Stops playback only if this request is the one playing. A call after completion does
	 * nothing.
	 */
	public final void onComplete()
	{
		if (this.completed) return;
		
		// make sure the reqeuste is actually currently playing one..
		if (this.playerState.playingSeqNo != this.id)
		{			
			Logger.warning("PlayMusicRequest.OnStreamingStop(): ignoring stop for seqNo not playing, playingSeqNo=" + 
				this.playerState.playingSeqNo + ", thisSeqNo=" + this.id);
			
			return;
		}
		
		// stop playback..		
		Logger.trace("PlayMusicRequest.OnStreamingStop(): stopping audio...");		
		this.playerState.stopPlayback(true, false); // call this method to stop.
	}
	
	/**
	 * Data for a request that is no longer playing returns the full length, so the caller counts
	 * it as consumed and drops it.
	 */
	public final int onData(byte[] data, int startIndex, int length)
	{
		// check if the data is for sequence playing. if not, discard.. as in
		// case when requested to stop but still receiving data, while the connection
		// has been closed and STOP has been sent.
		if (this.id != this.playerState.playingSeqNo) return length;
		else PowerSaveScreen.onUserActivity();
		return playerState.soundEngine.writeData(data, startIndex, length, this.songToPlay, this.songSeqNo);	
	}
	
	public final void onFinish()
	{
		if (this.eof && !this.startedOver)
		{
			Logger.trace("PlayMusicRequest.OnPlayComplete(): EOF detected, stopping audio...");
			
			this.playerState.stopPlayback(true, false);
		}
	}
	
	/**
	 * STOP is sent at most once, and never after EOF. It carries this request's id so the server
	 * can match it.
	 */
	public final void markCompleted()
	{
		if (this.completed || this.eof)
		{			
			// shouldn't happen.			
			Logger.warning("PlayMusicRequest.cancel(): ignoring cancel, seq=" + this.id + ", cancel=" + this.completed + ", eof=" + this.eof);
			return;
		}

		super.markCompleted();
		
		Logger.trace("PlayMusicRequest.cancel(): sending STOP command.");
	
		CommandRequest request = new CommandRequest(this.connection, this.id, "STOP");
		this.connection.send(request);
	}
}
