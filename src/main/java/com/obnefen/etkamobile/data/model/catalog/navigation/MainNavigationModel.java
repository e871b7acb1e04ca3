/*
 * Keeps navigation state: the current tab, the selected model, epis and market ids, and a VIN or
 * order number kept as the only item of the base list. The definite order number is a snapshot, so
 * setDefiniteOrderNum must run after setVinOrOrderNum and does not follow later changes.
 */
package com.obnefen.etkamobile.data.model.catalog.navigation;

import com.obnefen.etkamobile.data.model.BaseModel;

import java.util.Collections;

public final class MainNavigationModel extends BaseModel<String> {
    private int currentTab;
    private String selectedModelId;
    private String selectedEpis;
    private String selectedMarket;
    private String definiteOrderNum;


    public MainNavigationModel() {
        super();
        // Starts empty, so getDefiniteOrderNum gives "" rather than null before the first
        // snapshot; the three id strings still start null.
        definiteOrderNum = "";
    }

    //CURRENT SELECTED NAV TAB
    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    //MODEL ID FOR THE CURRENT ORDER
    public String getSelectedModelId() {
        return selectedModelId;
    }

    public void setSelectedModelId(String selectedModelId) {
        this.selectedModelId = selectedModelId;
    }

    //SELECTED EPIS ID
    public String getSelectedEpis() {
        return selectedEpis;
    }

    public void setSelectedEpis(String selectedEpis) {
        this.selectedEpis = selectedEpis;
    }

    //SELECTED MARKET ID
    public String getSelectedMarket() {
        return selectedMarket;
    }

    public void setSelectedMarket(String selectedMarket) {
        this.selectedMarket = selectedMarket;
    }

    //DEFINITE ORDER NUMBER
    public String getDefiniteOrderNum() {
        return definiteOrderNum;
    }

    /**
     * Copies whatever sits at item index 0 at call time.
     */
    public void setDefiniteOrderNum() {
        definiteOrderNum = getVinOrOrderNum();
    }

    //VIN OR ORDER NUMBER, STORED AS THE SINGLE ITEM
    public String getVinOrOrderNum() {
        return getItem(0);
    }

    public void setVinOrOrderNum(String vinOrOrderNum) {
        // Replaces the whole item list with an immutable one-element list, so index 0 holds the
        // latest value.
        setItems(Collections.singletonList(vinOrOrderNum));
    }
}
