/*
 * Builds a request tagged REQUEST_TYPE_SESSION that carries only the two tokens and the language
 * and device id headers, with no URL parameters of its own.
 */
package com.obnefen.etkamobile.data.model.web;

public final class SessionRequest extends BaseRequest
{
	public SessionRequest(String url, String webToken, String sessionToken, String language, String deviceId)
	{
		super(url);
		
		this.type = RequestType.REQUEST_TYPE_SESSION;
		
		this.setSessionToken(sessionToken);
		this.setWebToken(webToken);
		this.setHeaderParameter("language", language);
		this.setHeaderParameter("deviceId", deviceId);
	}
}
