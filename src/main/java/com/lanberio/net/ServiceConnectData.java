package com.lanberio.net;

import com.lanberio.ConfigInfo;
import com.lanberio.util.HttpUrl;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

import java.util.Vector;

/**
 * Tracks which server URL to connect to. Writes the connected host and port into the config.
 */
public final class ServiceConnectData 
{
	/**
	 * Data members.
	 */
	private ConfigInfo config = null;
	private int state = 0;
	/**
	 * Reset to 10 by init.
	 */
	private int retryAttempts = 10;

	private String wellKnownUrl = null;
	private String primaryUrl = null;

	private Vector alternateUrls = new Vector();

	// information for the current server.
	private String currentHost = null;
	/**
	 * 80 only until setCurrentServer reads a port from a parsed URL.
	 */
	private int currentPort = 80;
	private String currentUrl = null;
	
	private String token = null;
	
	/**
	 * Constructor.
	 * 
	 * @param config
	 */
	public ServiceConnectData(ConfigInfo config) 
	{
		this.config = config;
	}
	
	/**
	 * Initialize connect data. 
	 * 
	 * @return true success otherwise failure.
	 */
	public final boolean init()
	{
		// take the well-known url from the config.
		this.wellKnownUrl = HttpUrl.withPort(this.config.getProxyHost(), this.config.getProxyPort());
		
		// initialize all member variable.
		this.primaryUrl = null;
		// After this reset primaryUrl is null, so init starts from the well-known URL in state 1.
		this.alternateUrls.removeAllElements();
		this.retryAttempts = 10;
		
		// now, set the current values, if there's a primary url, start with that one, otherwise, 
		// start with the well-known url.
		if (this.primaryUrl == null)
		{
			// On failure the current host, port and URL keep their earlier values.
			if (!this.setCurrentServer(this.wellKnownUrl))
			{
				Logger.warning("ServiceConnectData.init(): failed to set current server to well known URL=" + this.wellKnownUrl);
				return false;
			}
			
			this.setState(1); 
			Logger.trace("ServiceConnectData.init(): starting with well known URL=" + this.wellKnownUrl);
		} 
		else
		{
			if (!this.setCurrentServer(this.primaryUrl))
			{
				Logger.warning("ServiceConnectData.init(): failed to set current server to primary URL=" + this.primaryUrl);
				return false; 
			}

			this.setState(2);
			Logger.trace("ServiceConnectData.init(): starting with primary URL=" + this.primaryUrl);
		}

		return true;
	}

	/**
	 * Sets the current state.
	 * 
	 * @param newState
	 */
	private void setState(int newState)
	{
		// A repeated state is ignored, so no duplicate transition is logged.
		if (this.state == newState) return;

		Logger.trace("ServiceConnectData.setState(): " + this.state + " >> " + newState);
		this.state = newState;
	}

	/**
	 * Sets current server.
	 *  
	 * @param url
	 * @return true success otherwise failure.
	 */
	private boolean setCurrentServer(String url)
	{
		// decode the url.		
		HttpUrl urlDecode = null; 
		
		// Host, port and URL change only after a successful parse, and always together.
		if ((urlDecode = HttpUrl.parse(url)) == null)
		{
			Logger.warning("ServiceConnectData.setCurrentServer(): failed to decode url=" + url);
			return false;
		}

		// now, set the url for the current server.
		this.currentHost = urlDecode.host;
		this.currentPort = urlDecode.port;		

		this.currentUrl = url;

		return true;
	}

	/**
	 * Validates the new primary url; the primary url itself is left unchanged.
	 * 
	 * @param newURL
	 */
	public final void setNewPrimaryURL(String newURL)
	{
		if (!HttpUrl.isValid(newURL))
		{
			Logger.warning("ServiceConnnectData.setNewPrimaryURL(): invalid URL=" + newURL);
			return;
		} 
	}

	/**
	 * Sets the alternate host list.
	 * 
	 * @param sValue
	 * @return true success otherwise failure.
	 */
	public final boolean setAlternateURLs(String sValue)
	{
		this.alternateUrls.removeAllElements();

		// split the value, determining single server / server list
		String[] urlList = null;

		// A null split returns false with the list left empty. Invalid entries are only skipped,
		// so true can come back with no alternates.
		if ((urlList = MiscUtils.split(sValue, ",")) == null)
		{
			Logger.warning("ServiceConnnectData.setAlternateURLs(): no alternates!");
			return false;
		}

		// now, calculate the values.			
		for (int i = 0; i < urlList.length; i++)
		{
			if (!HttpUrl.isValid(urlList[i]))
			{
				Logger.warning("ServiceConnnectData.setAlternateURLs(): invalid URL=" + urlList[i]);
				continue;
			} 

			this.alternateUrls.addElement(urlList[i]);
		}

		return true;
	}

	/**
	 * Checks if primary url is actually the current url. 
	 * 
	 * @return true -- yes, false -- no.
	 */
	public final boolean isPrimaryUrlCurrent()
	{
		return MiscUtils.equalsNullSafe(this.primaryUrl, this.currentUrl);
	}

	/**
	 * Event to be called when a server is connected.
	 * 
	 */
	public final void onServerConnected()
	{
		Logger.trace("ServiceConnectData.onServerConnected(): state=" + this.state + ", retryConnAtts=" + this.retryAttempts + ", curURL=" + this.currentUrl);		

		// update config data, if primary host changed.
		if (!MiscUtils.equalsNullSafe(this.config.primaryHost, this.currentHost) || this.config.primaryPort != this.currentPort)
		{
			Logger.trace("ServiceConnectData.onServerConnected(): new primary host detected, updating config data, curHost=" + this.currentHost + ", curPort=" + this.currentPort);
			this.config.primaryHost = this.currentHost;
			this.config.primaryPort = this.currentPort;
			this.config.save();
		}		
	}

	public final String getToken() { return this.token; }
	public final void setToken(String value) { this.token = value; }
}
