/*
 * Depot availability request for one or more part numbers, sent with the standard token, language
 * and device headers.
 */
package com.obnefen.etkamobile.data.model.web;

@SuppressWarnings("unused")
public class DepotRequest extends BaseRequest {
    public DepotRequest(final String servicePath, final String webtoken,
                        final String sessionToken, final String language, final String deviceId) {
        super(servicePath);
        type = RequestType.REQUEST_TYPE_DEPOT;
        setSessionToken(sessionToken);
        setWebToken(webtoken);
        setHeaderParameter("language", language);
        setHeaderParameter("deviceId", deviceId);
    }

    /**
     * The brand number is sent as its decimal string, e.g. 7 becomes "7".
     */
    public void setBrand(final int value) {
        setUrlParameter("brand", String.valueOf(value));
    }

    /**
     * Reads only the single-valued tnr; values added through addMultiTnr are not seen. It needs
     * some URL parameter to be set first.
     */
    public String getTnr() {
        return getUrlParameter("tnr");
    }


    public void setTnr(final String value) {
        setUrlParameter("tnr", value);
    }

    /**
     * Goes to the multi-valued map, so it can coexist with a single tnr set by setTnr.
     */
    public void addMultiTnr(final String value) {
        addMultiUrlParameter("tnr", value);
    }
}
