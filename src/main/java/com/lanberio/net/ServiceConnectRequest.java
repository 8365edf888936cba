/*
 * Builds the login POST with upgrade headers and handles its response. Header lines update the
 * redirector's URLs or the contentLength and retryAfter fields. The response is reported to the
 * client at one of two points. If contentLength is 0 or less, it is reported as soon as the
 * headers end. Otherwise the body is buffered chunk by chunk and parsed in onBodyComplete. A token
 * starting with "basic" there sends a ReRegisterRequest instead of reporting.
 */
package com.lanberio.net;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ServiceConnectRequest extends ServiceRequest {
   private ServiceConnectData redirector = null;
   private String userId = null;

   // temporary vars for passing information around
   public int retryAfter = 0;
   public int contentLength = 0;

   ByteArrayOutputStream bodyBuffer = null;

   //--------------------------------------------------------------------------
   // public interface
   //--------------------------------------------------------------------------

   public ServiceConnectRequest(ProxySocket connection, ServiceConnectData redirector, String userId) {
      super(connection);
      this.redirector = redirector;
      this.userId = userId;
   }


   public final String getRequestName() {
      return "SERVICECONNECT";
   }

   public final String buildRequest() {
      String deviceId = userId;

      String proxyHost = connection.settings.config.getProxyHost();
      String proxy = proxyHost + ":" + connection.settings.config.getProxyPort();

      // In client mode only DeviceId gets the suffix, e.g. userId "abc" sends UserId=abc and
      // DeviceId=abc-Client.
      if (connection.settings.config.clientMode) {
         deviceId = deviceId + "-Client";
      }

      // Each body line is Name=value ended by CRLF; Primary is "t" or "f" depending on whether the
      // redirector's primary URL is current.
      String body =
         "UserId=" + userId + "\r\n" +
         "DeviceId=" + deviceId + "\r\n" +
         "SoftwareId=m3JavaClient\r\n" +
         "SoftwareVersion=" + AccountSettings.appVersion + "\r\n" +
         "ProtocolVersion=" + "2.1.3" + "\r\n" +
         "Primary=" + (redirector.isPrimaryUrlCurrent() ? "t" : "f") + "\r\n"
         ;

      // Seq carries the id assigned in ServiceRequest, and Content-Length is the length of the
      // body string built above.
      String request =
         "POST " + "/cgi-bin/login.cgi" + " HTTP/1.1\r\n" +
         "Host: " + proxy + "\r\n" +
         "Seq: " + id + "\r\n" +
         "Upgrade: Examplesoft/1.0\r\n" +
         "Connection: Upgrade\r\n" +
         "Content-Type: text/html\r\n" +
         "Content-Length: " + body.length() + "\r\n" +
         "\r\n" +
         body;

      return request;
   }

   public final boolean onHeaderLine(String aname, String avalue) {
      Logger.trace("ServiceConnectRequest.OnHeaderLine(): name=" + aname + ", value=" + avalue);

      // Names are lowercased before comparing, so "Location" and "LOCATION" both match; unlisted
      // headers are ignored.
      if (aname.toLowerCase().equals("location")) {
         // use new redirect url
         redirector.setNewPrimaryURL(avalue);
      } else if (aname.toLowerCase().equals("altlocation")) {
         // use new alternate urls
         redirector.setAlternateURLs(avalue);         
      } else if (aname.toLowerCase().equals("softwareupgrade-location")) {
         // the upgrade location is ignored
      } else if (aname.toLowerCase().equals("content-length")) {
         // remember body length
         try {
            // A non-numeric value leaves contentLength unchanged, so with no earlier value it
            // stays 0 and onHeadersComplete reports the response at once.
            contentLength = Integer.parseInt(avalue);
         } catch (NumberFormatException e) {
            Logger.error("ServiceConnectRequest:onHeaderLine: invalid content-length");
         }
      } else if (aname.toLowerCase().equals("retry-after")) {
         try {
            // retryAfter stays 0 when the header is absent or unparsable.
            retryAfter = Integer.parseInt(avalue);
         } catch(Exception e) {
            Logger.warning("ServiceConnectRequest.onHeaderLine(): failed to parse retry after, value=" + avalue + ", ex=" + e);
         }
      }

      return true;
   }

   /**
    * With a positive contentLength nothing is reported here; onBodyComplete does it after the body
    * arrives.
    */
   public final boolean onHeadersComplete() {
      // if no body, run it now, otherwise wait for OnBodyComplete
      // to run this
      if (contentLength <= 0) {
         // tell client to process it
         connection.client.onPostResponse(this);
      }
      return true;
   }

   /**
    * Returning length tells the caller every byte of the chunk was taken.
    */
   public final int onBodyData(byte[] data, int offset, int length) {
      if(bodyBuffer == null) 
           bodyBuffer = new ByteArrayOutputStream();
       bodyBuffer.write(data, offset, length);
       return length;
   }

   public final boolean onBodyComplete() {
      // If no body data arrived, nothing is parsed and no response is reported from here.
      if (bodyBuffer == null) { return true; }
      byte[] bodyData = bodyBuffer.toByteArray();
              try{
                  bodyBuffer.close();
               }catch(IOException ignored){ 
               }
      String body = new String(bodyData);
      String[] lines = MiscUtils.split(body, "\r\n");
      for (int i=0; i<lines.length; i++) {
        // Lines that give fewer than two parts are skipped.
        String[] attr = MiscUtils.split(lines[i], ": ", true);
        if (attr.length >= 2) {
           if (attr[0].toLowerCase().equals("authenticationsupport")) {
              redirector.setToken(attr[1]);
              Logger.debug("ServiceConnectRequest:onBodyComplete: AuthenticationSupport: " + attr[1]);
           } else if (attr[0].toLowerCase().equals("proxyversion")) {
              Logger.debug("ServiceConnectRequest:onBodyComplete: ProxyVersion: " + attr[1]);
           }
        }
     }

     // A token starting with "basic" in any case re-registers on the same connection, and the
     // client is not told of this response.
     if (redirector.getToken().toLowerCase().startsWith("basic")) {
        ReRegisterRequest re = new ReRegisterRequest(connection, userId, "nononce", "norealm", 2);
        connection.send(re);
     } else {
        // tell client to process it
        connection.client.onPostResponse(this);
     }

     // Dropping the buffer makes a later body start from empty.
     bodyBuffer = null;
     return true;
   }
}
