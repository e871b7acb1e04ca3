/*
 * Holds a market's display name and code, readable but with no setters.
 */
package com.obnefen.etkamobile.data.model.catalog.directaccess;

public class Market {
    private String displayName;
    private String marketCode;

    public String getDisplayName() {
        return displayName;
    }

    public String getMarketCode() {
        return marketCode;
    }
}
