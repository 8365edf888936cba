/*
 * Holds the application's persistent settings and converts them to and from name/value entries
 * through the RecordConfig base. On load, applySetting runs once per stored pair. It assigns
 * fields directly and matches names case-insensitively, and onLoaded then discards everything
 * resetDefaults covers unless the stored version was 4. On save, onSaving clears unused probe
 * results and writes each persisted field with addEntry, booleans as "1"/"0", so the next load
 * reads them back. Changing the proxy through its setters clears the primary host, port and probe
 * results learned for the old proxy.
 */
package com.lanberio;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;
import com.lanberio.util.RecordConfig;

public final class ConfigInfo
    extends RecordConfig
{
  /**
   * Set only from the "configversion" entry; it stays 0 when that entry is absent, which onLoaded
   * treats like any version other than 4.
   */
  private int configVersion;
  private String userName = "";
  private String password = "";
  private String proxyHost;
  private int proxyPort;
  public boolean useAutoProbe;              // true=use auto probe port
  public int autoProbedPort = 0;            // result of last proxy port probe, 0=not probed
  public boolean autoProbedUseHttp = true;  // result of last proxy port probe
  public int networkTimeout = 10 * 1000;    // time before declaring network fail
  public int idleTimeout = 30 * 1000;       // time before declaring connection dead
  public int probeInterval = 500;
  public int retryTimeout = 30 * 1000;      // time before reporting service failure
  public int volumeLevel;
  public int lastStreamingBitrate;
  public int bufferSize;
  public boolean shuffle;
  public int repeatPlay;
  public boolean logToFile;
  public int logLevel;
  public boolean advanced;
  public int initialBufferCount;            // size of new player initial buffer
  public int maxPlayerCount;                // max size of all new stream player buffers
  public int maxEngineCount;                // max size of all streaming engine buffers
  public int streamPlayers;
  public int maxOfflineBufferCount;         // max size allowed for the offline buffer
  public boolean useHttp;                   // use http connections
  public String primaryHost;                // M3 server host name
  public int primaryPort;                   // M3 server port
  public boolean newProxy;                  // true=new phone proxy capable
  public boolean autoLogon;                 // automatically logon on startup
  public boolean savePassword;
  public boolean targetLocker;
  public int retryCount;
  public int retryDelay;
  public int reserved1;
  public int reserved2;
  public boolean doNotAskForPassword;
  public boolean offlineCacheEnabled = false;
  public boolean usePrefix = false;         // prefix the login name with "00000"
  public boolean clientMode = false;        // log in as the "-Client" device
  /**
   * Default buffer sizes copied by resetDefaults; they are static and not final, so changing one
   * affects every later reset in any instance.
   */
  protected static int defaultInitialBuffer = 250000;
  protected static int defaultPlayerBuffer = 1500000;
  protected static int defaultEngineBuffer = 3000000;
  protected static int defaultOfflineBuffer = 10000000;
  protected static int defaultStreamPlayers = 3;
  public String offlineFilePath = "";

  public boolean powerSave = true;
  public String uploadRoot   = "";
  public String clientId     = "-1";  
  public boolean registered  = false;  
  public String account      = "?";
  public String uid          = "?";
  public String cfgLocker    = "";
  public String cfgUpload    = "";
  public String cfgVideoDB   = "";
  /**
   * Saved and loaded like the main credentials, but their getters return them unchanged, with no
   * trial-account substitution.
   */
  private String tempUserName = "";
  private String tempPassword = "";
  public String rootFolder    = null;
  public String photoFolder   = null;
  public String videoFolder   = null;
  private String passcode     = "";
  

  /**
   * Field initializers run before this body, so resetDefaults then overwrites the values it covers
   * and leaves the other initial values in place.
   */
  public ConfigInfo()
  {
    super("ConfigInfo-v3");
    resetDefaults();
  }

  /**
   * Assigns defaults to network, playback, buffer and login-flag fields only; credentials,
   * temporary credentials, passcode, account identifiers, folders, powerSave and the probe results
   * keep their values. proxyHost and proxyPort are assigned directly rather than through their
   * setters, so autoProbedPort and autoProbedUseHttp survive a reset while primaryHost and
   * primaryPort are cleared here.
   */
  public final void resetDefaults()
  {
    this.autoLogon = true;
    // The default proxy host is a host name followed by two path segments, joined with '/'.
    this.proxyHost = "a1.proxy.example" + '/' + "m3j" + '/' + "M3J";
    this.proxyPort = 80;
    this.useAutoProbe = false;
    this.useHttp = true;
    this.newProxy = true;
    this.volumeLevel = 50;
    this.lastStreamingBitrate = -1;
    this.bufferSize = 50000;
    this.shuffle = false;
    this.repeatPlay = 1;
    this.logToFile = false;
    this.logLevel = 2;
    this.advanced = false;
    this.initialBufferCount = defaultInitialBuffer;
    this.maxPlayerCount = defaultPlayerBuffer;
    this.maxEngineCount = defaultEngineBuffer;
    this.streamPlayers = defaultStreamPlayers;
    this.maxOfflineBufferCount = defaultOfflineBuffer;
    this.primaryHost = null;
    this.primaryPort = 0;
    this.savePassword = true;
    this.targetLocker = false;
    this.retryCount = 30;
    this.retryDelay = 60;
    this.reserved1 = 0;
    this.reserved2 = 0;
    this.offlineCacheEnabled = false;
    this.offlineFilePath = "";
  }

  /**
   * Any change, including to or from null, clears primaryHost, primaryPort and the probe results,
   * since they were learned through the previous proxy; setting the same non-null host keeps them.
   * For example, a current host "a" set again to "a" keeps primaryPort, while setting it to "b"
   * resets primaryPort to 0.
   */
  public final void setProxyHost(String p_proxyHost)
  {
    if(this.proxyHost == null || !this.proxyHost.equals(p_proxyHost))
    {
      primaryHost = null;
      primaryPort = 0;
      autoProbedPort = 0;
      autoProbedUseHttp = true;
    }
    this.proxyHost = p_proxyHost;
  }

  /**
   * Same rule as setProxyHost: only a different port number clears the primary host and probe
   * results.
   */
  public final void setProxyPort(int p_proxyPort)
  {
    if(this.proxyPort != p_proxyPort)
    {
      primaryHost = null;
      primaryPort = 0;
      autoProbedPort = 0;
      autoProbedUseHttp = true;
    }
    this.proxyPort = p_proxyPort;
  }  
  
  public final String getProxyHost()
  {
    return this.proxyHost;
  }

  public final int getProxyPort()
  {
    return this.proxyPort;
  }
  
  /**
   * Matches name case-insensitively against each known key, assigns the value to its field and
   * returns. Flags are parsed as integers where only 1 means true, so "2" gives false. A
   * non-numeric value for a numeric or flag key throws NumberFormatException, which the catch
   * below logs, leaving the field unchanged; a null name fails in toLowerCase and is logged the
   * same way. Unknown names are logged and ignored.
   */
  public final void applySetting(String name, String value)
  {
    try
    {
      if(name.toLowerCase().equals("configversion"))
      {
        this.configVersion = Integer.parseInt(value);
        return;
      }
      if(name.toLowerCase().equals("username"))
      {
        this.userName = value;
        return;
      }

      if(name.toLowerCase().equals("password"))
      {
        this.password = value;
        return;
      }

      // Assigned directly, not through setProxyHost, so loading the proxy after the primary host
      // or probe results does not clear them, and the order of entries in the record does not
      // matter.
      if(name.toLowerCase().equals("proxyhost"))
      {
        this.proxyHost = value;
        return;
      }

      if(name.toLowerCase().equals("proxyport"))
      {
        this.proxyPort = Integer.parseInt(value);
        return;
      }

      if(name.toLowerCase().equals("useautoprobe"))
      {
        this.useAutoProbe = Integer.parseInt(value) == 1;
        return;
      }

      if(name.toLowerCase().equals("autoprobedport"))
      {
        this.autoProbedPort = Integer.parseInt(value);
        return;
      }

      if(name.toLowerCase().equals("autoprobedusehttp"))
      {
        this.autoProbedUseHttp = Integer.parseInt(value) == 1;
        return;
      }

      if(name.toLowerCase().equals("volumelevel"))
      {
        this.volumeLevel = Integer.parseInt(value);
        return;
      }

      if(name.toLowerCase().equals("laststreamingbitrate"))
      {
        this.lastStreamingBitrate = Integer.parseInt(value);
        return;
      }

      if(name.toLowerCase().equals("shuffle"))
      {
        this.shuffle = Integer.parseInt(value) == 1;
        return;
      }

      if(name.toLowerCase().equals("repeatplay"))
      {
        this.repeatPlay = Integer.parseInt(value);
        return;
      }

      if(name.toLowerCase().equals("logtofile"))
      {
        this.logToFile = Integer.parseInt(value) == 1;
        return;
      }

      if(name.toLowerCase().equals("loglevel"))
      {
        this.logLevel = Integer.parseInt(value);
        return;
      }

      if(name.toLowerCase().equals("advanced"))
      {
        this.advanced = Integer.parseInt(value) == 1;
        return;
      }

      if(name.toLowerCase().equals("initialbuffercount"))
      {
        this.initialBufferCount = Integer.parseInt(value);
        return;
      }

      if(name.toLowerCase().equals("maxplayercount"))
      {
        this.maxPlayerCount = Integer.parseInt(value);
        return;
      }

      if(name.toLowerCase().equals("maxofflinebuffercount"))
      {
        this.maxOfflineBufferCount = Integer.parseInt(value);
        return;
      }

      if(name.toLowerCase().equals("maxenginecount"))
      {
        this.maxEngineCount = Integer.parseInt(value);
        return;
      }

      if(name.toLowerCase().equals("streamplayers"))
      {
        this.streamPlayers = Integer.parseInt(value);
        return;
      }

      if(name.toLowerCase().equals("usehttp"))
      {
        this.useHttp = Integer.parseInt(value) == 1;
        return;
      }

      if(name.toLowerCase().equals("primaryhost"))
      {
        this.primaryHost = value;
        return;
      }

      if(name.toLowerCase().equals("primaryport"))
      {
        this.primaryPort = Integer.parseInt(value);
        return;
      }

      if(name.toLowerCase().equals("newproxy"))
      {
        this.newProxy = Integer.parseInt(value) == 1;
        return;
      }

      if(name.toLowerCase().equals("autologon"))
      {
        this.autoLogon = Integer.parseInt(value) == 1;
        return;
      }

      if(name.toLowerCase().equals("savepassword"))
      {
        this.savePassword = Integer.parseInt(value) == 1;
        return;
      }

      if(name.toLowerCase().equals("targetlocker"))
      {
        this.targetLocker = Integer.parseInt(value) == 1;
        return;
      }
      
      if(name.toLowerCase().equals("offlinecacheenabled"))
      {
        this.offlineCacheEnabled = Integer.parseInt(value) == 1;
        return;
      }
      if(name.toLowerCase().equals("donotaskforpassword"))
      {
    	 this.doNotAskForPassword = Integer.parseInt(value) == 1;
    	 return;
      }
      
      if(name.toLowerCase().equals("offlinefilepath"))
      {
    	 this.offlineFilePath = value;
    	 return;
      }

      if ( name.toLowerCase().equals("passcode") ){
          setPasscode(value);
          return ;
      }
      
      if ( name.toLowerCase().equals("powersave") ){
          powerSave = Integer.parseInt(value) == 1;
          return;
      }
      
      if ( name.toLowerCase().equals("uploadroot") ){
          uploadRoot = value;
          return ;
      }

      // Compared with equalsIgnoreCase, so the mixed-case keys from here on match the same way as
      // the lowercased keys above.
      if ( "clientID".equalsIgnoreCase(name)){
          clientId = value;
          return ;
      }

      if ("registered".equalsIgnoreCase(name)){
          registered = Integer.parseInt(value) == 1;
          return ;
      }

      // The account field is stored under "theAccount", the same key onSaving writes.
      if ("theAccount".equalsIgnoreCase(name)){
          account = value;
          return ;
      }

      if ("uid".equalsIgnoreCase(name)){
          uid = value;
          return ;
      }

      if ("cfgLocker".equalsIgnoreCase(name)){
          cfgLocker  = value;
          return ;
      }

      if ("cfgUpload".equalsIgnoreCase(name)){
          cfgUpload = value;
          return ;
      }

      if ( "cfgVideoDB".equalsIgnoreCase(name)){
          cfgVideoDB = value;
          return ;
      }

      if ( "tempUsername".equalsIgnoreCase(name) ){
          tempUserName = value;
          return ;
      }

      if ( "tempPassword".equalsIgnoreCase(name) ){
          tempPassword = value;
          return ;
      }
      
      if ( "cfgRootFolder".equalsIgnoreCase(name) ){
          rootFolder = value;
          return ;
      }
      
      if ( "cfgPhotoFolder".equalsIgnoreCase(name) ){
          photoFolder = value;
          return ;
      }

      if ( "cfgVideoFolder".equalsIgnoreCase(name) ){
          videoFolder = value;
          return ;
      }

      Logger.warning("M3ConfigInfo.onLoadNameValue(): unknown name="+name);
    }
    catch(Exception e)
    {
      Logger.warning("M3ConfigInfo.onLoadNameValue(): failed to load name="+name+", ex="+e);
    }
  }

  /**
   * Runs after all entries are applied. A missing or different version resets the resetDefaults
   * fields, so the record keeps its credentials, account identifiers and folders but loses stored
   * network and playback settings. For example, a record with configversion 3 and volumeLevel 80
   * ends with volumeLevel 50.
   */
  public final void onLoaded()
  {
    if(this.configVersion != 4)
    {
      this.resetDefaults();  // not valid
      Logger.trace("M3ConfigInfo.onLoadComplete(): new config version detected, setting defaults.");
    }
  }

  public final void onSaving()
  {
    // If user disabled auto-probe, don't allow previous value to be saved.
    if (!useAutoProbe) {
      autoProbedPort = 0;
      autoProbedUseHttp = true;
    }
    
    // Writing "4" here is what lets onLoaded keep these values on the next load.
    addEntry("configversion", "4");
    // The user name is written whatever savePassword is; only the password entries depend on it.
    addEntry("username", userName);
    // When savePassword is off an empty password is written, so the next load restores "". The
    // temporary password below follows the same choice.
    addEntry("password", savePassword ? password : "");
    addEntry("passcode", getPasscode());
    // Key case differs from applySetting's lowercase comparisons, but matching there ignores case,
    // so "proxyHost" still loads.
    addEntry("proxyHost", proxyHost);
    addEntry("proxyPort", ""+proxyPort);
    // Flags are written as 1 or 0, the form applySetting parses back.
    addEntry("useAutoProbe",""+((this.useAutoProbe) ? 1 : 0));
    addEntry("autoProbedPort", ""+autoProbedPort);
    addEntry("autoProbedUseHttp",""+(autoProbedUseHttp ? 1 : 0));
    addEntry("volumeLevel", ""+volumeLevel);
    addEntry("laststreamingbitrate", ""+lastStreamingBitrate);
    addEntry("shuffle", ""+(shuffle ? 1 : 0));
    addEntry("repeatPlay", ""+repeatPlay);
    addEntry("logToFile", ""+(logToFile ? 1 : 0));
    addEntry("logLevel", ""+logLevel);
    addEntry("advanced", ""+(advanced ? 1 : 0));
    addEntry("initialbuffercount", ""+initialBufferCount);
    addEntry("maxplayercount", ""+maxPlayerCount);
    addEntry("maxenginecount", ""+maxEngineCount);
    addEntry("streamplayers", ""+streamPlayers);
    addEntry("usehttp", ""+(useHttp ? 1 : 0));
    // primaryHost is null after a reset or a proxy change; such null values, like the folder
    // fields below, are left out by addEntry.
    addEntry("primaryhost", primaryHost);
    addEntry("primaryport", ""+this.primaryPort);
    addEntry("newproxy", ""+(newProxy ? 1 : 0));
    addEntry("autologon", ""+(autoLogon ? 1 : 0));
    addEntry("savepassword", ""+(savePassword ? 1 : 0));
    addEntry("targetlocker", ""+(targetLocker ? 1 : 0));
    addEntry("maxofflinebuffercount", ""+maxOfflineBufferCount);
    addEntry("offlinecacheenabled", ""+(offlineCacheEnabled ? 1 : 0));
    addEntry("offlinefilepath", offlineFilePath);
    addEntry("donotaskforpassword", ""+(doNotAskForPassword ? 1 : 0));
    addEntry("powersave",""+(powerSave ? 1 : 0) );
    addEntry("uploadroot",uploadRoot);
    addEntry("clientID",clientId);
    addEntry("registered",(registered ? "1" : "0"));
    addEntry("theAccount",account);
    addEntry("uid",uid);
    addEntry("cfgLocker",cfgLocker);
    addEntry("cfgUpload",cfgUpload);
    addEntry("cfgVideoDB",cfgVideoDB);
    addEntry("tempUsername",tempUserName);
    addEntry("tempPassword", savePassword ? tempPassword : "");
    addEntry("cfgRootFolder",rootFolder);
    addEntry("cfgPhotoFolder",photoFolder);
    addEntry("cfgVideoFolder",videoFolder);
  }

  public final String getUserName(){
    Logger.debug("M3ConfigInfo:getUserName: "+userName );
    // When accountMode is 2, returns a fixed placeholder instead of the stored name; the stored
    // name is still the one logged above and saved by onSaving.
    return AccountSettings.accountMode == 2 ? "<trial-user>" : userName ;
  }

  public final String getTempUserName(){
    return tempUserName ;
  }

  public final void setUserName(String string) {
    this.userName = string;
    Logger.debug("M3ConfigInfo:setUserName: "+string );
  }

  public final void setTempUserName(String userName) {
    this.tempUserName = userName ;
    Logger.debug("M3ConfigInfo:setTempUserName: "+tempUserName );
  }

  public final String getPassword() {
    Logger.debug("M3ConfigInfo:getPassword");
    // Same placeholder rule as getUserName; unlike it, the password itself is not logged.
    return AccountSettings.accountMode == 2? "<trial-password>":password;
  }

  public final String getTempPassword(){
    return tempPassword ;
  }

  /**
   * onSaving writes this stored value only while savePassword is true.
   */
  public final void setPassword(String string) {
    this.password = string;
    Logger.debug("M3ConfigInfo:setPassword");
  }

  public final void setTempPassword( String tempPassword ){
    this.tempPassword = tempPassword ;
    Logger.debug("M3ConfigInfo:setTempPassword") ;
  }

  public final String getPasscode() {
      return passcode;
  }

  public final void setPasscode(String passcode) {
      this.passcode = passcode ;
  }
}
