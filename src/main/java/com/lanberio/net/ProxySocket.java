package com.lanberio.net;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;
import com.lanberio.util.ThreadQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

/**
 * One connection to the proxy. A reader thread parses headers and bodies and routes them to
 * requests by their Seq number. A queue thread writes outgoing messages, and a monitor thread
 * checks timeouts every 5 seconds.
 */
public final class ProxySocket implements Runnable {
  public AccountSettings settings = null;
  private String address = null;
  private Thread thread = null;
  public NetManager client = null;
  private SocketConnection socket = null;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  /**
   * Holds a message header plus unconsumed body bytes; the slot after the data is kept for a zero
   * byte.
   */
  private byte[] recvBuffer = new byte[ 10000 ];
  private int bytesBuffered = 0;
  protected boolean disconnecting = false;
  private boolean closing = false;
  private boolean connecting = false;
  private long lastReadTime = 0;
  private long recvStateTime = 0;
  private long sendStateTime = 0;
  private int recvTimeoutMs = 0;
  private int connectTimeoutMs = 0;
  private String recvState = "";
  private String sendState = "";
  private ThreadQueue writer = null;
  private ProxyMonitor monitor = null;
  private boolean haveHeader = false;
  private int bodyLength = 0;
  private int bodyUsed = 0;
  private Hashtable requests = new Hashtable();
  private ServiceRequest currentRequest = null;
  static String LINE_BREAK = "\r\n";
  private int sockId = -1;
  private static int nextSockId = 1;
  private long lastStateLogTime = 0;

  public ProxySocket( AccountSettings settings, NetManager client ) {
    this.settings = settings;
    this.client = client;
    // debug - keep track of id for log messages
    this.sockId = ProxySocket.nextSockId++;
  }

  private void setRecvState( String state ) {
    this.recvState = state;
    this.recvStateTime = System.currentTimeMillis();
  }

  public final void setSendState( String state ) {
    this.sendState = state;
    this.sendStateTime = System.currentTimeMillis();
  }

  /**
  * Connect to specified address.
  */
  public final boolean connect( String address, int port )
  {
    this.address = address + ":" + port;
    // Set before the reader thread starts, so the connect timeout in onWakeup counts from this
    // call rather than from when the thread first runs.
    this.lastReadTime = System.currentTimeMillis(); // set this here so that we avoid waiting
    // for thread start up before we time out the connect if any
    // Writes happen on this queue's thread, so send() and sendRaw() return before the bytes reach
    // the socket. A write failure drops the connection instead of being returned to the caller.
    // The stream is read on every write, so a write after disconnect finds it null and takes the
    // failure path.
    this.writer = new ThreadQueue( 5 ) {
      public final void process( Object information ) {
        String msg = (String) information;
        try {
          // Uses the configured charset when set, otherwise the platform default encoding.
          byte[] bytes = ( AccountSettings.charset != null ) ? msg.getBytes( AccountSettings.charset ) : msg.getBytes();
          ProxySocket.this.setSendState( "Writing" );
          outputStream.write( bytes, 0, bytes.length ); // write to proxy
          ProxySocket.this.setSendState( "Flushing" );
          outputStream.flush(); // make sure its sent ASAP
          ProxySocket.this.setSendState( "Sent" );
        } catch ( Exception e ) {
          Logger.warning( "ProxyWriter.run(): failed to send msg, ex=" + e + ", exMsg=" + e.getMessage() + ", msg=" + msg );
          disconnectWithReason( "Failed to send message, connection dropped!" );
        }
      }
    };

    // start housekeeping thread
    this.monitor = new ProxyMonitor() {
      private boolean stopped = false;
      {
        // start thread
        Thread thread = new Thread( this );
        // The monitor starts as soon as it is built, before the reader thread. It calls onWakeup
        // and probe housekeeping every 5 seconds until stopped or interrupted.
        thread.start();
      }
	
      public final void stop() {
        this.stopped = true;
      }
	
      public final void run() {
        while ( !this.stopped ) {
          // wait for a while
          try {
            // Timeouts are checked only on this tick, so one can fire up to about 5 seconds after
            // it expires.
            Thread.sleep( 5000 );
          } catch ( Exception e ) {
            Logger.error( "ProxyMonitor.run(): ex=" + e );
            break; 
          }
          long now = System.currentTimeMillis();
          // call our service housekeeper
          onWakeup( now );
          // call probe manager housekeeping
          settings.loginManager.fire( now );
        }
      }
    };

    // create our own thread and connect socket to server...
    this.setRecvState( "Connecting" );
    this.setSendState( "Connecting" );
    Logger.trace( "ProxySock.connect(): creating thread..." );
    // connect() returns true right away. The actual connect runs on this thread, and its outcome
    // reaches the client through onProxyConnected or onProxyDisconnect.
    this.thread = new Thread( this );
    this.thread.start();
    Logger.trace( "ProxySock.connect(): thread started." );
    // return
    return true;
  }

  /**
   * closing is set first so disconnectWithReason and doConnect skip the client callbacks and the
   * reader loop ends.
   */
  public final void disconnect() {
    this.closing = true;
    this.disconnectWithReason( null );
  }

  /**
   * May run on the reader, writer or monitor thread, and more than once per connection. A null
   * reason, or a disconnect requested by the client, notifies nobody.
   */
  private void disconnectWithReason( String reason ) {
    // notify client of reason
    if ( !this.closing && reason != null )
      this.client.onProxyDisconnect( reason );
    // log some info...
    this.showState();
    Logger.trace( "ProxySock.disconnect(): disconnecting..." );
    // debug - if thread is in connect, interrupt it...
    if ( this.connecting ) {
      try {
        if ( this.thread != null ) {
          Logger.trace( "ProxySock.disconnect(): interrupting thread which is connecting..." );
          this.thread.interrupt();
        }
      } catch ( Exception ee ) {
        Logger.error( "ProxySock.disconnect(): failed to interrupt thread! ex=" + ee );
      }
    }

    // cleanup
    try {
      // indicate
      this.disconnecting = true;
      // The reader checks this flag when a read returns, so a read that returns after the streams
      // close ends quietly.
      this.setRecvState( "Disconnecting" );
      this.setSendState( "Disconnecting" );
	
      // stop our threads
      this.monitor.stop();
      this.writer.stop();

      // mark pending requests completed
      ServiceRequest req = null;
      // Pending requests are marked completed before the table is cleared, so holders of those
      // objects see them as finished.
      for ( Enumeration en = this.requests.elements(); en.hasMoreElements(); ) {
        req = (ServiceRequest) en.nextElement();
        req.markCompleted();
      }
      // and remove them
      this.clearRequests();

      // close socket
      if ( this.outputStream != null )
        this.outputStream.close();
      this.outputStream = null;
      if ( this.inputStream != null )
        this.inputStream.close();
      this.inputStream = null;
      if ( this.socket != null )
        this.socket.close();
      this.socket = null;

      // indicate
      this.setRecvState( "Disconnected" );
      this.setSendState( "Disconnected" );
		
    } catch ( Exception e ) {
      Logger.error( "ProxySock.disconnect(): sockID=" + this.sockId + ", ex=" + e );
      e.printStackTrace();
    }
    Logger.trace( "ProxySock.disconnect(): disconnected sockID=" + this.sockId );
  }

  private boolean doConnect()
  {
    this.connecting = true;
    try {
      Logger.trace( "ProxySock.doConnect(): connecting to " + this.address );
      // The third argument asks the connector to raise timeout exceptions.
      this.socket = (SocketConnection) Connector.open( "socket://" + this.address, Connector.READ_WRITE, true );

      // debug
      Logger.trace( "ProxySocket.doConnect(): connected ok, sockID=" + this.sockId );

      // configure socket options: no send delay, keep the connection alive
      this.socket.setSocketOption( SocketConnection.DELAY, 0 );
      this.socket.setSocketOption( SocketConnection.KEEPALIVE, 1 );
	
      // get streams
      this.inputStream = ( (InputConnection) this.socket ).openInputStream();
      this.outputStream = ( (OutputConnection) this.socket ).openOutputStream();

      // The receive timeout counts idle time from a completed connect.
      this.lastReadTime = System.currentTimeMillis();
      this.setRecvState( "Connected" );
      this.setSendState( "Connected" );
    } catch ( Exception e ) {
      // On failure the monitor and writer are stopped and pending requests completed before
      // returning false.
      this.disconnectWithReason( "Failed to connect to server!" );
      Logger.error( "ProxySock.doConnect(): failed to connect to server, ex=" + e );
      return false;
    }
    finally {
      // Cleared even on failure, so onWakeup stops applying the connect timeout.
      this.connecting = false;
    }

    // connect ok
    if ( !this.closing )
      this.client.onProxyConnected();

    // return
    return true;
  }

  /**
  * Thread's procedure, receive messages from the server.
  */
  public final void run() {
    // do connect
    if ( !this.doConnect() ) {
      Logger.error( "ProxySock.run(): failed to do connect!" );
      return;
    }

    // enter till closed
    this.bytesBuffered = 0;
    while ( !this.closing ) {
      try {
        // wait data from server
        int num = 0;
        // In read-ahead mode a header is read one byte at a time, so no bytes past it are taken.
        // Once the header is parsed, the read asks for exactly the rest of the body, capped to
        // keep one slot free. With 9800 bytes buffered and 400 owed, it asks for 199.
        if ( AccountSettings.useReadAhead ) {
          // read ahead mode: if we have header, read the remaining body bytes;
          // if no header, then just try to read a byte so we can parse header
          num = 1;
          if ( this.haveHeader ) {
            num = this.bodyLength - this.bodyUsed;
            // can't read more than our buffer can hold (leave 1 byte for sanity '\0' termination)
            if ( ( this.bytesBuffered + num ) >= this.recvBuffer.length )
              num = ( this.recvBuffer.length - this.bytesBuffered - 1 );
          } // end if
        } // end if
        else {
          // no read-ahead mode: read upto recvbuffer capacity so that processRecvData can parse header
          num = this.recvBuffer.length - this.bytesBuffered - 1; // read upto remaining buffer size minus 1
          // byte as permanent buffer to null terminate buff for str parse
        }
        this.setRecvState( "WaitForData(readlen=" + num + ")" );
        // read may return fewer bytes than asked; they are appended after the bytesBuffered
        // already held.
        int bytesRead = this.inputStream.read( this.recvBuffer, this.bytesBuffered, num );
        // if we are disconnecting, then nothing to do
        if ( this.disconnecting ) {
          // A disconnect that happened while this thread was blocked in read ends the loop
          // quietly; the null reason skips the client callback.
          Logger.trace( "ProxySock.run(): detected disconnect request after read event, disconnecting!" );
          this.disconnectWithReason( null );
          // exit
          return;
        }
        // if no error...
        if ( bytesRead > 0 ) {
          this.setRecvState( "ProcessingData" );
          this.lastReadTime = System.currentTimeMillis();
          this.bytesBuffered += bytesRead;
          // The zero byte after the data lets the buffer be read as a terminated string; it is not
          // counted in bytesBuffered.
          this.recvBuffer[ this.bytesBuffered ] = 0;
          // deal with recv'd data
          if ( !this.processRecvData() )
            break;
        } // end if
        else {
          // End of stream (-1), or a read that returned zero bytes, is reported to the client as a
          // lost connection.
          Logger.warning( "ProxySock.run(): detected socket disconnect, bytesread=" + bytesRead + ", disconnecting!" );
          this.disconnectWithReason( "Connection to server has been lost!" );
          return;
        }
      } catch ( IOException ioe ) {
        Logger.error( "ProxySock.run(): sockID=" + this.sockId + ", ioe=" + ioe + ", exMsg=" + ioe.getMessage() );
        this.disconnectWithReason( "Connection to server failed!" );
        // exit
        break;
      } catch ( Throwable t ) {
        Logger.error( "ProxySock.run(): sockID=" + this.sockId + ", ex=" + t + ", exMsg=" + t.getMessage() );
        this.disconnectWithReason( "Internal error has occurred! ex=" + t );
        t.printStackTrace();
        // exit
        break;
      }
    } // end while

    this.setRecvState( "Stopped" );
  } // end run()

  /**
  * Deal with data received from the rvServer and figure out if it contains messages that we can process.
  *
  * @return true if ok, false if socket needed to be closed for some reason
  */
  private boolean processRecvData() throws Exception {
    // parse & process returns the # of bytes actually consumed
    int consumed;
    // -1 means onSockData has already disconnected, so the caller only has to stop reading.
    if ( ( consumed = onSockData( this.recvBuffer, this.bytesBuffered ) ) == -1 ) {
      Logger.trace( "ProxySock.processRecvData(): onSockData wants to disconnect." );
      return false;
    }
	
    // the consumed bytes are discarded from our
    // buffer, so i shift any remaining bytes back to beginning
    // and leave bytesBuffered as the number of bytes remaining
    // so that read/parse/process can continue
    if ( this.bytesBuffered != consumed && consumed > 0 ) {
      // Unconsumed bytes, such as a partial header, move to the front. With 120 bytes buffered and
      // 80 consumed, 40 bytes go to offset 0 and bytesBuffered becomes 40.
      Logger.trace( "ProxySock.processRecvData(): compacting buffer, leftover=" + ( this.bytesBuffered - consumed ) + "..." );
      System.arraycopy( this.recvBuffer, consumed, this.recvBuffer, 0, ( this.bytesBuffered - consumed ) );
      Logger.trace( "ProxySock.processRecvData(): buffer compacted." );
    }
    this.bytesBuffered = this.bytesBuffered - consumed;

    // probably won't happen, but jic!
    if ( this.bytesBuffered < 0 ) {
      Logger.warning( "ProxySock.processRecvData(): totBytesRead is negative! totBytesRead=" + this.bytesBuffered );
      this.bytesBuffered = 0;
    }

    // null terminate just to not confuse ourselves l8r
    this.recvBuffer[ this.bytesBuffered ] = 0;
	
    return true;
  }

  /**
   * Parses as many complete headers and body fragments as the buffer holds. Returns how many
   * leading bytes were consumed, or -1 once the connection has been dropped. An unfinished header
   * is not consumed, so it is scanned again from its start after the next read adds bytes.
   */
  private int onSockData( byte[] data, int tot ) throws Exception {
    // pass buf till we hit eof
    int i = 0;
    while ( i != tot ) {
      // if we don't have header yet, look for it
      if ( !this.haveHeader ) {
        // look for end of headers
        int j = i + 3;
        // The 4-byte window ends at j, so the blank line "\r\n\r\n" is found when bytes j-3..j
        // match. For a header filling bytes 0..49, j is 49, processHeader gets offset 0 and length
        // 50, and i moves to 50.
        while ( j < tot ) {
          if ( data[ j - 3 ] == '\r' &&
              data[ j - 2 ] == '\n' &&
              data[ j - 1 ] == '\r' &&
              data[ j ] == '\n' ) {
            // try to process header
            try {
              this.setRecvState( "ProcessingHeader" );
              // An exception from processHeader is only logged. The header still counts as read,
              // and the body length is whatever was set before the throw.
              if ( !this.processHeader( data, i, j - i + 1 ) ) {
                // processHeader disconnected
                // tell caller to cancel me
                return -1;
              }
            } catch ( Exception e ) {
              Logger.error( "ProxySock.onSockData(): failed to process header! ex=" + e );
            }
			
            // skip to after headers
            i = j + 1;
			
            // indicate
            this.haveHeader = true;
            this.bodyUsed = 0;
            break;
          }
          j++;      
        }
	
        // if we didn't find end, then...
        if ( !this.haveHeader )
          return i;
      }

      // if there is no body, then this message is done
      if ( this.bodyLength == 0 ) {
        // A header without a body finishes the message here, with no onBodyComplete call. The loop
        // then moves on to the next message in the buffer.
        this.haveHeader = false;
        continue;
      }

      // if no current request, then we need to bail
      if ( this.currentRequest == null ) {
        Logger.warning( "ProxySock.onSockData(): current request's probably cancelled... continue..." );
        // skip the body bytes that are here; the next message follows them
        int skip = Math.min( this.bodyLength - this.bodyUsed, tot - i );
        this.bodyUsed += skip;
        i += skip;
        if ( this.bodyUsed == this.bodyLength ) {
          this.haveHeader = false;
          this.bodyUsed = 0;
        }
        continue;
      }
	
      // read body frag & pass to current request
      int cnt = this.bodyLength > tot - i ? tot - i : this.bodyLength;
	    
      // limit what we have left to what we got so we don't exceed len
      if ( cnt + this.bodyUsed > this.bodyLength )
        cnt = this.bodyLength - this.bodyUsed;
      int dealt;
      this.setRecvState( "ProcessingBody" );
      // cnt is the body bytes both present and still owed. With a 1000-byte body, 700 already used
      // and 500 bytes buffered, it becomes 300. The request may take fewer; untaken bytes stay
      // buffered and are offered again after the next read. A -1 from the request drops the
      // connection.
      if ( ( dealt = this.currentRequest.onBodyData( data, i, cnt ) ) > 0 ) {
        // let application process data up to bodyLength only
        // by not telling app to use what we didn't tell it we have...
        if ( dealt > this.bodyLength )
          dealt = this.bodyLength;
		  
        // we used/handled/dealt some bytes...
        this.bodyUsed += dealt;
        i += dealt;
      } // end if
      else
        if ( dealt == -1 ) {
          Logger.error( "ProxySock.onSockData(): application failed to process msg, connection dropped!" );
          this.disconnectWithReason( "Application failed to process msg, connection dropped!" );
          return -1;
        }
		    
      // have we gotten all the data?
      if ( this.bodyUsed == this.bodyLength ) {
        // i'll be at correct offset already
        // notify completion
        this.setRecvState( "BodyComplete" );
        this.currentRequest.onBodyComplete();      
        // reset
        this.haveHeader = false;
        this.bodyUsed = 0;
        // test current request for expiration
        if ( this.currentRequest != null && this.currentRequest.isExpired() ) {
          this.removeRequest( this.currentRequest );
          this.currentRequest = null;
        }
      } // end if
      else
        return i; // in middle of body
    } // end while

    // we're done
    return i;
  }

  /**
   * Returns false only after it has disconnected. The first line gives the status: "HTTP/1.1 200
   * OK" yields code 200 and text "OK", and a bare "404" yields 404 with empty text. A non-numeric
   * code throws to the caller.
   */
  private boolean processHeader( byte[] data, int offset, int len ) throws Exception {
    // reset body length
    this.bodyLength = 0;
	
    // convert to utf8 & check for regster & heartbeat
    String line = new String( data, offset, len, "UTF-8" );
    // if its register then skip it
    if ( line.startsWith( "REGISTER" ) || line.startsWith( "HEARTBEAT" ) ) {
      // bodyLength stays 0, so these messages are treated as bodiless and the next header is
      // parsed straight after.
      return true; // process next
    }

    // if we got a bye, then breakdown & return false to caller
    if ( line.startsWith( "BYE" ) ) {
      Logger.warning( "ProxySock.processHeader(): received BYE from proxy, dropping connection! bye=" + line );
      this.disconnectWithReason( "Connection has been dropped by server!" );
      // return false to indicate disconnect 
      return false;
    }

    // split headers
    String[] headers = MiscUtils.split( line, LINE_BREAK );
    if ( headers == null || headers.length < 1 ) {
      Logger.warning( "ProxySock.processHeader(): invalid message header received from server, dropping connection!" );
      // disconnect
      this.disconnectWithReason( "Invalid message header received from server, connection dropped!" );
      // return false to indicate disconnect 
      return false;
    }

    // get status
    String str = headers[ 0 ];
    String httpPrefix = "HTTP/1.1 ";
    if ( str.startsWith( httpPrefix, 0 ) )
      str = str.substring( httpPrefix.length() );
    int startpos = str.indexOf( " " );
    int statusCode = 0;
    String statusText = "";
    if ( startpos > 0 ) {
      statusCode = Integer.parseInt( str.substring( 0, startpos ) );
      statusText = str.substring( startpos + 1 );
    } // end if
    else
      statusCode = Integer.parseInt( str );

    // parse headers
    int seq = -1;
    String[] values = null;
    int resplen = 0;
    // Header names compare case-insensitively. The Seq header selects currentRequest, so a
    // ProtocolVersion header reaches the request only when it follows Seq. A header with no value
    // gives null, which Integer.parseInt rejects with NumberFormatException.
    for ( int i = 1; i < headers.length; i++ ) {
      if ( headers[ i ].length() == 0 )
        continue; // blank line
      // split name
      values = MiscUtils.split( headers[ i ], ":", true );
      String name = values[ 0 ].trim();
      String value = null;
      if ( values.length > 1 )
        value = values[ 1 ].trim();
		
      // process well known headers sent to client
      if ( name.toLowerCase().equals( "seq" ) ) {
        // recall sent request for this response
        try {
          // get seq number
          seq = Integer.parseInt( value );
          // try to get matching request
          this.currentRequest = this.findRequest( seq );
          if ( this.currentRequest == null ) {
            Logger.warning( "ProxySock.processHeader(): failed to find matching request for seq=" + seq );
          }
          else {
            // debug
            Logger.debug( "ProxySock.processHeader(): found matching request for seq=" + seq + ", statusCode=" + statusCode + ", statusMsg=" + statusText );
            // save response props
            this.currentRequest.statusCode = statusCode;
            this.currentRequest.statusText = statusText;
          }
        } catch ( NumberFormatException nfe )  {
          // oops
          seq = -1; // will cause us to skip onResponse
          Logger.error( "ProxySock.processHeader(): invalid seq number, seq=" + value + ", ex=" + nfe );
        }
      } // end if
      else
        if ( name.toLowerCase().equals( "content-length" ) ) {
          try {
            // get header
            this.bodyLength = Integer.parseInt( value );
          } catch ( NumberFormatException nfe ) {
            // oops
            Logger.error( "ProxySock.processHeader(): invalid content-length, contentLen=" + value + ", ex=" + nfe );
          }
        } // end if
        else
          if ( name.toLowerCase().equals( "protocolversion" ) ) {
            // remember protocol version on the matching request
            if ( this.currentRequest != null )
              this.currentRequest.protocolVersion = value;
          }
    } // end for

    // if no match, no point continuing
    if ( seq == -1 )
      return true; // process next

    // if we didn't find current request, no point continuing
    if ( ( this.currentRequest = this.findRequest( seq ) ) == null )
      return true; // process next

    // notify request about helpful info
    this.currentRequest.bodyLength = this.bodyLength; // store body length for use by callback
    // bodyLength carries the body length to the request for progress reporting; send() resets it to
    // 0.
    this.currentRequest.onResponse( statusCode, statusText, headers );

    // process next message
    return true;
  }

  /**
  * Send a request to proxy.
  *
  * @param req The request to send
  */
  public final boolean send( ServiceRequest req ) {
    // build it
    this.setSendState( "Encoding" );
    String msg = req.buildRequest();
    if ( msg == null ) {
      Logger.warning( "ProxySock.send(): failed to encode msg!" );
      return false;
    }
	
    // clear out remainder in case request is re-used
    req.bodyLength = 0;
	
    // log it
    Logger.debug( "ProxySock:send: " + req.getRequestName() + " request; " + msg  );
	
    // listed before it is sent, so a fast reply finds it
    this.setSendState( "ReqListAdd" );
    // A request already in the table under the same id is kept rather than added again, so
    // resending one leaves a single entry.
    ServiceRequest r = this.findRequest( req.id );
    if ( r == null ) // if not there, add
      this.addRequest( req );

    // send it
    if ( !this.sendRaw( msg ) ) {
      Logger.error( "ProxySock.send(): failed to send msg!" );
      return false;
    }
    this.setSendState( "Sent" );
    return true;
  }

  /**
  * Sends a string to proxy as-is using current socket.
  */
  public final boolean sendRaw( String msg ) {
    // Returns only whether the message was queued, not whether it was written.
    return this.writer.enqueue( msg ); // queue it
  }

  /**
  * Adds a request/response object to our list so it can be matched
  * with inbound responses
  *
  * @param req The request to store
  */
  private void addRequest( ServiceRequest req ) {
    // we must sync because another thread might be cleaning up this list
    synchronized ( this.requests ) {
      // Keyed by id; a second request with the same id replaces the first.
      this.requests.put( new Integer( req.id ), req );
    }
    // log
    Logger.trace( "ProxySock:reqListAdd: added seq=" + req.id );
  }

  /**
  * Finds a previously added request object using its seq number.
  */
  private ServiceRequest findRequest( int seq ) {
    // we must sync because another thread might be cleaning up this list
    ServiceRequest r = null;
    synchronized ( this.requests ) {
      r = (ServiceRequest) this.requests.get( new Integer( seq ) );
    }
    // return whatever
    return r;
  }

  /**
  * Removes a previously stored request from our list. 
  */
  private void removeRequest( ServiceRequest req ) {
    // we must sync because another thread might be cleaning up this list
    synchronized ( this.requests ) {
      // do the deed
      if ( null != this.requests.remove( new Integer( req.id ) ) )
        // log
        Logger.debug( "ProxySock:reqListRemove: request " + req.id + " has been removed from the ProxySock.requests hashtable!" );
      else
        // log
        Logger.warning( "ProxySock:reqListRemove: fail to remove request " + req.id + " from the ProxySock.requests hashtable!" );
    }
  }

  /**
  * Cleanup pending request objects.  If they have expired, then
  * delete them from tables.
  */
  private void cleanupRequests() {
    // lock list
    Logger.trace( "ProxySock:reqListCleanup: requests housekeeping..." );
    // removeRequest takes the same lock again, which Java monitors allow from the holding thread.
    synchronized ( this.requests ) {
      Enumeration en = this.requests.elements();
      ServiceRequest r = null;
      while ( en.hasMoreElements() ) {
        r = (ServiceRequest) en.nextElement();
        if ( r.isExpired() )
          // remove it
          this.removeRequest( r );
      }
    }
  }

  /**
  * Deletes all stored requests.
  */
  private void clearRequests()
  {
    // lock list
    synchronized ( this.requests )
    {
      this.requests.clear();
    }
  }

  /**
  * Cancels the pending request by putting it into a completed state.
  */
  public final void cancelRequest( int reqseq ) {
    ServiceRequest req = this.findRequest( reqseq );
    if ( req != null )
      // put it into a completed state
      req.markCompleted();
  }

  private void showState() {
    // debug - try to show state info we've got
    long now = System.currentTimeMillis();
    Logger.verbose( "ProxySock.showState(): recvState=" + this.recvState + ", recvStateTime=" + ( now - this.recvStateTime ) +
        ", sendState=" + this.sendState + ", sendStateTime=" + ( now - this.sendStateTime ) +
        ", curRecvTimeout=" + this.recvTimeoutMs );
    Logger.verbose( "ProxySock.showState2(): haveHdr=" + this.haveHeader +
        ", totRead=" + this.bytesBuffered +
        ", bodyLen=" + this.bodyLength +
        ", bodyUsed=" + this.bodyUsed );
  }

  /**
  * Called periodically so we can perform clean up if required and time out
  * the connection if needed.
  */
  public final void onWakeup( long now ) {
    // show debug state info
    if ( ( now - this.recvStateTime > 30 * 1000 || 
        now - this.sendStateTime > 30 * 1000 ) &&
        now - this.lastStateLogTime > 60 * 1000 ) {
      // State is logged when either side has not changed for over 30 seconds, at most once a
      // minute.
      this.showState();
      this.lastStateLogTime = now;
    }
	
    // optionally timeout socket...
    if ( this.connecting &&
        this.lastReadTime != 0 &&
        this.connectTimeoutMs != 0 &&
        now - this.lastReadTime > this.connectTimeoutMs ) {
      // A zero connectTimeoutMs disables this check, and it applies only while doConnect is still
      // opening the socket.
      Logger.warning( "ProxySock.onWakeup(): connect timed out, interrupting! curTimeoutMS=" + this.connectTimeoutMs +
          ", connectTimeMS=" + ( now - this.lastReadTime ) );
      this.disconnectWithReason( "Failed to connect to server due to timeout!" );
    }
    if ( this.socket != null &&
        this.lastReadTime != 0 &&
        this.recvTimeoutMs != 0 &&
        now - this.lastReadTime > this.recvTimeoutMs ) {
      // The receive timeout, 0 to disable, counts from the last successful read. With 20000 ms it
      // fires 20 to 25 seconds after the last data, given the 5-second tick.
      Logger.warning( "ProxySock.onWakeup(): timeout on socket, disconnecting! curTimeoutMS=" + this.recvTimeoutMs +
          ", inactiveTimeMS=" + ( now - this.lastReadTime ) );
      this.disconnectWithReason( "Connection to server lost due to timeout!" );
    }

    // clean up pending request objects
    this.cleanupRequests();
  }

  /**
  * Allows client to set recv timeout 
  */
  public final void setRecvTimeout( int ms ) {
    this.recvTimeoutMs = ms;
  }

  /**
  * Allows client to set connect timeout 
  */
  public final void setConnectTimeout( int ms ) {
    this.connectTimeoutMs = ms;
  }

  /**
  * Allows client to pause(true) or unpause(false) all requests handled by this socket
  */
  public final void setRequestsPaused( boolean paused ) {
    synchronized ( this.requests ) {
      Enumeration en = this.requests.elements();
      ServiceRequest r = null;
      while ( en.hasMoreElements() ) {
        r = (ServiceRequest) en.nextElement();
        if ( r instanceof PlayRequest ) {
          ( (PlayRequest) r ).onBufferEvent( paused );
        }
      }
    }
  }

  /**
  * Gets count of bytes we've used to generate body events so far.
  * WARNING: value resets after each body complete event!
  */
  public final int getBodyUsed()
  {
    // Bytes of the current body handed to the request so far; QueryPlaylistsRequest divides it by
    // the body length for progress.
    return this.bodyUsed;
  }

}
