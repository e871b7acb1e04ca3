/*
 * Holds one tab's name lines and id, with its categories kept in the inherited item list and read
 * back through getSWPartsCats.
 */
package com.obnefen.etkamobile.data.model.catalog.functions;

import com.obnefen.etkamobile.data.model.BaseModel;

import java.io.Serializable;
import java.util.List;

public class SWPartsCategoriesTabModel extends BaseModel<SWPartsCategory> implements Serializable {
    private List<String> name;
    private String tabId;

    public SWPartsCategoriesTabModel(List<String> name, int id) {
        this.name = name;
        // The int id is stored as text, so id 3 becomes "3".
        this.tabId = String.valueOf(id);
    }

    public List<String> getName() {
        return name;
    }

    public String getTabId() {
        return tabId;
    }

    public List<SWPartsCategory> getSWPartsCats() {
        return getItems();
    }
}
