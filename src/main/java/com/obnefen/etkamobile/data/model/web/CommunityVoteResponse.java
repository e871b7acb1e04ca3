/*
 * Response to a community vote. It rebuilds the voted picture, which includes its updated counts
 * and ownVote, as a CommunityPicture.
 */
package com.obnefen.etkamobile.data.model.web;

import com.obnefen.etkamobile.data.model.catalog.community.CommunityPicture;
import com.obnefen.etkamobile.data.model.catalog.community.PictureCategory;

/**
 * Response of type {@link CommunityVoteRequest}
 */
public class CommunityVoteResponse extends BaseResponse {

    public Data data;

    //Builds a picture from the response data
    public CommunityPicture getResultPic() {

        // Precondition: data must be set. Arguments map one-to-one onto the CommunityPicture
        // constructor order, so edits to either side must stay in step.
        return new CommunityPicture(data.id, data.contentType, data.thumbUrl,
                data.url, data.ownVote, data.upVotes, data.downVotes, data.deleteable,
                data.blamedByUser, data.rateable, data.blameable, data.parsedCat, data.category,
                data.rateUrl, data.blameUrl, data.deleteUrl);

    }


    /**
     * The vote outcome arrives in upVotes, downVotes and ownVote, next to the rest of the picture
     * fields.
     */
    static class Data {
        public String id;
        public String contentType;
        public String thumbUrl;
        public String url;
        public int upVotes;
        public int downVotes;
        public String ownVote;
        public boolean deleteable;
        public String deleteUrl;
        public boolean blamedByUser;
        public String blameUrl;
        public boolean rateable;
        public String rateUrl;
        public boolean blameable;
        public String category;
        public PictureCategory parsedCat;
    }
}
