/*
 * Lists three picture categories, each tied to a lowercase text; fromString matches that text
 * ignoring case and returns null when nothing matches, including for null.
 */
package com.obnefen.etkamobile.data.model.catalog.community;

public enum PictureCategory {
    OEM("oem"),
    OWN("own"),
    COMMUNITY("community");

    private String category;

    PictureCategory(String category){
        this.category = category;
    }

    public String getCategory(){
        return category;
    }

    public static PictureCategory fromString(String category) {
        for (PictureCategory s : PictureCategory.values()) {
            if (s.category.equalsIgnoreCase(category)) return s;
        }
        return null;
    }
}
