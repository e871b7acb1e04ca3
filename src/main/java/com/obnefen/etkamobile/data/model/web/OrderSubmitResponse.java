package com.obnefen.etkamobile.data.model.web;

/**
 * Response of type {@link OrderSubmitRequest}
 **/
public final class OrderSubmitResponse extends BaseResponse {
    public Data data;

    /**
     * message has no getter and is read only from within this package.
     */
    static class Data {
        String message;
    }
}
