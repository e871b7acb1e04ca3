/*
 * Builds a request tagged REQUEST_TYPE_VIN with tokens and the language and device id headers; the
 * setters add vin, market, modelId and epis as URL parameters, and this class requires none of
 * them.
 */
package com.obnefen.etkamobile.data.model.web;

public final class VinRequest extends BaseRequest
{	
	public VinRequest(String url, String webToken, String sessionToken, String language, String deviceId)
	{		
		super(url);
		
		this.type = RequestType.REQUEST_TYPE_VIN;

		this.setSessionToken(sessionToken);
		this.setWebToken(webToken);
		this.setHeaderParameter("language", language);
		this.setHeaderParameter("deviceId", deviceId);
	}
	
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
}
