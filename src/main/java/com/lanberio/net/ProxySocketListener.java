package com.lanberio.net;

/**
 * Callbacks from network requests to the application.
 */
public interface ProxySocketListener {
  /**
   * Completion events can arrive on the socket's single receive thread, so a callback that blocks
   * there stalls all reads on that connection until it returns.
   */
  public void onNetStateChange( NetManager client, int oldState, int newState );

  void onNetDisconnected( NetManager client, String reason );

  boolean onNetPost( NetManager client, ServiceConnectRequest request );

  void onInviteResponse( NetManager client, InviteRequest request );

  void onSongQueryProgress( NetManager client, QuerySongsRequest request, int percent );

  void onSongQuery( NetManager client, QuerySongsRequest request, boolean complete );  
  /**
   * Called when a playlist query starts (complete=false) and when its body is complete (complete=true).
   */
  void onPlaylistQuery( NetManager client, QueryPlaylistsRequest request, boolean complete );
  /**
   * Reports progress of a playlist query body as a percentage.
   */
  void onPlaylistQueryProgress( NetManager client, int percent );

  void onPhotoQueryProgress( NetManager client, int percent );

  void onPhotoQuery( NetManager client, QueryPhotosRequest request, boolean complete );

  void onPlayEvent( PlayRequest request );

}
