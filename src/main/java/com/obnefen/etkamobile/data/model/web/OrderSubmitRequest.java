/*
 * Carries one order to submit: brand, credentials, a comment and the order lines, each filled
 * through its setter after construction. The constructor stores both tokens and puts language and
 * device id into the request's header parameters, so these are set before any setter runs.
 */
package com.obnefen.etkamobile.data.model.web;

import java.util.List;

/**
 * Order submit request. The order data is sent as JSON body.
 **/
public class OrderSubmitRequest extends BaseRequest {
    private String brand;
    private String account;
    private String user;
    private String password;
    private String comment;
    private List<OrderLine> orderLines;

    public OrderSubmitRequest(final String servicePath,
                              final String webToken, final String sessionToken,
                              final String language, final String deviceId) {
        super(servicePath);
        // BaseHttpTask.requestData picks submitOrder by this type and casts the request to
        // OrderSubmitRequest; any other type here would send it down another case.
        type = RequestType.REQUEST_TYPE_ORDER_SUBMIT;
        setSessionToken(sessionToken);
        setWebToken(webToken);
        setHeaderParameter("language", language);
        setHeaderParameter("deviceId", deviceId);
    }

    public void setBrand(final String brand) {
        this.brand = brand;
    }

    public void setAccount(final String account) {
        this.account = account;
    }

    public void setUser(final String user) {
        this.user = user;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public void setOrderLines(final List<OrderLine> orderLines) {
        this.orderLines = orderLines;
    }
}
