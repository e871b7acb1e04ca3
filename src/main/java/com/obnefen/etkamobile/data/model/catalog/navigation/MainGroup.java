/*
 * Pairs a display name with an integer id; a new instance has an empty name and id 0, as nothing
 * here sets them.
 */
package com.obnefen.etkamobile.data.model.catalog.navigation;

import java.io.Serializable;

public class MainGroup implements Serializable {
    private String displayName;
    private int id;

    public MainGroup() {
        displayName = "";
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getId() {
        return id;
    }
}
