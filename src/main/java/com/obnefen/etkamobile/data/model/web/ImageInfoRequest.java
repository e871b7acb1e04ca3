/*
 * Request for a section of an image. The path, the x/y offset and the width/height go out as URL
 * parameters.
 */
package com.obnefen.etkamobile.data.model.web;

/**
 * Image info request.
 **/
public final class ImageInfoRequest extends BaseRequest {
    /**
     * Sends the same four headers as the other catalog requests, in the same order.
     */
    public ImageInfoRequest(final String servicePath,
                               final String webtoken, final String sessionToken,
                               final String language, final String deviceId) {
        super(servicePath);
        type = RequestType.REQUEST_TYPE_IMAGE;
        setSessionToken(sessionToken);
        setWebToken(webtoken);
        setHeaderParameter("language", language);
        setHeaderParameter("deviceId", deviceId);
    }

    public void setImgPath(final String value) {
        setUrlParameter("path", value);
    }

    /**
     * The coordinates and sizes are sent as decimal strings, e.g. x = 40 gives "40"; negative
     * values are passed through unchanged.
     */
    public void setXCoord(final int value) {
        setUrlParameter("x", String.valueOf(value));
    }

    public void setYCoord(final int value) {
        setUrlParameter("y", String.valueOf(value));
    }

    public void setHeight(final int value) {
        setUrlParameter("height", String.valueOf(value));
    }

    public void setWidth(final int value) {
        setUrlParameter("width", String.valueOf(value));
    }
}
