/*
 * Builds a request tagged REQUEST_TYPE_SW_PARTS. The constructor passes the URL to BaseRequest and
 * fixes the session token, the web token and the language and device id headers, and the setters
 * add catalog selectors as URL parameters.
 */
package com.obnefen.etkamobile.data.model.web;

public final class SWPartsRequest extends BaseRequest
{
	public SWPartsRequest(String url, String webToken, String sessionToken, String language, String deviceId)
	{
		super(url);
		
		this.type = RequestType.REQUEST_TYPE_SW_PARTS;
		
		this.setSessionToken(sessionToken);
		this.setWebToken(webToken);
		this.setHeaderParameter("language", language);
		this.setHeaderParameter("deviceId", deviceId);
	}
	
	/**
	 * Each setter stores one URL parameter under the name shown, and this class requires none of
	 * them.
	 */
	public void setVin(String vin)
	{
		this.setUrlParameter("vin", vin);
	}
	
	public void setMarket(String market)
	{
		this.setUrlParameter("market", market);
	}
	
	public void setModelId(String modelId)
	{
		this.setUrlParameter("modelId", modelId);
	}
	
	public void setEpis(String epis)
	{
		this.setUrlParameter("epis", epis);
	}
	
	public void setType(String type)
	{
		this.setUrlParameter("type", type);
	}
	
	public void setTabId(String tabId)
	{
		this.setUrlParameter("tabId", tabId);
	}
}
