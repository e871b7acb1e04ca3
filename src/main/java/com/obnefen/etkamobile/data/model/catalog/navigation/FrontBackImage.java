/*
 * Holds two path strings, one for an active and one for an inactive state; a plain new instance
 * returns null from both getters.
 */
package com.obnefen.etkamobile.data.model.catalog.navigation;

import java.io.Serializable;

public class FrontBackImage implements Serializable {
    private String activeStatePath;
    private String inactiveStatePath;

    public String getActiveStatePath() {
        return activeStatePath;
    }

    public String getInactiveStatePath() {
        return inactiveStatePath;
    }
}
