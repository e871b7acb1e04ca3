/*
 * Keeps the state of one part's details view: the part itself as the single item of the base list,
 * a retained comment, a search pattern, and four flags telling which screen opened the view and
 * whether it was resumed. The part goes in through setOriginalPart and comes back through
 * getOriginalPart at index 0.
 */
package com.obnefen.etkamobile.data.model.catalog;

import com.obnefen.etkamobile.data.model.BaseModel;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;

import java.util.Collections;

public final class PartDetailsModel extends BaseModel<Position> {
    /**
     * Both texts start as empty strings rather than null until a setter replaces them.
     */
    private String retainedComment = "";
    private String searchPattern = "";
    private boolean calledFromCart = false;
    private boolean calledFromCustomParts = false;
    /**
     * These two flags rely on Java's default of false.
     */
    private boolean calledFromFittingParts;
    private boolean activityResumed;

    public PartDetailsModel() {
        super();
    }

    public String getRetainedComment() {
        return retainedComment;
    }

    public void setRetainedComment(String comment) {
        retainedComment = comment;
    }

    public String getSearchPattern() {
        return searchPattern;
    }

    public void setSearchPattern(String pattern) {
        searchPattern = pattern;
    }

    public boolean isCalledFromCart() {
        return calledFromCart;
    }

    public void setCalledFromCart(boolean calledFromCart) {
        this.calledFromCart = calledFromCart;
    }

    public boolean isCalledFromCustomParts() {
        return calledFromCustomParts;
    }

    public void setCalledFromCustomParts(boolean calledFromCustomParts) {
        this.calledFromCustomParts = calledFromCustomParts;
    }

    public boolean isActivityResumed() {
        return activityResumed;
    }

    public void setActivityResumed(boolean activityResumed) {
        this.activityResumed = activityResumed;
    }

    public boolean isCalledFromFittingParts() {
        return calledFromFittingParts;
    }

    public void setCalledFromFittingParts(boolean calledFromFittingParts) {
        this.calledFromFittingParts = calledFromFittingParts;
    }

    public Position getOriginalPart() {
        return getItem(0);
    }


    /**
     * Hands the base class a list holding only this part, which getOriginalPart reads back at
     * index 0.
     */
    public void setOriginalPart(Position originalPart) {
        setItems(Collections.singletonList(originalPart));
    }
}
