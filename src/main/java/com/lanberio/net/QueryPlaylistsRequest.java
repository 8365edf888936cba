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
    this.listener.onQueryDone( this.client, this, false );
    // continue
    return super.onHeadersComplete();
  }

  /**
  * Process data in lines.
  */
  public final boolean processLines( String[] lines ) {
    // With keepAlive set, the first batch of lines is ignored and the flag cleared.
    if ( this.keepAlive ) {
      this.keepAlive = false;
      return true;
    }
    
    // Fields arrive in the SELECT column order: id, name, song id list.
    if ( lines.length < 3 ) {
      Logger.warning( "QueryPlaylistsRequest.OnBodyData(): invalid response, value count=" + lines.length );
      return false;
    }
    Object store = DataStoreManager.getRemoteStore( AccountSettings.isPodcast() );
    RawDataStore rawStore = (RawDataStore) store;
    rawStore.addPlaylist( lines[ 0 ].trim(), lines[ 1 ], lines[ 2 ] );

    int percent = 100;
    // redirects holds the body length from the response header, so 2500 of 10000 bytes reports 25.
    // Without a length the progress is 100.
    if ( this.redirects > 0 )
      percent = ( this.connection.getBodyUsed() * 100 / this.redirects );
    
    this.listener.onConnectProgress( this.client, percent );
    return true;
  }
  
  /**
  * Tell caller that the whole body has been received.
  */  
  public final boolean onBodyComplete() {
    // tell callback we've finished
    this.listener.onQueryDone( this.client, this, true );
    // save datastore
    Object store = DataStoreManager.getRemoteStore( AccountSettings.isPodcast() );
    RawDataStore rawStore = (RawDataStore) store;
    rawStore.save();
    // proceed with my logic
    return super.onBodyComplete();
  }  
}
