package com.lanberio.net;

import com.lanberio.account.AccountSettings;
import com.lanberio.data.DataStoreManager;
import com.lanberio.data.RawDataStore;
import com.lanberio.util.Logger;

/**
 * Requests all playlists by id, name and song id list, sorted by name, and adds each result row to
 * the remote data store.
 */
public final class QueryPlaylistsRequest extends QueryRequest {
  private NetManager client = null;
  private ProxySocketListener listener = null;

  /**
  * Create query object.
  */
  public QueryPlaylistsRequest( NetManager client, ProxySocketListener listener, AccountSettings settings ) {
    // create a base class
    super( client.proxySocket );
    this.client = client;
    this.listener = listener;
  }

  /**
  * Keeps subclasses from having to send string getClass().getName().
  */
  public final String getRequestName() {
    return "QUERYPLAYLISTS";
  }
    
  /**
  * Tell caller what request generates.
  */
  public final String buildRequest() {
    // The blank line appended below ends the header block, and Seq carries the id the socket uses
    // to match the response.
    String msg =
      "QUERY\r\n" +
      "Seq: " + id + "\r\n" +
      "Offset: 0\r\n" +
      "Limit: " + AccountSettings.queryLimit + "\r\n" + 
      "Compress: t\r\n" +
      "CompressV2: t\r\n" +
      "Query: SELECT PlaylistID, Name, SongIDList FROM Playlist ORDER BY Name\r\n";
    // final line break
    msg = msg + "\r\n";
    return msg;
  }
  
  /**
  * Tell caller that all headers are in and now body's being sent.
  */
  public final boolean onHeadersComplete() {
    // indicate we've started
    this.listener.onPlaylistQuery( this.client, this, false );
    // continue
    return super.onHeadersComplete();
  }

  /**
  * Process one row.
  */
  public final boolean processRow( String[] fields ) {
    // With skipNextRow set, the row is ignored and the flag cleared.
    if ( this.skipNextRow ) {
      this.skipNextRow = false;
      return true;
    }
    
    // Fields arrive in the SELECT column order: id, name, song id list.
    if ( fields.length < 3 ) {
      Logger.warning( "QueryPlaylistsRequest.OnBodyData(): invalid response, value count=" + fields.length );
      return false;
    }
    RawDataStore rawStore = (RawDataStore) DataStoreManager.getRemoteStore( AccountSettings.isPodcast() );
    rawStore.addPlaylist( fields[ 0 ].trim(), fields[ 1 ], fields[ 2 ] );

    int percent = 100;
    // bodyLength holds the body length from the response header, so 2500 of 10000 bytes reports 25.
    // Without a length the progress is 100.
    if ( this.bodyLength > 0 )
      percent = ( this.connection.getBodyUsed() * 100 / this.bodyLength );
    
    this.listener.onPlaylistQueryProgress( this.client, percent );
    return true;
  }
  
  /**
  * Tell caller that the whole body has been received.
  */  
  public final boolean onBodyComplete() {
    // tell callback we've finished
    this.listener.onPlaylistQuery( this.client, this, true );
    // save datastore
    RawDataStore rawStore = (RawDataStore) DataStoreManager.getRemoteStore( AccountSettings.isPodcast() );
    rawStore.save();
    // proceed with my logic
    return super.onBodyComplete();
  }  
}
