/*
 * Describes one navigation zone: a category, an image suffix and description lines; GraphNavModel
 * selects zones by comparing category with active categories.
 */
package com.obnefen.etkamobile.data.model.catalog.navigation;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Zone implements Serializable {
    private List<String> description;
    private String category;
    private String imageSuffix;

    public List<String> getDescription() {
        return description;
    }

    public ArrayList<String> getDescriptionAsArray() {
        // Returns a copy, so changes to the result do not reach the zone.
        return new ArrayList<>(description);
    }

    public String getCategory() {
        return category;
    }

    public String getImageSuffix() {
        return imageSuffix;
    }

    public String getDescriptionJoined(){
        // Joins lines with newlines, e.g. ["A","B"] gives "A\nB".
        return TextUtils.join("\n", description);
    }

}
