package com.obnefen.etkamobile.data.model.web;

/**
 * Logout request for terminating session with specific login data.
 * No url parameters or request body required.
 **/
public final class LogoutRequest extends BaseRequest {
    /**
     * Sends no deviceId header, unlike the other requests that carry tokens.
     */
    public LogoutRequest(final String servicePath,
                         final String webToken, final String sessionToken,
                         final String language) {
        super(servicePath);
        type = RequestType.REQUEST_TYPE_LOGOUT;
        setSessionToken(sessionToken);
        setWebToken(webToken);
        setHeaderParameter("language", language);
    }
}
