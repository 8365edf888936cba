package com.lanberio.net;

import com.lanberio.PowerSaveScreen;
import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

import java.util.Random;

/**
 * The InviteRequest class represents the INVITE message as specified in the protocol.
 */
public final class InviteRequest extends ServiceRequest
{
    /* Given info */
    private String target = null;
    private String password = null;
    private int authType = 0;
    
    /* Parsed info */
    private String nonce = null;
    
    /* Public info */
    public String location = null;
    public String dbTimestamp = "***INVALID TIMESTAMP***";
    
    /* Random source for client nonces */
    private static final Random nonceSource = new Random();
    
    /* Computed info */
    private String clientNonce    = null;
    private String authResponse   = null;
    
    /* Set once a request with the digest response has been built */
    public boolean authSent       = false;
    
    /**
     * Constructor.  This function initializes internal variables in the request with the
     * credential information.
     * 
     * @param socket   socket used to send request.
     * @param login    login name (username@domain).
     * @param password account password.
     */
    public InviteRequest(ProxySocket socket, String login, String password)
    {
        super(socket);
        target   = login;
        this.password = password;
    }
    
    /**
     * This function retrieves the request name for an InviteRequest.
     * 
     * @return "INVITE"
     */
    public String getRequestName()
    {
        return "INVITE";
    }
    
    /**
     * This function retrieves the body of the invitation request.
     * 
     * @return String object containing body of invite request.
     */
    public String buildRequest()
    {
        String body = "<CapabilityInfo>\r\n"
                    + " <AppVersion>" + AccountSettings.appVersion
                    + "</AppVersion>\r\n"
                    + " <DevicePlatform>Java</DevicePlatform>\r\n"
                    + " <DeviceManufacturer>Nokia</DeviceManufacturer>\r\n"
                    + " <AudioDecoders>\r\n"
                    + "  <AudioDecoder name=\"MP3\">\r\n"
                    + "   <OutputMode>Mono</OutputMode>\r\n"
                    + "   <MaxBitsPerSecond>128000</MaxBitsPerSecond>\r\n"
                    + "  </AudioDecoder>\r\n"
                    + " </AudioDecoders>\r\n"
                    + "</CapabilityInfo>\r\n";
        
        String auth     = "AuthenticationType: Digest\r\n";
        String response = "";
        String nonce    = "";
        if (authResponse != null)
        {
            authSent  = true;
            response += "Response: " + authResponse + "\r\n";
            nonce    += "Nonce: "    + clientNonce  + "\r\n";
        }
        auth += response + nonce;
        
        String sessionBitRate = "";
        if (connection.settings.config.lastStreamingBitrate > 0) {
            sessionBitRate = "SessionBitRate: "+connection.settings.config.lastStreamingBitrate/1000+"\r\n";
        }
        
        String request = "INVITE " + target                             + "\r\n"
                       + "Seq: " + id                                   + "\r\n"
                       + auth
                       + "Content-Length: " + body.length()             + "\r\n"
                       + "Content-Type: "   + "capabilities"            + "\r\n"
                	   + "MusicLimit: " + AccountSettings.musicLimit+"\r\n"
                	   + "MusicLimitV2: " + AccountSettings.musicLimitV2+"\r\n"
                	   + sessionBitRate+"\r\n"
                       + body;
        
        PowerSaveScreen.onUserActivity();
        return request;
    }
    
    /**
     * This function is called when a header line has been parsed by the socket
     * 
     * @param name - header name (without colon).
     * @param value - header value (right of colon).
     */
    public boolean onHeaderLine(String name, String value)
    {
        Logger.trace("InviteRequest.OnHeaderLine(): name=" + name + ", value=" + value);
        if (name.toLowerCase().equals("authenticationtype")) // authentication type
        {
            if (value.toLowerCase().equals("digest")) // digest auth response
            {
                authType = 1;
            }
            else
            {
                Logger.warning("InviteRequest.onHeaderLine(): unknown authentication type=" + value);
            }
        }
        else if (name.toLowerCase().equals("nonce")) // auth nonce
        {
            nonce = value;
        }
        else if (      name.toLowerCase().equals("softwareupgrade-location")
        		    || name.toLowerCase().equals("location"          )) // new download location
        {
            location = value;
        }
        else if (name.toLowerCase().equals("dbtimestamp")) // dbtimestamp header
        {
            dbTimestamp = value;
        }
        else if (name.toLowerCase().equals("pdtimestamp")) // pdtimestamp header
        {
            // not used
        }
        return true;
    }
    
    /**
     * This function is called when a particular request's headers have been parsed in their entirety.
     * @return true.
     */
    public boolean onHeadersComplete()
    {
        try
        {
            if (authType == 1) // we have optional auth response
            {
                calculateAuthResponse();
            }
        }
        catch (Throwable ex)
        {
            Logger.error("InviteRequest.onHeaderComplete(): failed to calculate auth response! ex=" + ex);
        }
        connection.client.onInviteResponse(this);
        PowerSaveScreen.onUserActivity();
        return true;
    }
    
    /**
     * This function is called to calculate the digest authentication response given the
     * server nonce and the account password.
     */
    private void calculateAuthResponse()
    {
        Logger.trace("InviteRequest.calculateAuthResponse(): begin.");
        
        // divide login into user name and domain
        String[] credentials = MiscUtils.split(target, "@");
        String   user        = credentials[0];
        String   domain      = "";
        if (credentials.length > 1)
        {
            domain = credentials[1];
        }
        
        /* First calculate h1 - hash(username:domain:password) */
        String h1 = MiscUtils.digestHex(user + ":" + domain + ":" + password);
        
        /* Then calculate h2 - hash("Digest: ") */
        String h2 = MiscUtils.digestHex("Digest: ");
        
        /* client nonce is the hash of a fresh random value */
        clientNonce = MiscUtils.digestHex(nonceSource.nextLong() + ":" + System.currentTimeMillis()
                                          + ":" + nonceSource.nextLong() + ":" + nonce);
        
        Logger.debug("InviteRequest.calculateAuthResponse(): HASH2=" + h2);
        Logger.debug("InviteRequest.calculateAuthResponse(): OURNONCE=" + clientNonce);
        
        /* h3 = h1:serverNonce:count:clientNonce::qop:h2 */
        String qop = "auth";
        String count = "00000001";
        String h3 = h1 + ":" + nonce + ":" + count + ":" + clientNonce + ":" + ":" + qop + ":" + h2;
        
        /* resp = hash(H3) */
        authResponse = MiscUtils.digestHex(h3);
    }
}
