/*
 * Holds one picture with its category, the viewer's vote, vote counts, permission flags and the
 * URLs for rating, blaming and deleting. It is filled once through a constructor, and id is the
 * only field that can change later. The category is kept as text and turned into a PictureCategory
 * on every read; PicturesListModel uses that result to sort pictures into lists.
 */
package com.obnefen.etkamobile.data.model.catalog.community;

import java.io.Serializable;

public class CommunityPicture implements Serializable {
    public static final String STATE_VOTE_UP = "up";
    public static final String STATE_VOTE_DOWN = "down";
    public static final String STATE_VOTE_NONE = "none";

    private String category;
    private String ownVote;
    private int upVotes;
    private int downVotes;
    private String id;
    private String url;
    private String thumbUrl;
    private boolean deleteable;
    private boolean blamedByUser;
    private boolean rateable;
    private boolean blameable;
    private String contentType;
    private PictureCategory parsedCat;
    private String rateUrl;
    private String blameUrl;
    private String deleteUrl;

    /**
     * Leaves every field null, zero or false, so getCategory returns null.
     */
    public CommunityPicture() {
    }

    /**
     * Sets only the category text from the enum and the fixed text "fakepath" for both URLs; the
     * rest keeps its defaults, so counts are zero and every flag is false.
     */
    public CommunityPicture(PictureCategory category){
        this.category = category.getCategory();
        this.thumbUrl = "fakepath";
        this.url = "fakepath";
    }

    /**
     * Stores each argument as given, with no checks or conversion.
     */
    public CommunityPicture(String id,
                            String contentType,
                            String thumbUrl,
                            String url,
                            String ownVote,
                            int upVotes,
                            int downVotes,
                            boolean deleteable,
                            boolean blamedByUser,
                            boolean rateable,
                            boolean blameable,
                            PictureCategory parsedCat,
                            String category,
                            String rateUrl,
                            String blameUrl,
                            String deleteUrl) {
        this.id = id;
        this.contentType = contentType;
        this.thumbUrl = thumbUrl;
        this.url = url;
        this.ownVote = ownVote;
        this.upVotes = upVotes;
        this.downVotes = downVotes;
        this.deleteable = deleteable;
        this.blamedByUser = blamedByUser;
        this.rateable = rateable;
        this.blameable = blameable;
        this.parsedCat = parsedCat;
        this.category = category;
        this.rateUrl = rateUrl;
        this.blameUrl = blameUrl;
        this.deleteUrl = deleteUrl;
    }

    public int getUpVotes() {
        return upVotes;
    }

    public int getDownVotes() {
        return downVotes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Parses on each call, ignoring case, so "OWN" gives OWN; text that matches no category, or
     * null, gives null.
     */
    public PictureCategory getCategory() {
        return PictureCategory.fromString(category);
    }

    public String getCategoryAsString() {
        return category;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the vote text exactly as stored; nothing here limits it to the three constants
     * above.
     */
    public String getOwnVote() {
        return ownVote;
    }

    public boolean isDeletable() {
        return deleteable;
    }

    public boolean isBlamedByUser() {
        return blamedByUser;
    }

    public boolean isRateable() {
        return rateable;
    }

    public boolean isBlameable() {
        return blameable;
    }

    public String getRateUrl() {
        return rateUrl;
    }

    public String getBlameUrl() {
        return blameUrl;
    }

    public String getDeleteUrl() {
        return deleteUrl;
    }
}
