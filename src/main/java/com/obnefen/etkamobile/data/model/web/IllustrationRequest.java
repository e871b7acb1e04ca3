package com.obnefen.etkamobile.data.model.web;

/**
 * Illustration request.
 * <p>
 * Second step in hierarchy of illustration retrieval. Specific illustration picked from previous list,
 * now containing the image url and the available positions.
 *
 * @see IllustrationListRequest
 **/
public final class IllustrationRequest extends BaseRequest {
    public IllustrationRequest(final String servicePath,
                               final String webtoken, final String sessionToken,
                               final String language, final String deviceId) {
        // Header order is session token, web token, language, deviceId.
        super(servicePath);
        type = RequestType.REQUEST_TYPE_ILLUSTRATION;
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

    public void setIllustration(final String value) {
        // Sent as "bt"; normalizedBt is a separate key, so both can be set together.
        setUrlParameter("bt", value);
    }

    public void setNormalizedBt(final String value) {
        setUrlParameter("normalizedBt", value);
    }
}
