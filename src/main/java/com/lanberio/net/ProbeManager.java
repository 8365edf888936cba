package com.lanberio.net;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.ui.MenuCanvas;
import com.lanberio.util.Logger;
import com.lanberio.util.TimerManager;
import com.lanberio.util.TimerTask2;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Drives login for one account. It either races several port and transport probes and keeps the
 * first usable one, or connects straight to a known port. It then tracks the connect,
 * authentication and retry states and pushes every state change to registered listeners.
 */
public final class ProbeManager implements ProxySocketListener, TimerTask2 {
   private static final int PROBE_INIT = 0;
   private static final int PROBE_DISCOVERING = 1;
   private static final int PROBE_ERROR = 2;
   private static final int PROBE_RETRY_WAIT = 3;
   private static final int LOGIN_CONNECTING = 4;
   private static final int LOGIN_AUTHENTICATING = 5;
   private static final int LOGIN_OK = 6;
   private static final int LOGIN_ERROR = 7;
   private static final int LOGIN_RETRY_WAIT = 8;
   private static final int LOGGED_OUT = 9;

   /**
    * Two failed probe rounds end in PROBE_ERROR. Five failed logins end in LOGIN_ERROR and clear
    * the remembered port.
    */
   private static final int MAX_PROBE_ERRORS = 2;
   private static final int MAX_LOGIN_ERRORS = 5;

   private AccountSettings session = null;
   private int state = PROBE_INIT;
   private long stateTime = 0;

   private int retryDelay = 0;
   public int errorCount = 0;

   private Vector probes = new Vector();
   public NetManager activeManager = null;

   private Vector listeners = new Vector();

   // the last status received from the server, for displaying
   // appropriate error messages, etc.
   public int lastStatusCode = 0;
   public String lastErrorMessage = "Failed to connect, please try again!";
   public boolean warningShown = false;

   public ProbeManager(AccountSettings session) {
      this.session = session;
      this.retryDelay = session.config.retryDelay;
   }

   //--------------------------------------------------------------------------
   // TimerTask2 implementation
   //--------------------------------------------------------------------------

   public final String getTimerKey() {
       return "ProbeManager";
   }

   //--------------------------------------------------------------------------
   // probe management functions
   //--------------------------------------------------------------------------

   public final synchronized boolean login() {
      resetProbes();
      lastStatusCode = 0;
      lastErrorMessage = "Failed to connect, please try again!";
      warningShown = false;

      // do we need to initiate probes?
      if (session.config.useAutoProbe && session.config.autoProbedPort == 0) {
         if (!initiateProbes()) {
            Logger.error("ProbeManager:login: failed to initiate probes!");
            return false;
         }
      } else {
         // use specified port or previous known port
         int port = session.config.getProxyPort();
         boolean useHttp = session.config.useHttp;
         // The remembered port and transport override the configured default only while discovery
         // is enabled.
         if (session.config.useAutoProbe && session.config.autoProbedPort != 0) {
            port = session.config.autoProbedPort;
            useHttp = session.config.autoProbedUseHttp;
         }

         // initiate connect/authentication/register process
         NetManager netManager = new NetManager(session, port, useHttp);
         netManager.addListener(this);
         setActiveManager(netManager);
         if (!startLogin()) {
            Logger.error("ProbeManager:login: failed to do login!");
            return false;
         }
      }
      return true;
   }

   /**
    * The state is set before start(), so the wakeup timer is registered and onNetPost already sees
    * LOGIN_CONNECTING for this manager.
    */
   private boolean startLogin() {
      setState(LOGIN_CONNECTING);
      if (!activeManager.start()) {
         Logger.error("ProbeManager:doLogin: failed to start net manager!");
         return false;
      }
      return true;
   }

   /**
    * LOGGED_OUT unregisters the timer before the managers are stopped.
    */
   public final synchronized void logout() {
      // stop all net managers, unregister for updates
      setState(LOGGED_OUT);
      resetProbes();
   }

   private synchronized void resetProbes() {
      disconnectProbes(null);
      if (activeManager != null) { activeManager.stop(); }
      activeManager = null;
   }

   private  void markReconnect() {
      // forget the last working port so that the next login probes again
      session.config.autoProbedPort = 0;
      session.config.autoProbedUseHttp = true;
      session.config.save();
   }

   /**
    * Clearing the remembered port makes login() take the probe path again when discovery is on.
    */
   private synchronized void restartProbes() {
      markReconnect();
      login();
   }

   private static String stateName(int state) {
      switch (state) {
      case PROBE_INIT:
         return "PROBE_INIT";
      case PROBE_DISCOVERING:
         return "PROBE_DISCOVERING";
      case PROBE_ERROR:
         return "PROBE_ERROR";
      case PROBE_RETRY_WAIT:
         return "PROBE_RETRY_WAIT";
      case LOGIN_CONNECTING:
         return "LOGIN_CONNECTING";
      case LOGIN_AUTHENTICATING:
         return "LOGIN_AUTHENTICATING";
      case LOGIN_OK:
         return "LOGIN_OK";
      case LOGIN_ERROR:
         return "LOGIN_ERROR";
      case LOGIN_RETRY_WAIT:
         return "LOGIN_RETRY_WAIT";
      case LOGGED_OUT:
         return "LOGGED_OUT";
      default:
         return "UNKNOWN";
      }
   }

   /**
    * Setting the current state again does nothing: no timer change, no retry delay change and no
    * listener call. Error states and LOGIN_OK reset the retry delay to initialRetryDelay. Each
    * entry to a retry wait doubles the current delay, capped at maxRetryDelay; for example, 4000
    * with a cap of 10000 gives 8000, then 10000.
    */
   private void setState(int state) {
      if (this.state == state) { return; }
      Logger.verbose("ProbeManager:setState: " + stateName(this.state) + " ==> " + stateName(state));

      switch (state) {
      case PROBE_DISCOVERING:
         // register for wakeup now
         TimerManager.register(this, 100);
         break;

      case PROBE_ERROR:
         // initialize retry delay to initial value
         this.retryDelay = session.config.retryDelay;
         this.errorCount = 0;
         break;

      case PROBE_RETRY_WAIT:
      case LOGIN_RETRY_WAIT:
         // double retry delay, capped at the maximum
         this.retryDelay *= 2;
         if (this.retryDelay > session.config.retryTimeout) {
            this.retryDelay = session.config.retryTimeout;
         }
         break;

      case LOGIN_CONNECTING:
         // set timeout so we wake up shortly
         TimerManager.register(this, 100);
         break;

      case LOGIN_OK:
         // make sure to initialize retry delay
         this.retryDelay = session.config.retryDelay;
         this.errorCount = 0;
          TimerManager.register(this, 5000);
         break;

      case LOGIN_ERROR:
         // initialize retry delay to initial value
         this.retryDelay = session.config.retryDelay;
         this.errorCount = 0;
         break;

      case LOGGED_OUT:
         // unregister wakeup callback
         TimerManager.unregister(this);
         break;
      }

      // the login after a drop is in, or has given up: the reconnect popup goes
      if (warningShown && (state == LOGIN_OK || state == LOGIN_ERROR)) {
         warningShown = false;
         Displayable current = Navigator.display.getCurrent();
         if (current instanceof MenuCanvas)
            ((MenuCanvas)current).setReconnecting(false);
      }

      this.state = state;
      // fire() measures probe timeouts and retry waits from this moment.
      this.stateTime = System.currentTimeMillis();

      // notify all listeners
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()) {
         AccountSettings listener = (AccountSettings)e.nextElement();
         listener.onStateChanged(state);
      }
   }

   //--------------------------------------------------------------------------
   // TimerTask2 implementation for timeout processing
   //--------------------------------------------------------------------------

   public final void fire(long now) {
      ProbeInfo bestProbe = null;
      boolean allFailed = true;
      long delta = 0;

      // walk the probe list under its lock; nothing is taken from it here
      synchronized (probes) {
         Enumeration e = probes.elements();
         while (e.hasMoreElements()) {
            e.nextElement();
         }
      }

      synchronized (this) {
         switch (state) {
         case PROBE_DISCOVERING:
            // find best probe if any
            synchronized (probes) {
               Enumeration e = probes.elements();
               while (e.hasMoreElements()) {
                  ProbeInfo probe = (ProbeInfo)e.nextElement();
                  // The first connected probe in list order wins, so the order in initiateProbes
                  // sets the preference.
                  if (bestProbe == null && probe.state == ProbeInfo.STATE_CONNECTED) {
                     bestProbe = probe;
                  }

                  // Failed probes are put in STATE_FAILED. allFailed stays true only when
                  // every listed probe is in that state, and also when the list is empty.
                  if (probe.state != ProbeInfo.STATE_FAILED) {
                     allFailed = false;
                  }
               }
            }

            if (allFailed == true) {
               Logger.verbose("ProbeManager:onWakeup: all probes failed!");
               onProbeError();
            } else if (bestProbe != null) {
               delta = now - stateTime;
               if (delta >= session.config.probeInterval) {
                  // we have waited at least the minimum duration and have
                  // a connected probe, so use it as soon as possible
                  Logger.verbose("ProbeManager:onWakeup: using BEST probe after waiting MINIMUM time, bestProbeDesc=" + bestProbe.describe());
                  onProbeSuccess(bestProbe);
               }
            } else {
               delta = now - stateTime;
               if (delta >= session.config.networkTimeout) {
                  Logger.verbose("ProbeManager:onWakeup: TIMEOUT waiting for probes!");
                  onProbeError();
               }
            }
            break;

         case PROBE_RETRY_WAIT:
            // when we are waiting for the probe retry delay to wake up,
            // try redoing the probes
            delta = now - stateTime;
            if (delta >= this.retryDelay) {
               Logger.verbose("ProbeManager:onWakeup: retrying probes, errorCount=" + errorCount + "...");
               restartProbes();
            }
            break;

         case LOGIN_RETRY_WAIT:
            // when we are waiting for the retry delay to wake up, just
            // redo the login again
            delta = now - stateTime;
            if (delta >= this.retryDelay) {
               Logger.verbose("ProbeManager:onWakeup: retrying login, errorCount=" + errorCount + "...");
               // Restarts the same activeManager that was stopped when the login error was
               // handled.
               startLogin();
            }
            break;

         case PROBE_INIT:
         case LOGIN_CONNECTING:
         case LOGIN_AUTHENTICATING:
         case LOGIN_OK:
            break;

         case LOGIN_ERROR:
         case PROBE_ERROR:
            // there is nothing to do here, if the user fixes the error,
            // we will receive the appropriate notification and resume
            // operation
            break;

         case LOGGED_OUT:
            // a wakeup after logout is ignored, but reported
            Logger.warning("ProbeManager:onWakeup: wakeup while in logged out state!");
            break;

         default:
            // this should never happen!
            Logger.warning("ProbeManager:onWakeup: unknown state! state=" + state);
            break;
         }
      }
   }

   //--------------------------------------------------------------------------
   // ProxySocketListener implementation
   //--------------------------------------------------------------------------

   public final void onNetDisconnected(NetManager manager, String statusText) {
      // see if we have received an upgrade message
      if (statusText.startsWith("Upgrade")) {
         // stop the wakeup timer
         TimerManager.unregister(this);

         resetProbes();
         return;
      }

      // only disconnects while discovering are of interest
      if (state != PROBE_DISCOVERING) {
         Logger.warning("ProbeManager:onNetDisconnected: ignoring disconnect event, no longer discovering, state=" + state);
         return;
      }

      synchronized (this) {
         // find probe
         ProbeInfo probe = findProbe(manager);
         if (probe == null) {
            Logger.error("ProbeManager:onNetDisconnected: failed to find probe info!");
            return;
         }

         // mark probe as failed and disconnect it
         Logger.verbose("ProbeManager:onNetDisconnected: probe FAILED, probeDesc=" + probe.describe());
         // Marked as failed so that fire() can count it toward allFailed.
         probe.setState(ProbeInfo.STATE_FAILED);
         manager.stop();
      }
   }

   public final void onPlaylistQueryProgress(NetManager manager, int percent) {
   }

   public final void onPlayEvent(PlayRequest event) {
   }


   /**
    * Returns true only for the active manager's reply during LOGIN_CONNECTING. Every other path
    * returns false.
    */
   public final boolean onNetPost(NetManager manager, ServiceConnectRequest message) {
      if(state == LOGIN_CONNECTING && activeManager == manager)
          return true;
      // only messages while discovering are of interest
      if (state != PROBE_DISCOVERING) {
         Logger.warning("ProbeManager:onNetPost: ignoring post event, no longer discovering, state=" + state);
         return false;
      }

      synchronized (this) {
         // find probe
         ProbeInfo probe = findProbe(manager);
         if (probe == null) {
            Logger.error("ProbeManager:onNetPost: failed to find probe info!");
            return false;
         }

         // if we got a response, then we have a connected probe
         if (message.statusCode == 101 || message.statusCode == 301) {
            Logger.verbose("ProbeManager:onNetPost: probe OK, probeDesc=" + probe.describe());
            probe.setState(ProbeInfo.STATE_CONNECTED);
            if (canUseProbe(probe)) {
               // success! we can use this probe
               Logger.verbose("ProbeManager:onNetPost: using BEST probe so far, probeDesc=" + probe.describe());
               onProbeSuccess(probe);
            }
         } else {
            Logger.verbose("ProbeManager:onNetPost: probe FAILED, probeDesc=" + probe.describe());
            probe.setState(ProbeInfo.STATE_FAILED);
            manager.stop();
         }
      }
      return false;
   }

   public final void onPhotoQueryProgress(NetManager manager, int percent) {
   }

   /**
    * Only the active manager's events count here, so probe managers are ignored. newState 1, 3 and
    * 4 map to connecting, authenticating and logged in; 5 and 6 mean the manager went down.
    */
   public final void onNetStateChange(NetManager manager, int oldState, int newState) {
      Logger.debug("ProbeManager:onNetStateChange: state change from oldState=" + oldState + " to newState=" + newState);

      // ignore events from a manager that is no longer active
      if (activeManager != manager) {
         Logger.warning("ProbeManager:onNetStateChange: ignoring event for non-active net manager, newState=" + newState);
         return;
      }

      synchronized (this) {
      // map the net manager state onto the login state
      switch (newState) {
         case 1:
            setState(LOGIN_CONNECTING);
            break;

         case 3:
            setState(LOGIN_AUTHENTICATING);
            break;
            
         case 4:
            setState(LOGIN_OK);
            break;

         case 5:
         case 6:
            // the net manager went down; what to do depends on how far
            // the login had come
            if (state == LOGIN_CONNECTING) {
               manager.stop();
               Logger.warning("ProbeManager:onNetStateChange: connect failed.");
               onLoginError();
            } else if (state == LOGIN_AUTHENTICATING) {
               manager.stop();
               Logger.warning("ProbeManager:onNetStateChange: authentication failed.");
               onLoginError();
            } else if (state == LOGIN_OK) {
             // connection lost after login, show the popup and log in again
             warningShown = true;
             Displayable display = Navigator.display.getCurrent();
             if(display instanceof MenuCanvas)
               ((MenuCanvas)display).setReconnecting(true);
             if (!startLogin()) {
               Logger.error("ProbeManager:onNetStateChange: failed to start net manager!");
               return;
             }   
          }
          break;
        }
      }
   }

   
   public final boolean isLoggedIn() {
      if(state == LOGIN_OK)
         return true;
    else
     return false;   
   }
   
   //--------------------------------------------------------------------------
   // probe functions
   //--------------------------------------------------------------------------

   private boolean initiateProbes()
   {
      // The list is cleared before entering PROBE_DISCOVERING, so the timer registered there never
      // sees old probes.
      synchronized (probes) {
         probes.removeAllElements();
      }
      // transition to probe discover state to initiate timeout timer
      setState(PROBE_DISCOVERING);

      // Duplicate port and transport pairs are skipped. If the configured default equals one of
      // the fixed pairs, that pair is probed once.
      initiateProbe(session.config.getProxyPort(), session.config.useHttp);
      initiateProbe(30080, true);
      initiateProbe(443, true);
      initiateProbe(80, true);
      initiateProbe(30050, false);

      return true;
   }

   /**
    * A probe is identified by its port and useHttp pair, and an existing match counts as success.
    * It is listed before start() so that callbacks raised by start() can find it through
    * findProbe.
    */
   private boolean initiateProbe(int port, boolean useHttp)
   {
      // first, check to see if we already have the probe
      synchronized (probes) {
         Enumeration e = probes.elements();
         while (e.hasMoreElements()) {
            ProbeInfo probe = (ProbeInfo)e.nextElement();
            if (probe.port == port && probe.useHttp == useHttp) {
               return true;
            }
         }
      }

      // we do not have the probe, create and start it
      ProbeInfo probe = new ProbeInfo(port, useHttp);
      probe.netManager = new NetManager(session, port, useHttp);
      probe.netManager.addListener(this);
      probe.setState(ProbeInfo.STATE_CONNECTING);
      synchronized (probes) {
         probes.addElement(probe);
      }

      if (!probe.netManager.start()) {
         Logger.error("ProbeManager:initiateProbe: failed to start netmanager, probeDesc=" + probe.describe());
         return false;
      }
      return true;
   }

   private ProbeInfo findProbe(NetManager manager)
   {
      synchronized (probes) {
         Enumeration e = probes.elements();
         while (e.hasMoreElements()) {
            ProbeInfo probe = (ProbeInfo)e.nextElement();
            if (probe.netManager == manager) {
               return probe;
            }
         }
      }
      return null;
   }

   /**
    * Walks only the entries ahead of probeToCheck.
    */
   private boolean canUseProbe(ProbeInfo probeToCheck)
   {
      // a probe can be used once no probe ahead of it in the list
      // is still connecting or connected
      synchronized (probes) {
         Enumeration e = probes.elements();
         while (e.hasMoreElements()) {
            ProbeInfo probe = (ProbeInfo)e.nextElement();
            if (probe == probeToCheck) { break; }
            if (probe.state == ProbeInfo.STATE_CONNECTING || probe.state == ProbeInfo.STATE_CONNECTED)
               return false;
         }
      }
      return true;
   }

   /**
    * Entering LOGIN_AUTHENTICATING first makes later probe events fall through the not-discovering
    * guard. The kept probe leaves the list but its manager keeps running and listening. Saving its
    * port lets the next login skip discovery.
    */
   private void onProbeSuccess(ProbeInfo probe)
   {
      // transition to authenticating state immediately
      setState(LOGIN_AUTHENTICATING);

      // dispose all other probes
      disconnectProbes(probe);

      // save port in account settings
      session.config.autoProbedPort = probe.port;
      session.config.autoProbedUseHttp = probe.useHttp;
      session.config.save();

      // start registration process
      setActiveManager(probe.netManager);
      if (!probe.netManager.sendRegister()) {
         Logger.warning("ProbeManager:onProbeSuccess: failed to send registration, disconnecting!");
         probe.netManager.stop();
         return;
      }
      Logger.verbose("ProbeManager:onProbeSuccess: registration sent, probeDesc=" + probe.describe());
   }

   /**
    * The error text starts from the default. The active manager's status replaces it, and any
    * listed probe with a nonzero status replaces it again, so the last such probe wins.
    */
   private void onProbeError()
   {
      lastStatusCode = 0;
      lastErrorMessage = "Failed to connect, please try again!";
      if (activeManager != null && activeManager.statusCode != 0) {
         lastStatusCode = activeManager.statusCode;
         lastErrorMessage = activeManager.statusMessage;
      }
      synchronized (probes) {
         Enumeration e = probes.elements();
         while (e.hasMoreElements()) {
            ProbeInfo probe = (ProbeInfo)e.nextElement();
            if (probe.netManager.statusCode != 0) {
               lastStatusCode = probe.netManager.statusCode;
               lastErrorMessage = probe.netManager.statusMessage;
            }
         }
      }

      // increment error count
      errorCount++;
      if (errorCount >= MAX_PROBE_ERRORS) {
         Logger.warning("ProbeManager:onProbeError: reached max retries, stopping!");
         resetProbes();
         setState(PROBE_ERROR);
      } else {
         setState(PROBE_RETRY_WAIT);
      }

      // make sure all probes are disconnected
      disconnectProbes(null);
   }

   /**
    * A 400 status is taken as bad credentials: there is no retry and errorCount is not raised. Any
    * other status retries after the backoff. The fifth failure also clears the remembered port so
    * that the next login probes again.
    */
   private void onLoginError() {
      lastStatusCode = 0;
      lastErrorMessage = "Failed to connect, please try again!";
      if (activeManager != null && activeManager.statusCode != 0) {
         lastStatusCode = activeManager.statusCode;
         lastErrorMessage = activeManager.statusMessage;
      }
      Logger.verbose("ProbeManager:onLoginError: login error, lastStatusCode=" + lastStatusCode);
      if (lastStatusCode == 400) {
         // if 400 occurred, there is no reason to try again since
         // we probably have a invalid credentials
         Logger.warning("ProbeManager:onLoginError: invalid username/pin!");
         resetProbes();
         setState(LOGIN_ERROR);
         return;
      }

      // increment error count
      errorCount++;
      if (errorCount >= MAX_LOGIN_ERRORS) {
         markReconnect();
         Logger.warning("ProbeManager:onLoginError: reached max retries, stopping!");
         resetProbes();
         setState(LOGIN_ERROR);
      } else {
         setState(LOGIN_RETRY_WAIT);
      }
   }

   //--------------------------------------------------------------------------
   // helper functions
   //--------------------------------------------------------------------------

   private void disconnectProbes(ProbeInfo probeToKeep)
   {
      synchronized (probes) {
         Enumeration e = probes.elements();
         while (e.hasMoreElements()) {
            ProbeInfo probe = (ProbeInfo)e.nextElement();
            if (probeToKeep != null && probeToKeep == probe) { continue; }
            probe.netManager.removeListener(this);
            probe.netManager.stop();
         }
         probes.removeAllElements();
      }
   }

   /**
    * Listeners are told even when the manager is unchanged. Callers hold this object's lock.
    */
   private void setActiveManager(NetManager manager)
   {
      activeManager = manager;

      // notify listeners
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()) {
         AccountSettings listener = (AccountSettings)e.nextElement();
         listener.onActiveManagerChanged();
      }
   }

   //--------------------------------------------------------------------------
   // NetManager interface
   //--------------------------------------------------------------------------

   public final synchronized void addListener(AccountSettings listener)
   {
      listeners.addElement(listener);
   }

    

  public final void onPlaylistQuery(NetManager client, QueryPlaylistsRequest request, boolean success) {
     
  }
        
  public final void onPhotoQuery(NetManager client, QueryPhotosRequest request, boolean success) {
  
  }
    
  public final void onInviteResponse(NetManager client, InviteRequest request) {

  }

  public final void onSongQueryProgress(NetManager client, QuerySongsRequest request, int percent) {
  
 }
  
  public final void onSongQuery(NetManager client, QuerySongsRequest request, boolean success) {
  }


}
