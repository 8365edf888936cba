/*
 * Builds a PUBLISHSONG request carrying the sequence number, the song's id and a target, ended by
 * a blank line; response headers are accepted without being inspected.
 */
package com.lanberio.net;

import com.lanberio.data.SongInfo;

public final class PublishSongRequest extends ServiceRequest
{
	private SongInfo song = null;
	private String target = null;

	// attributes.
	public final String getRequestName() { return "PUBLISHSONG"; }
	
	public PublishSongRequest(ProxySocket connection, SongInfo song, String target)
	{
		super(connection);
		
		this.song = song;
		this.target = target;
	}
	
	public final String buildRequest()
	{
		// The song must be non-null by now, since its id is read while the request text is built.
		String requestStr = "PUBLISHSONG\r\n" +
						"Seq: " + this.id + "\r\n" +
						"SongID: " + this.song.id + "\r\n" +
						"Target: " + this.target + "\r\n" +
						"\r\n";
		
		return requestStr;
	}
	
	public final boolean onHeaderLine(String name, String value)
	{
		return true;
	}
	
	public final boolean onHeadersComplete()
	{
		return true;
	}
}
