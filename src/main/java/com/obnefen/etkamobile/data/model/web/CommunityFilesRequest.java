package com.obnefen.etkamobile.data.model.web;

/**
 * Community infos request for upload url and already uploaded pics
 */
public final class CommunityFilesRequest extends BaseRequest {

    /**
     * Sends only the web token, with no session token, language or deviceId headers.
     */
    public CommunityFilesRequest(final String servicePath, final String webToken) {
        super(servicePath);
        type = RequestType.REQUEST_TYPE_COMMNUNITY_INFOS;
        setWebToken(webToken);
    }

    public void setTnr(final String value) {
        setUrlParameter("tnr", value);
    }

}
