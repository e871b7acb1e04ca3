/*
 * Delete request for a community picture. Only its path and type are set, with no tokens or
 * parameters.
 */
package com.obnefen.etkamobile.data.model.web;

public class CommunityDeleteRequest extends BaseRequest {

    public CommunityDeleteRequest(final String servicePath) {
        super(servicePath);
        type = RequestType.REQUEST_TYPE_COMMUNITY_DELETE;
    }

}
