/*
 * Request for fitting parts, keyed by vehicle, model, epis, illustration and part number, with the
 * standard token, language and device headers.
 */
package com.obnefen.etkamobile.data.model.web;

/**
 * Fitting parts request.
 **/
public class FittingPartsRequest extends BaseRequest {
    /**
     * Headers are filled in the order session token, web token, language, device id, and the
     * ordered map keeps that order.
     */
    public FittingPartsRequest(final String servicePath,
                               final String webtoken, final String sessionToken,
                               final String language, final String deviceId) {
        super(servicePath);
        type = RequestType.REQUEST_TYPE_FITTING_PARTS;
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

    /**
     * The illustration value is sent under the key "bt".
     */
    public void setIllustration(final String value) {
        setUrlParameter("bt", value);
    }

    public void setTnr(final String value) {
        setUrlParameter("tnr", value);
    }
}
