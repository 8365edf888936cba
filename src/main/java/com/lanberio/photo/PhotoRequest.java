/*
 * Fetches one photo sized for the screen as a GETPHOTO text request. It parses the reply headers
 * (length, photo id, title, and ';'-separated lists of next and previous ids) and gathers the body
 * into a buffer of exactly Content-Length bytes. When the body completes, a copy goes into the
 * MruCache under a key built from category, photo and screen size. If the request is not part of a
 * lookahead chain, the image is passed to the listener through receiveImage. The same object then
 * retargets itself to the neighbouring photo and is sent again if that photo is not cached.
 * release and markCompleted detach the listener, and the methods that touch listener, body and
 * ready are synchronized.
 */
package com.lanberio.photo;

import com.lanberio.PowerSaveScreen;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.Releasable;
import com.lanberio.net.ProxySocket;
import com.lanberio.net.ServiceRequest;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;
import com.lanberio.util.MruCache;

public final class PhotoRequest extends ServiceRequest implements Releasable {
    public int photoId;
    public int categoryId;

    private AccountSettings account = null;
    private int bytesWritten = 0;
    private int contentLength;
    private byte[] body;
    private int screenWidth;
    private int screenHeight;

    /* Returned from the server via the headers */
    private String title = null;
    private int headerPhotoId = -1;

    /** array of integer ids */
    int[] contextNext = null;

    /** array of integer ids */
    int[] contextPrev = null;

    /**
     * True when no further send is needed; ensureReady sends only while it is false.
     */
    private boolean ready;
    /**
     * Zero for a request the user asked for. The sign gives the prefetch direction, and a non-zero
     * value stops onBodyComplete from publishing.
     */
    public int lookahead;
    private int index;
    private ImageReceiver listener;
    MruCache cache;

    public PhotoRequest(AccountSettings account, ProxySocket connection, 
    		int photoId, int categoryId, int screenWidth, int screenHeight, 
    		ImageReceiver listener, MruCache cache) 
    {
        super(connection);
        this.listener = listener;
        this.cache = cache;
        bytesWritten = 0;
        this.photoId = photoId;
        this.categoryId = categoryId;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        started = true;
    }
   
    // Drop the listener and the received data.
    public synchronized void release() {
    	this.listener = null;
    	
    	this.body = null;
    	this.contextNext = null;
    	this.contextPrev = null;
    }

    public String getRequestName() {
    	return "GETPHOTO";
    }

    public String getCacheKey() {
        // For example, category 4, photo 17 on a 240 by 320 screen gives "PHR4:17:240:320".
        // Because photoId is part of the key, retargeting in setLookahead changes it.
        String k = "PHR" + categoryId + ":" + photoId + ":" + screenWidth +
            ":" + screenHeight;
        Logger.debug("PhotoRequest:getPHRcacheKey: " + k);
        return k;
    }

    public String buildRequest() {
    	String headers = null;
        // Each header line ends in CRLF, and an empty line closes the request; Seq carries the
        // inherited id field.
        return "GETPHOTO\r\n"
            + "Seq: " + id + "\r\n"
            + "CategoryID: " + categoryId + "\r\n"
            + "PhotoID: " + photoId + "\r\n"
            + "ContextAmount: " + 9 + "\r\n" 
            + "ScreenWidth: " + screenWidth + "\r\n"
            + "ScreenHeight: " + screenHeight + "\r\n"
            + "BestFit: t\r\n"
            + "CancelQueue: t\r\n"
            + "\r\n";
    }

    public boolean onHeaderLine(String name, String value) {
        // Header names are matched case-insensitively; names not listed here are ignored.
        if (name.toLowerCase().equals("content-length")) {
            try {
                contentLength = Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
            	//Set this to -1 to mark the length as invalid
                contentLength = -1;
            }
        }
        else if (name.toLowerCase().equals("photoid")) {
            try {
                headerPhotoId = Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
            	//Set this to -1 to mark the length as invalid
                contentLength = -1;
                Logger.error("PhotoRequest:onHeaderLine: invalid PhotoID");
            }
        }
        else if (name.toLowerCase().equals("phototitle")) {
            this.title = value;
        }
        else if (name.toLowerCase().equals("contextnext")) {
            // Id lists are ';'-separated, and a non-numeric element throws NumberFormatException
            // out of this method.
            String[] ids = MiscUtils.split(value, ";");
            contextNext = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                contextNext[i] = Integer.parseInt(ids[i]);
            }
        }
        else if (name.toLowerCase().equals("contextprev")) {
            String[] ids = MiscUtils.split(value, ";");
            contextPrev = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                contextPrev[i] = Integer.parseInt(ids[i]);
            }
        }
        return true;
    }

    public boolean onHeadersComplete() {
        bytesWritten = 0;
        // A Content-Length that failed to parse (-1) aborts the reply; otherwise a buffer of
        // exactly that size is allocated, so a length of zero gives an empty body.
        if (contentLength < 0) {
            Logger.error("PhotoRequest:onHeadersComplete: invalid Content-Length");
            return false;
        }
        body = new byte[contentLength];
        return true;
    }
    
    public int onBodyData(byte[] data, int off, int length) {
        byte[] target = this.body;
        // Bytes beyond the buffer, or every byte once release has cleared body, are discarded but
        // still reported as consumed. For example, with 900 of 1000 bytes written, a chunk of 250
        // copies 100 and returns 250.
        int room = (target == null) ? 0 : target.length - bytesWritten;
        int n = Math.min(length, room);
        if (n > 0) {
            System.arraycopy (data, off, target, bytesWritten, n);
            bytesWritten += n;
        }
        PowerSaveScreen.onUserActivity();
        return length;
    }

    public synchronized boolean onBodyComplete() {
        Logger.debug("PhotoRequest:onBodyComplete: id=" + photoId + "; cat=" +
                categoryId + "; lahdir=" + lookahead);

        updateTimestamp();
        
        // Add a copy of this request to the cache, unless release() has dropped its body.
        if (cache != null && body != null) {
        	// The cache gets its own copy with separate arrays, so a later release of this object
        	// leaves the cached data intact.
        	PhotoRequest pr = copy();
            boolean c = cache.put(pr.getCacheKey(), pr);
            Logger.debug("PhotoRequest:onBodyComplete: " + (c ? "success" : "fail") + " adding to photo cache " + pr);
        }
        if (listener != null) {
            // If we are an intermediate in a lookahead chain (i.e., we have a
            // lookahead), then we don't notify our listener, i.e., we are not
            // done.
            int dir = lookahead;
            if (listener instanceof PhotoViewer) {
                // A PhotoViewer listener's direction overrides the stored lookahead as the
                // direction for the next prefetch.
                dir = ((PhotoViewer)listener).direction;
            }
            // Intermediate links of a lookahead chain only fill the cache. Only the request the
            // user asked for is published, and only it starts a prefetch.
            if (lookahead == 0) {
                publish(this);

                setLookahead(dir, contextPrev, contextNext);
                ensureReady(); 
            }
        }
        return true;
    }

    public synchronized void setLookahead(int lahdir, int[] contextPrev, int[] contextNext) {
        Logger.debug("PhotoRequest:lookahead: " + (lahdir >= 0 ? "forward " : "backward ") + lahdir);
        boolean lookAheadSuccess = true;
        
        lookahead = lahdir;
        ready = true;
        // A negative direction targets the first previous id; zero or positive targets the first
        // next id. Without a list, photoId is kept and ready stays true.
        if (lahdir < 0) {
            if (contextPrev != null && contextPrev.length > 0) {
                photoId = contextPrev[0];
                if (!inPhotoCache()) {
                	lookAheadSuccess = false;
                    Logger.trace("PhotoRequest:lookahead: about to lookahead <--" + photoId);
                }
             }
        } 
        else {
            if (contextNext != null && contextNext.length > 0) {
                photoId = contextNext[0];
                if (!inPhotoCache()) {
                    lookAheadSuccess = false;
                    Logger.trace("PhotoRequest:lookahead: about to lookahead -->" + photoId);
                    // A forward prefetch is marked 1 so that its reply is cached but not
                    // published. A backward one keeps its negative value.
                    lookahead = 1;
                } 
            }
        }
        // A target not yet cached leaves ready false, so ensureReady sends the retargeted request.
        // For example, direction 0 with next ids [42,43] sets photoId 42, lookahead 1 and ready
        // false.
        if(!lookAheadSuccess){
        	ready = false;
        	this.contextNext = null;
        	this.contextPrev = null;
        }
    }

    public synchronized void publish(PhotoRequest colPhotoRequest) {
        if (listener != null) {
            Logger.debug("PhotoRequest:publish: catId=" + colPhotoRequest.categoryId + "; id=" + colPhotoRequest.photoId + "; rcvIdx=" + colPhotoRequest.index);
            // The given request's fields are delivered to this request's listener; with no
            // listener nothing happens.
            listener.receiveImage(colPhotoRequest.index, colPhotoRequest.body, colPhotoRequest.headerPhotoId, colPhotoRequest.title,
                    colPhotoRequest.contextNext,  colPhotoRequest.contextPrev);
        }
    }

    public synchronized void markCompleted() {
        // Setting ready and dropping the listener makes ensureReady never send again and makes
        // publish do nothing.
        ready = true;
        // a detached request's late reply is not shown
        listener = null;
    }

    public synchronized boolean ensureReady() {
        if (listener != null && !ready) {
            // Sends only for an attached listener that is not yet ready; ready then takes the
            // result of send.
            ready = connection.send(this);
        }
        return ready;
    }

    private boolean inPhotoCache() {
        if (cache != null) { 
            // Looks up the key for the current photoId, so it reflects any retargeting done just
            // before.
            PhotoRequest c = (PhotoRequest)cache.get(getCacheKey());
            if (c != null) {
                Logger.debug("PhotoRequest:inPHCache: above key found in the photo cache " + c);
                return true;
            }
        }
        return false;
    }

    private PhotoRequest copy() {
    	PhotoRequest newPhotoReq;
        newPhotoReq = new PhotoRequest(this.account, this.connection,
        						this.photoId, this.categoryId, 
        						this.screenWidth, this.screenHeight,
        						this.listener, this.cache);
        
        newPhotoReq.bytesWritten = bytesWritten;
        newPhotoReq.ready = ready;
        newPhotoReq.contentLength = contentLength;
        // The body is copied for contentLength bytes, and the copy shares the listener and cache
        // references of this request.
        newPhotoReq.body = new byte[contentLength];
        System.arraycopy(body, 0, newPhotoReq.body, 0, contentLength);
        newPhotoReq.index = index;
        newPhotoReq.title = title;
        newPhotoReq.headerPhotoId = headerPhotoId;
        newPhotoReq.contextNext = copyArray(contextNext);
        newPhotoReq.contextPrev = copyArray(contextPrev);
        return newPhotoReq;
    }

    private static int[] copyArray(int[] array) {
        // Returns null for null input, otherwise a new array with the same values.
        int[] copy = null;
        if (array != null) {
            copy = new int[array.length];
            System.arraycopy(array, 0, copy, 0, array.length);
        }
        return copy;
    }
}
