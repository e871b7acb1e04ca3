/*
 * Read-only holder of a tab id, its name lines and its categories; only getters are declared, and
 * no field is assigned here.
 */
package com.obnefen.etkamobile.data.model.catalog.functions;

import java.util.List;

public class SWPartsCategoriesTab {
    private int tabId;
    private List<String> name;
    private List<SWPartsCategory> categories;

    public int getTabId() {
        return tabId;
    }

    public List<String> getName() {
        return name;
    }

    public List<SWPartsCategory> getCategories() {
        return categories;
    }



}
