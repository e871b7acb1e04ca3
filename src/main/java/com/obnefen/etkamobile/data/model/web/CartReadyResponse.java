package com.obnefen.etkamobile.data.model.web;

/**
 * Response of type {@link CartReadyRequest}
 */
public class CartReadyResponse extends BaseResponse {
    /**
     * A boolean defaults to false, so a missing value reads as not ready.
     */
    private boolean data;

    public boolean isCartReady() {
        return data;
    }
}
