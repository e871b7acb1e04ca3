package com.obnefen.etkamobile.data.model.web;

/**
 * Base class for all webservice responses. Holds the status and the message sent by the server.
 * <p>
 * Subclasses add their own data field.
 **/
public class BaseResponse {
    // "SUCCESS" on success
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
