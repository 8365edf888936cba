/*
 * Base for streamed playback requests. Headers give an end-of-stream flag, an ACK timestamp, the
 * stream offset and the body length. After a 200 header block, body bytes go to the subclass's
 * onData. Each finished body is acknowledged unless the sound engine's buffer is full, in which
 * case the ACK waits for onBufferEvent to report the buffer ready. onBodyComplete returns false to
 * keep the request going until EOF or completion, then calls onComplete and onFinish.
 */
package com.lanberio.net;

import com.lanberio.util.Logger;

/**
 * Abstract base class for streamed play requests over the proxy connection.
 */
public abstract class PlayRequest extends ServiceRequest 
{
    private NetManager          netManager      = null;
    private ProxySocketListener listener        = null;

    /**
     * Last Timestamp header received; echoed in the next ACK.
     */
    private String              ackTimestamp      = "";
    protected boolean           ready           = false;
    protected boolean           eof             = false;
    
    /**
     * Expected offset of the next chunk: the running total of body lengths since the last offset
     * 0.
     */
    protected int               streamPos       = 0;
    public boolean              ackDeferred     = false;

    public PlayRequest(NetManager man, ProxySocketListener l)
    {
        super(man.proxySocket);
        netManager = man;
        listener = l;
    }
    
    public boolean onHeaderLine(String name, String value)
    {
        Logger.debug("PlayRequest.OnHeaderLine(): name=" + name + ", value=" + value);

        // eof -- end of stream indicator
        if (name.toLowerCase().equals("eof")) {
            if (value.toLowerCase().equals("t")) {
                Logger.trace("PlayRequest.OnHeaderLine(): received EOF indicator.");
                eof = true;
            }
        
        // timestamp -- for ACK'ing received data buffers
        } else if (name.toLowerCase().equals("timestamp")) {
            ackTimestamp = value;

        // offset - current position in stream
        } else if (name.toLowerCase().equals("offset")) {
            int offset = 0;
            try {
                offset = Integer.parseInt(value);
            } catch (java.lang.NumberFormatException ex) {
                Logger.warning("PlayRequest.OnHeaderLine(): invalid offset, offset=" + value + ", ex=" + ex);
                return false;
            }

            // Example: a 4096-byte chunk at offset 0 leaves streamPos at 4096. A next offset of
            // 4096 matches; 0 restarts the count; 5000 only logs a warning and parsing goes on.
            if (offset == 0) {
                Logger.trace("PlayRequest.OnHeaderLine(): start of NEW stream detected, offset is 0.");
                streamPos = 0;
            } else if (offset != streamPos) {
                Logger.warning("PlayRequest.OnHeaderLine(): MISSING DATA??? offset=" + offset + ", streampos="
                        + streamPos);
            }
            
        // content-length - size of the body
        } else if (name.toLowerCase().equals("content-length")) {
            bodyLength = Integer.parseInt(value);
            
        // ignore all others for now...
        } 
        
        return true;
    }

    public boolean onHeadersComplete()
    {
        // The listener sees every header block, error statuses included, before the status is
        // checked.
        listener.onPlayEvent(this);
        
        // must be OK
        if (statusCode != 200) {
            Logger.error("PlayRequest.OnHeaderComplete(): failed to play, err=" + statusText);
            return false;
        }
                
        // prepare for body data
        streamPos += bodyLength;
        ready = true;
        
        if (eof) {
            onComplete();
        }
        
        Logger.debug("PlayRequest.OnHeaderComplete(): bCancel=" + completed + ", bEOF=" + eof);
        return true;
    }
    
    public abstract int onData(byte[] data, int offset, int size);
    public abstract void onFinish();
    public abstract void onComplete();
    
    /**
     * Data dropped after completion or before the headers are accepted is still reported as fully
     * consumed by returning size.
     */
    public final int onBodyData(byte[] data, int offset, int size)
    {
        if (size == 0) 
            return 0;

        if (completed)
            return size;
        
        if (!ready)
            return size;
        
        return onData(data, offset, size);
    }
    
    public synchronized boolean onBodyComplete()
    {
        listener.onPlayEvent(this);
        
        // No ACK is sent once the request is completed; the ack is held while the sound buffer is
        // full.
        if (!completed) {
            if (!connection.settings.soundEngine.isBufferFull()) {
                sendAck();
            }else {
                ackDeferred = true;
                Logger.warning("PlayerRequest.onBodyComplete(): deferring ACK while buffer is FULL!");
            }
        }
        
        // While neither completed nor eof holds, this returns false and skips onComplete and
        // onFinish, waiting for the next chunk.
        if (shouldContinue() == true) 
            return false;
        
        Logger.trace((completed == false) ? ("PlayRequest.OnBodyComplete(): completed play.") : ("PlayRequest.OnBodyComplete(): canceled play."));
        if(ready)
        	onComplete();
        
        // onFinish runs only when the stream ended without the request being marked completed.
        if(completed == false)
        	onFinish();

        return true;
    }

    public final boolean shouldContinue()
    {
        if (completed)
            return false;

        // normal file play
        if (eof)
            return false;

        return true;
    }

    // respond with an ACK message
    protected final void sendAck()
    {
        // Example: id 5 and timestamp 123 give ACK, Seq: 5, Timestamp: 123 and an empty line.
        String szMsg = "ACK\r\n" 
            + "Seq: " + id + "\r\n" 
            + "Timestamp: " + ackTimestamp + "\r\n" 
            + "\r\n";

        // Cleared before sending, so a failed send does not cause onBufferEvent to resend this
        // ACK.
        ackDeferred = false;
        if (connection.sendRaw(szMsg) == false) {
            Logger.error("PlayRequest.sendAckMsg(): failed to send ACK msg!");
            return;
        }
        Logger.debug("PlayRequest.sendAckMsg(): ack sent ok, seq=" + id + ", timestamp=" + ackTimestamp);
    }

    /**
     * Tells the server whether the local buffer is full or ready for more data.
     * 
     * @param full true if the buffer is full
     */
    private void sendBufferStatus(boolean full)
    {
        String szMsg = "";
        
        szMsg += full ? ("BUFFER FULL") : ("BUFFER READY");
        szMsg += "\r\n";

        szMsg += "Seq: " + id + "\r\n";
        szMsg += "\r\n";

        Logger.debug("PlayRequest.sendBufferMsg(): sending " + (full?"BUFFER FULL":"BUFFER READY") +" msg for seq=" + id);
        
        connection.sendRaw(szMsg);
    }
    
    public void markCompleted()
    {
    	super.markCompleted();
    }
    
    /**
     * Synchronized with onBodyComplete, so the deferral decision and the deferred ACK cannot
     * interleave.
     */
    public final synchronized void onBufferEvent(boolean full)
    {
        // already complete?
        if (completed)
            return;
        
        if (full) {
            sendBufferStatus(true);
            return;
        }

        // BUFFER READY goes out before any deferred ACK.
        sendBufferStatus(false);

        // continue deferred ACK for filled buffer
        if (ackDeferred) {
            Logger.warning("PlayRequest.onBufferEvent(): buffer is READY, sending deferred ACK now.");
            sendAck();
        }
    }

}
