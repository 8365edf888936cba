/*
 * Builds a REGISTER message that proves the stored password to the server by either a digest or
 * basic scheme, selected by authType. buildRequest computes the proof first, then wraps it in the
 * headers for that scheme. Response headers can change authType and nonce. Once the headers are
 * complete, the request hands itself to the client's onLoginResponse.
 */
package com.lanberio.net;

import com.lanberio.util.Base64Encoder;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

/**
 * This implements REGISTER.  It sends a user name and proves the password either with
 * basic authentication or via a digest (challenge response) protocol.
 */
public final class ReRegisterRequest extends ServiceRequest {
	private String username;
	private String realm;
	/**
	 * 1 selects digest and 2 selects basic; for any other value, computeAuthResponse leaves the
	 * response null.
	 */
	private int    authType = 0;
	private String nonce;
	
	public ReRegisterRequest(ProxySocket connection, String username, String nonce, String realm, int authType) {
		super(connection);
		this.authType = authType;
		this.nonce = nonce;
		this.realm = realm;
		this.username = username;
	}

	public String getRequestName() {
		return("REREGISTER");
	}
	
	public String buildRequest() {
		String response = null;
		String auth = null;
		String authType = null;
		
		// Computed before the switch because both branches embed it.
		response = computeAuthResponse();
		
		// 1 = digest, 2 = basic
		switch(this.authType) {
			case 1 :
				authType = "Authentication-Type: up/1.0\r\n";
				auth = "Authorization: Digest username=" + "\"" + username + "\"" + 
				  ",method=\"register\",realm=" + "\"" + realm + "\"" + 
				  ",nonce=\"" + nonce + "\"" +
				  ",uri=\"/cgi-bin/login.cgi\"" + 
				  ",response=\"" + response + "\"" + "\r\n";
				break;
			// default falls through to case 2, so any unknown type sends the basic headers.
			default :
			case 2 :
				authType = "Authentication-Type: basic\r\n";
				auth = "Authorization: basic " + response + "\r\n"; 
				break;
		}
		
		// auth already ends in \r\n, so the trailing \r\n forms the blank line that ends the
		// headers.
		String payload = "REGISTER " + username + "\r\n" +
			 "Seq: " + id + "\r\n" + 
			 authType +
			 "Role: Client" + "\r\n" +
			 "Content-Length: 0" + "\r\n" +
			 auth + "\r\n";

		return(payload);
	}
	
	public boolean onHeaderLine(String key, String value) {
		Logger.trace("ReRegisterRequest:onHeaderLine: name=" + key + ", value=" + value);

		// Unknown values are logged and leave authType unchanged; a changed authType or nonce
		// takes effect only if buildRequest runs again.
		if(key.toLowerCase().equals("authenticationtype")) {
			if(value.toLowerCase().equals("digest")) {
				this.authType = 1;
			} else if(value.toLowerCase().equals("basic")) {
				this.authType = 2;
			} else {
				Logger.warning("ReRegisterRequest:onHeaderLine: unknown authentication type=" + value);
			}
		} else if(key.toLowerCase().equals("nonce")) {
			this.nonce = value;
		}

		return(true);
	}

	public boolean onHeadersComplete() {
		// The client is notified whatever the status code and receives this request.
		if(statusCode == 200) {
			connection.client.onLoginResponse(this);
		} else {
			connection.client.onLoginResponse(this);
		}
		return(true);
	}
	
	private String computeAuthResponse() {
		String response = null;
		
		switch(this.authType) {
			case 1 :
				//construct challenge response type auth header
				String HA1 = username + ":" + realm + ":" + connection.settings.config.getPassword();
				String HA2 = "register" + ":" + "/cgi-bin/login.cgi"; 
				String md5HA1 = MiscUtils.digestHex(HA1);
				String md5HA2 = MiscUtils.digestHex(HA2);
				String HKD = md5HA1 + ":" + nonce + ":" + md5HA2;
				String md5HKD = MiscUtils.digestHex(HKD);
				response = md5HKD;
				break;
			case 2 :
				//construct basic type auth header
				String auth = username + ":" + connection.settings.config.getPassword();
				// getBytes uses the platform default charset.
				String b64auth = Base64Encoder.encode(auth.getBytes());
				response = b64auth;
				break;
		}
		return(response);
	}
}
