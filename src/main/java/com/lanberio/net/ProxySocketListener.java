package com.lanberio.net;

/**
 * Callbacks from network requests to the application.
 */
public interface ProxySocketListener {
  /**
   * Completion events can arrive on the socket's single receive thread, so a callback that blocks
   * there stalls all reads on that connection until it returns.
   */
  public void onSendProgress( NetManager client, int totalBytes, int bytesSent );

  void onStatus( NetManager client, String msg );

  boolean onMessage( NetManager client, ServiceConnectRequest request );

  void onRequestError( NetManager client, InviteRequest request );

  void onResponseBody( NetManager client, QuerySongsRequest request, int percent );

  void onResponseDone( NetManager client, QuerySongsRequest request, boolean complete );  
  /**
   * Called when a playlist query starts (complete=false) and when its body is complete (complete=true).
   */
  void onQueryDone( NetManager client, QueryPlaylistsRequest request, boolean complete );
  /**
   * Reports progress of a query body as a percentage.
   */
  void onConnectProgress( NetManager client, int percent );

  void onTimeout( NetManager client, int duration );

  void onQueryEvent( NetManager client, QueryPhotosRequest request, boolean complete );

  void onEvent( PlayRequest request );

}
