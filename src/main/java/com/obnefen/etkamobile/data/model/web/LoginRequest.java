/*
 * Holds the account, user, password and device for a login call. The constructor sets
 * REQUEST_TYPE_LOGIN, and BaseHttpTask.requestData switches on that type to cast this request and
 * pass it to the api's login call.
 */
package com.obnefen.etkamobile.data.model.web;

/**
 * Login request with the login data, sent as JSON body.
 **/
public class LoginRequest extends BaseRequest {
    private String account;
    private String user;
    private String password;
    private String device;

    public LoginRequest(final String servicePath) {
        super(servicePath);
        type = RequestType.REQUEST_TYPE_LOGIN;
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

    public void setDevice(final String device) {
        this.device = device;
    }
}
