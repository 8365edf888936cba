/*
 * Sends a REGISTER for a user name with an empty body, then reads the authentication type, nonce
 * and realm from the response headers. A 407 status answers with a ReRegisterRequest built from
 * those values on the same connection; any other status goes to the connection's client as a login
 * response.
 */
package com.lanberio.net;

import com.lanberio.util.Logger;

public final class RegisterRequest extends ServiceRequest
{
	private String userName = null;
	
	private String realm = null;
	/**
	 * 1 means digest and 2 means basic; it stays 1 when the header is absent or names an unknown
	 * type.
	 */
	private int authType = 1;
	private String nonce = null;
		
	// attributes.
	public final String getRequestName() { return "REGISTER"; }
	
	public RegisterRequest(ProxySocket connection, String userName)
	{
		super(connection);
		this.userName = userName;
	}
	
	public final String buildRequest()
	{
		String requestStr = "REGISTER " + this.userName + "\r\n" +
						"Seq: " + this.id + "\r\n" +
						"Authentication-Type: up/1.0\r\n" +
						"Role: Client\r\n" + 
						"Content-Length: 0\r\n" +
						"\r\n";
		
		return requestStr;
	}
	
	public final boolean onHeaderLine(String name, String value)
	{
		Logger.trace("RegisterRequest:onHeaderLine: name=" + name + ", value=" + value);
		
		// Header names compare case-insensitively, nonce and realm values are kept as sent, and
		// any other header is ignored.
		if (name.toLowerCase().equals("authenticationtype"))
		{
			if (value.toLowerCase().equals("digest")) this.authType = 1;
			else if (value.toLowerCase().equals("basic")) this.authType = 2;
			else Logger.warning("RegisterRequest:onHeaderLine: unknown authentication type=" + value);
		} 
		else if (name.toLowerCase().equals("nonce")) 
		{
			this.nonce = value;
		}
		else if (name.toLowerCase().equals("realm")) 
		{
			this.realm = value;
		}
		
		return true;
	}
	
	public final boolean onHeadersComplete()
	{
		if (this.statusCode == 407) // proxy authentication required
		{			
			ReRegisterRequest request = new ReRegisterRequest(this.connection, this.userName, this.nonce, this.realm, this.authType);
			this.connection.send(request);
		}
		else
		{
			// notify login listener.
			this.connection.client.onLoginResponse(this);
		}
		
		return true;
	}
}
