/*
 * Report request for a community picture, holding a reason and a message in fields instead of in
 * the header or parameter maps.
 */
package com.obnefen.etkamobile.data.model.web;

public class CommunityBlameRequest extends BaseRequest {

    private String reason;

    private String message;

    /**
     * Only the message has a getter; the reason can't be read back from this class.
     */
    public String getMessage() {

        return message;

    }

    public CommunityBlameRequest(final String servicePath, final String reason, final String message) {
        super(servicePath);
        this.reason = reason;
        this.message = message;
        type = RequestType.REQUEST_TYPE_COMMUNITY_BLAME;
    }

}
