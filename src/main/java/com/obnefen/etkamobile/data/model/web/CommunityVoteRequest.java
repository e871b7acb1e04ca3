/*
 * Vote request for a community picture. The vote value is held in a field and not put into the URL
 * or header maps.
 */
package com.obnefen.etkamobile.data.model.web;

public class CommunityVoteRequest extends BaseRequest {

    /**
     * The empty default is always overwritten by the constructor, even when it is passed null.
     */
    private String vote = "";

    public String getVote() {

        return vote;

    }

    public CommunityVoteRequest(final String servicePath, final String vote) {
        super(servicePath);
        this.vote = vote;
        type = RequestType.REQUEST_TYPE_COMMUNITY_VOTE;
    }

}
