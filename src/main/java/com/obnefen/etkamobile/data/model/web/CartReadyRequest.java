/*
 * Request for whether the cart is ready, carrying session and web tokens, language and device id
 * as headers, plus vehicle and part values as URL parameters. It also carries an index that is
 * never sent and can only be read back.
 */
package com.obnefen.etkamobile.data.model.web;

/**
 * Request for the actual cart ready status.
 */
public class CartReadyRequest extends BaseRequest {
    private int index;

    public CartReadyRequest(final String servicePath, final String webToken, final String sessionToken,
                            final String language, final String deviceId, final int index) {
        super(servicePath);
        // Tagged with the same type as direct-orderable requests, so code that switches on the
        // type cannot tell the two apart.
        type = RequestType.REQUEST_TYPE_DIRECT_ORDERABLE;
        setSessionToken(sessionToken);
        setWebToken(webToken);
        setHeaderParameter("language", language);
        setHeaderParameter("deviceId", deviceId);
        this.index = index;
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
        // The illustration value goes out under the key "bt".
        setUrlParameter("bt", value);
    }

    public void setTnr(final String value) {
        setUrlParameter("tnr", value);
    }

    public int getIndex() {
        return index;
    }
}
