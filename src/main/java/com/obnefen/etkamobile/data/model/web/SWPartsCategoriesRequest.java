/*
 * Request for the part-category tabs of a vehicle. It names the vehicle by vin, market, model id
 * and epis, with the standard token, language and device headers.
 */
package com.obnefen.etkamobile.data.model.web;

/**
 * Parts categories request for a specific vin, market, model and epis.
 **/
public final class SWPartsCategoriesRequest extends BaseRequest {
    /**
     * The type tag is REQUEST_TYPE_SW_PART_CATEGORIES, which the sending code can use to tell this
     * request apart from the parts request.
     */
    public SWPartsCategoriesRequest(final String servicePath,
                                    final String webtoken, final String sessionToken,
                                    final String language, final String deviceId) {
        super(servicePath);
        type = RequestType.REQUEST_TYPE_SW_PART_CATEGORIES;
        setSessionToken(sessionToken);
        setWebToken(webtoken);
        setHeaderParameter("language", language);
        setHeaderParameter("deviceId", deviceId);
    }

    public void setVin(final String value) {
        setUrlParameter("vin", value);
    }

    public void setMarket(final String value) {
        setUrlParameter("market", value);
    }

    public void setModelId(final String value) {
        setUrlParameter("modelId", value);
    }

    public void setEpis(final String value) {
        setUrlParameter("epis", value);
    }
}
