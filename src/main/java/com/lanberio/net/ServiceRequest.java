/*
 * Base class for requests sent over a ProxySocket. Each instance gets the next sequential id from
 * a counter shared by all subclasses. onResponse stores the status and passes each header line to
 * the subclass's onHeaderLine. It then calls onHeadersComplete. Body hooks default to consuming
 * everything. isExpired combines the completed flag with a timeout measured from the last
 * timestamp.
 */
package com.lanberio.net;

import com.lanberio.util.MiscUtils;

public abstract class ServiceRequest {
   protected ProxySocket connection = null;

   /**
    * Shared across all subclasses: the first request gets id 1, the next 2, and so on.
    */
   private static int nextId = 1;
   protected long timestamp;
   protected boolean started;

   public String protocolVersion = null;
   public int id = 0;
   public boolean completed = false;
   public int statusCode = 0;
   public String statusText = null;
   public int bodyLength = 0;

   /**
    * 60000 ms, i.e. one minute.
    */
   protected static long timeoutMillis = 60000;            // timeout off requests once they start, if no response after this then we kill 'em

   //--------------------------------------------------------------------------
   // PUBLIC INTERFACE
   //--------------------------------------------------------------------------

   public ServiceRequest(ProxySocket connection) {
      this.connection = connection;
      id = nextId++;
      started = false;
      updateTimestamp();
   }

   protected final void updateTimestamp() {
      timestamp = System.currentTimeMillis();
   }

   public abstract String buildRequest();

   public abstract boolean onHeaderLine(String name, String value);

   public abstract boolean onHeadersComplete();

   public int onBodyData(byte[] data, int offset, int len) {
      return len;
   }

   public boolean onBodyComplete() {
      return true;
   }

   public void markCompleted() {
      completed = true;
   }

   public void onConnectionChange(boolean active) {
   }

   public abstract String getRequestName();

   //--------------------------------------------------------------------------
   // RESPONSE HANDLING
   //--------------------------------------------------------------------------

   public final void onResponse(int statusCode, String statusText, String[] headerLines) {
      this.statusCode = statusCode;
      this.statusText = statusText;

      // Index 0 is skipped, so the first entry is never treated as a header.
      for (int i = 1; i < headerLines.length; i++) {
         String line = headerLines[i];

         if (line.length() == 0) {
            continue; // skip lines that are empty
         }

         // E.g. "Retry-After: 30" yields name "Retry-After" and value "30" after trimming.
         String[] namevalue = MiscUtils.split(line, ":", true);

         String name = namevalue[0].trim();
         String value = namevalue[1].trim();

         onHeaderLine(name, value);
      }

      onHeadersComplete();

      // Refreshing the timestamp restarts the timeout window from when the response arrived.
      updateTimestamp();
   }

   //--------------------------------------------------------------------------
   // TIMEOUT HANDLING
   //--------------------------------------------------------------------------

   // this function is used to tell if this request is "expired"
   public final boolean isExpired() {
      // The comparison is strict: with timestamp 0, now 60000 is not expired but 60001 is;
      // unstarted requests expire only by completion.
      return completed ||
             (started && ((System.currentTimeMillis() - timestamp) > timeoutMillis));
   }
}
