/*
 * Request for the illustration list of a vehicle. It narrows by market, model, epis, category,
 * main group or search text, and sends the standard token, language and device headers.
 */
package com.obnefen.etkamobile.data.model.web;

/**
 * Illustration list request.
 **/
public final class IllustrationListRequest extends BaseRequest {
    /**
     * The four header values are required positionally and are all Strings, so swapping two of
     * them at a call site would still compile.
     */
    public IllustrationListRequest(final String servicePath,
                                   final String webtoken,
                                   final String sessionToken,
                                   final String language,
                                   final String deviceId) {
        super(servicePath);
        type = RequestType.REQUEST_TYPE_ILLUSTRATION_LIST;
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

    public void setCategory(final String value) {
        setUrlParameter("category", value);
    }

    /**
     * The group number is sent as a decimal string under "maingroup", e.g. 12 becomes "12".
     */
    public void setMainGroup(final int value) {
        setUrlParameter("maingroup", String.valueOf(value));
    }

    /**
     * The search text goes out under the short key "text".
     */
    public void setSearchText(final String value) {
        setUrlParameter("text", value);
    }
}
