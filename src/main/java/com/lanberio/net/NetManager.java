/*
 * Drives one login connection to the locker service as a state machine. start runs connectProxy on
 * a new thread, which opens a ProxySocket and sets state 1. The socket then calls
 * onProxyConnected, which sends a POST over HTTP or, without HTTP, hands listeners a simulated
 * 101. A consumed 101 leads to an INVITE, or to a REGISTER when the tracker holds a token. The
 * INVITE or login response moves the state to 4 on 200. Every failure goes through
 * disconnectWithError, which sets state 5, closes the socket and tells listeners. setState also
 * applies exponential backoff to the retry delay.
 */
package com.lanberio.net;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.util.HttpUrl;
import com.lanberio.util.Logger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class NetManager - responsible for managing the connection state to the locker
 * service network. Implements a state machine for tracking the connection
 * stages from initial connection to readiness.
 */
public final class NetManager implements Runnable {
    private AccountSettings     account         = null;
    private int                 port            = 0;
    private boolean             useHttp         = false;
    /**
     * Replaced by a new socket on every connectProxy; the request classes read it when they are
     * built.
     */
    public  ProxySocket         proxySocket     = null;

    /**
     * Codes are those of stateName: 0 INIT to 7 STOPPED. This class itself only moves between 1
     * and 5.
     */
    private int                 state           = 0;
    /**
     * Overwritten by each POST, INVITE and login response; updateErrorMessage may replace the
     * server's text with a user message.
     */
    public  int                 statusCode      = 0;
    public  String              statusMessage   = null;
    /**
     * Holds ProxySocketListener objects, notified in the order they were added.
     */
    private Vector              listeners       = new Vector();

    /**
     * Keeps the session state sent with each POST; a token in it makes a 101 lead to REGISTER
     * instead of INVITE.
     */
    private ServiceConnectData  proxyTracker    = null;
    /**
     * Starts at the configured delay, doubles on each entry into state 5 or 6 up to retryTimeout,
     * and resets on state 4.
     */
    private int                 retryDelay      = 0;
    private int                 retryCount      = 0;

    /**
     * account must not be null, because account.config is read here. The tracker is initialised
     * before any connect, so the first POST can use it.
     */
    public NetManager(AccountSettings account, int port, boolean useHttp)
    {
        this.account = account;
        this.port = port;
        this.useHttp = useHttp;

        proxyTracker = new ServiceConnectData(account.config);
        proxyTracker.init();
        retryDelay = account.config.retryDelay;
    }
    
    /**
     * Only 504, 400 and 404 get user text; any other code keeps the server's status text.
     */
    private void updateErrorMessage() {
    	if(statusCode == 504)
    		statusMessage = "Your server is not online!";
    	else if (statusCode == 400)
            statusMessage = "Invalid passcode, please try again!";
    	else if (statusCode == 404)
            statusMessage = "Invalid username/password, please try again!";
    }


    public final void onProxyConnected()
    {
        ServiceConnectRequest msg;
        
        // State 2 is set before the receive timeout and before anything is sent, so listeners see
        // CONNECTED first.
        setState(2);
        // The setting is already in milliseconds.
        proxySocket.setRecvTimeout(account.config.idleTimeout);

        if (useHttp) {
            Logger.verbose("NetManager:onProxyConnected: connected ok, sending post...");
            if (sendPost() == false) {
                Logger.warning("NetManager:onProxyConnected: failed to send SERVICE CONNECT!");
                disconnectWithError("Failed to send!");
            }
        } else {
            Logger.verbose("NetManager:onProxyConnected: connected ok (non-http)...");
            // Without HTTP no POST goes out, so a request with no socket and no tracker carries a
            // fake 101 through the same listener path a real POST response takes.
            msg = new ServiceConnectRequest(null, null, account.config.getUserName());
            msg.statusCode = 101;
            msg.statusText = "Switching Protocols (simulated)";

            Enumeration listenerEnum = listeners.elements();
            boolean consumed = false;
            while (listenerEnum.hasMoreElements()) {
                ProxySocketListener listener = (ProxySocketListener) listenerEnum.nextElement();
                if (listener.onNetPost(this, msg) == true)
                    consumed = true;
            }

            // If no listener accepts the 101, nothing more is sent and the state stays at 2.
            if (consumed == false) {
                return;
            }

            if (sendInvite() == false) {
                Logger.warning("NetManager:onProxyConnected: failed to send INVITE!");
                disconnectWithError("Failed to send!");
            }
        }
    }
    
    private String getPhoneNumber() {
        // With usePrefix the literal prefix is put in front of the user name; INVITE, REGISTER and
        // POST all use this value.
        return (account.config.usePrefix) ? "00000" + account.config.getUserName() : account.config.getUserName();
    }

    private boolean sendPost()
    {
        // The tracker rides along so the response can update the session it describes.
        ServiceConnectRequest post = new ServiceConnectRequest(proxySocket,
                proxyTracker, getPhoneNumber());

        if (proxySocket.send(post) == false) {
            Logger.warning("NetManager:SendPost: failed to send POST!");
            return false;
        }

        return true;
    }

    private boolean sendInvite()
    {
        // State 3 is set before sending, so a failed send still passes through REGISTERING before
        // disconnectWithError moves to 5.
        setState(3);

        InviteRequest invite = new InviteRequest(proxySocket, getPhoneNumber(),
                account.config.getPassword()); 
        
        if (proxySocket.send(invite) == false) {
            Logger.warning("NetManager:SendInvite: failed to send invite!");
            return false;
        }

        Logger.verbose("NetManager:SendInvite: INVITE sent ok.");
        return true;
    }
    
    /**
     * Package-private; like sendInvite it enters state 3, but sends no password because the
     * tracker's token resumes the session.
     */
    final boolean sendRegister()
    {
        setState(3);
        
        RegisterRequest register = new RegisterRequest(proxySocket,getPhoneNumber());
        
        if (proxySocket.send(register) == false) {
            Logger.warning("NetManager:SendRegister: failed to send " + register.getRequestName() );
            return false;
        }

        Logger.verbose("NetManager:SendRegister: REGISTER sent ok.");
        return true;
    }
    
    // our socket has disconnected somehow.
    public final void onProxyDisconnect(String reason)
    {
        Logger.trace("NetManager:onProxyDisconnect: disconnected, reason=" + reason);
        // Only changes state. The socket is not touched and no listener gets onNetDisconnected. Entering
        // state 5 still doubles the retry delay.
        setState(5);
    }
    
    public final void onPostResponse(ServiceConnectRequest post)
    {
        Logger.verbose("NetManager:onPostResponse: statusCode=" + post.statusCode +
                       ", statusMsg=" + post.statusText);
        // Status is copied and mapped before the listeners run, so they can read statusCode and
        // statusMessage for this response.
        statusCode = post.statusCode;
        statusMessage = post.statusText;
        updateErrorMessage();
        
        // let the listeners process the response
        Enumeration listenerEnum = listeners.elements();
        boolean consumed = false;
        while (listenerEnum.hasMoreElements()) {
            ProxySocketListener listener = (ProxySocketListener) listenerEnum.nextElement();
            if (listener.onNetPost(this, post) == true)
                consumed = true;
        }

        // The tracker is told the server connected on every 101, even if no listener consumes it
        // and nothing more is sent.
        if (post.statusCode == 101) {
            proxyTracker.onServerConnected();
            
            if (consumed == false) {
                return;
            }

            // new session, must use invite
            if(proxyTracker.getToken() == null) {
            if (sendInvite() == false) {
                Logger.warning("NetManager:onPostResponse: failed to send INVITE!");
                disconnectWithError("Failed to send!");
                return;
            }
            }else {
                if (sendRegister() == false) {
                    Logger.warning("NetManager:onPostResponse: failed to send REGISTER!");
                    disconnectWithError("Failed to send!");
                    return;
                }
            }
            Logger.verbose("NetManager:onPostResponse: invite sent ok.");

        } else {
            // Every code other than 101 disconnects; listeners get the chosen text through
            // onNetDisconnected. Example: 302 gives "Redirect not supported!", 500 gives "Server
            // error 500!".
            if (post.statusCode >= 300 && post.statusCode <= 399) {
                // 300-399: redirect
                Logger.warning("NetManager:onPostResponse: 301 redirect not supported!");
                disconnectWithError("Redirect not supported!");

            } else if (post.statusCode == 404) {
                // 404: invalid mobile number
                Logger.warning("NetManager:onPostResponse: invalid mobile number!");
                disconnectWithError("Invalid mobile number!");

            } else if (post.statusCode == 503) {
                // 503: service unavailable
                Logger.warning("NetManager:onPostResponse: service unavailable, retryTime="
                        + post.retryAfter);
                disconnectWithError("Service unavailable!");

            } else {
                Logger.warning("NetManager:onPostResponse: error=" + post.statusText);
                disconnectWithError("Server error " + post.statusCode + "!");
            }
        }
    }

    /**
     * Handles the INVITE response. The 401 and 400 branches return before the listeners get
     * onInviteResponse.
     */
    public final void onInviteResponse(InviteRequest invite)
    {
        Logger.verbose("NetManager:onInviteResponse: statusCode=" + invite.statusCode
                + ", statusMsg=" + invite.statusText);
        // As in onPostResponse, the fields are set before any branch so later checks and listeners
        // see them.
        statusCode = invite.statusCode;
        statusMessage = invite.statusText;
        updateErrorMessage();
       
        // A 401 to an INVITE that already carried its digest response fails below.
        if (invite.statusCode == 401 && !invite.authSent) {
            Logger.verbose("NetManager:onInviteResponse: resending INVITE for authentication.");
            // On the first 401 the same InviteRequest object is sent again, now with its digest
            // response, with no state change.
            if (proxySocket.send(invite) == false) {
                Logger.warning("NetManager:onInviteResponse: failed to resend INVITE!");
                disconnectWithError("Failed to send!");
                return;
            }
            return;
        }

        // if user name doesn't exist, we will get a 400
        if (invite.statusCode == 400) {
            // A 400 with any other text disconnects with statusMessage, which updateErrorMessage
            // has already turned into the passcode message, and then shows the logged-in main
            // screen.
            if (invite.statusText.equalsIgnoreCase("not found")) {
                statusMessage = "User name is not found, please try again!";
                Logger.verbose("NetManager:onInviteResponse: wrong user name! msg=" + invite.statusText);
                disconnectWithError("Error - " + invite.statusText);
                
                return;
            }
       
            Logger.verbose("NetManager:onInviteResponse: requesting new INVITE passcode?!? Bad request...");
           
            disconnectWithError(statusMessage);
            Navigator.showMainScreenLoggedIn();
            return;
        }

        // Listeners get onInviteResponse for every response that reaches here, including 200.
        Enumeration listenerEnum = listeners.elements();

        while (listenerEnum.hasMoreElements()) {
            ProxySocketListener listener = (ProxySocketListener) listenerEnum.nextElement();
            listener.onInviteResponse(this, invite);
        }

        // handle the upgrade
        if (invite.statusCode == 606 && invite.location != null) {
            Logger.warning("NetManager:onInviteResponse: upgrade required, upgradeURL=" + invite.location);
            account.offerUpgrade(invite.location);
            disconnectWithError("Upgrade required!");
            return;
        }

        // check success
        if (invite.statusCode != 200) {
            Logger.warning("NetManager:onInviteResponse: non-200 status code! statusCode=" + invite.statusCode);
            disconnectWithError("Error - " + invite.statusText);
            return;
        }

        // Only a 200 reaches here; entering state 4 resets the retry count and delay.
        setState(4);
    }
    
    /**
     * Any earlier socket is torn down before a new one is built, so a rerun starts from a clean
     * socket.
     */
    private boolean connectProxy()
    {
        // A null message disconnects without calling onNetDisconnected. On the first run the state is 0, so
        // this does nothing.
        disconnectWithError((String)null);

        // just in case...
        statusCode = 0;
        // Clears codes from a previous attempt so listeners do not see stale status.
        statusMessage = null;

        proxySocket = new ProxySocket(account, this);
        if (proxySocket == null) {
            Logger.error("NetManager:onInviteResponse: failed to create proxy sock!");
            return false;
        }

        // Already in milliseconds, as the receive timeout is.
        proxySocket.setConnectTimeout(account.config.networkTimeout);

        // Once the state is 1, a failed connect in run goes through disconnectWithError, which no
        // longer returns early, so listeners get "Failed to connect!".
        setState(1);
        // the locker is the host of the well-known proxy URL
        String lockerAddress = HttpUrl.parse(HttpUrl.withPort(account.config.getProxyHost(), account.config.getProxyPort())).host;
        Logger.verbose("NetManager:onInviteResponse: connecting to locker=" + lockerAddress);
        // Connects to the port given to the constructor; the configured proxy port only helps
        // build the URL whose host is taken.
        if (proxySocket.connect(lockerAddress, port) == false) {
            Logger.error("NetManager:onInviteResponse: failed to initiate connect!");
            return false;
        }
        return true;
    }

    public final void stop()
    {
        // A null message moves the state to 5 and closes the socket, but no listener gets
        // onNetDisconnected.
        disconnectWithError((String)null);
    }

    /**
     * The state is set to 5 before the socket is closed. If the state is already 5, setState
     * ignores it, so repeated disconnects do not double the delay again. A null message skips
     * onNetDisconnected.
     */
    private void disconnectWithError(String errorMessage)
    {
        // nothing to tear down before the first connect attempt
        if (state == 0)
            return;

        setState(5);

        if (proxySocket != null) {
            proxySocket.disconnect();
        }

        if (errorMessage != null) {
            Enumeration listenerEnum = listeners.elements();
            while (listenerEnum.hasMoreElements()) {
                ProxySocketListener listener = (ProxySocketListener) listenerEnum.nextElement();
                listener.onNetDisconnected(this, errorMessage);
            }
        }
    }

    /**
     * Runs on the thread made by start; only a failure to begin connecting is reported here, and
     * later events arrive through the socket callbacks.
     */
    public final void run()
    {
        if (!connectProxy())
            disconnectWithError("Failed to connect!");
    }

    /**
     * Both pause calls do nothing before the first connect, when no socket exists.
     */
    public final void pauseReceive()
    {
        if(proxySocket != null)
            proxySocket.setRequestsPaused(true);
    }
    
    public final void resumeReceive()
    {
        if(proxySocket != null)
            proxySocket.setRequestsPaused(false);
    }

    /**
     * Returns true at once; whether the connection worked is reported later through listeners.
     */
    public final boolean start()
    {
        Thread t = new Thread(this);
        t.start();
        return true;
    }

    public final void addListener(ProxySocketListener listener)
    {
        listeners.addElement(listener);
    }

    public final void removeListener(ProxySocketListener listener)
    {
        listeners.removeElement(listener);
    }
    
    /**
     * Used only to label state changes in the log.
     */
    private static String stateName(int state) {
        switch (state) {
            case 0:
                return "INIT";
            case 1:
                return "CONNECTING";
            case 2:
                return "CONNECTED";
            case 3:
                return "REGISTERING";
            case 4:
                return "OK";
            case 5:
                return "DISCONNECTED";
            case 6:
                return "ERROR";
            case 7:
                return "STOPPED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Listeners get old and new state before the backoff update runs. Example: delay 1000 and
     * retryTimeout 8000 give 2000, 4000, 8000 and then 8000 on successive failures.
     */
    private void setState(int newState)
    {
        // avoid state-update-spam
        if (state == newState)
            return;
        
        int oldState = state;
        
        Logger.verbose("NetManager:onInviteResponse: " + stateName(state) + " -> "
                + stateName(newState) + ", desc=" + describe());

        state = newState;
        long now = System.currentTimeMillis();

        Enumeration listenerEnum = listeners.elements();

        while (listenerEnum.hasMoreElements()) {
            ProxySocketListener listener = (ProxySocketListener) listenerEnum.nextElement();
            listener.onNetStateChange(this, oldState, newState);
        }

        // set the next retry delay
        switch (newState) {
            default:
                break;

            case 4:
                retryCount = 0;
                retryDelay = account.config.retryDelay;
                break;

            // Moving between 5 and 6 doubles the delay again, since the early return only skips a
            // repeat of the same state.
            case 5:
            case 6:
                // double delay timer, up to max
                retryDelay *= 2;
                if (retryDelay > account.config.retryTimeout)
                    retryDelay = account.config.retryTimeout;
                retryCount++;
                break;
        }

    }

    /**
     * Also used by ProbeInfo to label probes in its log.
     */
    public final String describe()
    {
        return "{port=" + port + ", useHttp=" + useHttp + "}";
    }
    
    // re-sends the INVITE (error recovery)
    public final void retrySendInvite()
    {
        if (sendInvite() == false) {
            Logger.warning("NetManager:onInviteResponse: failed to send INVITE!");
            disconnectWithError("Failed to send!");
            return;
        }
    }

	/**
	 * Handles the reply to a login-style request: 200 moves to state 4; 401 disconnects, shows the
	 * status and returns to the main screen; any other non-200 disconnects.
	 */
	public final void onLoginResponse(ServiceRequest login) {
		 Logger.verbose("NetManager:onInviteResponse: statusCode=" + login.statusCode
                + ", statusMsg=" + login.statusText);
      statusCode = login.statusCode;
      statusMessage = login.statusText;
      updateErrorMessage();
     
    if (login.statusCode == 401) 
    {
         // 401 Not Authorized
        	Logger.verbose("NetManager:onInviteResponse: failed to authenticate.");
        	disconnectWithError("Error - " + login.statusText);     
			Navigator.updateStatus(login.statusText, false, false, -1);
			Navigator.showMainScreen();
    }
    else if (login.statusCode == 400) {
    		Logger.verbose("NetManager:onInviteResponse: requesting new passcode?!?");
    		// This bypasses disconnectWithError, so the state does not change and listeners get no
    		// onNetDisconnected.
    		proxySocket.disconnect();
    		Navigator.updateStatus(login.statusText, false, false, -1);
    }
    else if (login.statusCode != 200) 
    {
        // check success
    	Logger.warning("NetManager:onInviteResponse: non-200 status code! statusCode=" + login.statusCode);
    	disconnectWithError("Error - " + login.statusText);
    }
    else
    	setState(4);
	}
}
