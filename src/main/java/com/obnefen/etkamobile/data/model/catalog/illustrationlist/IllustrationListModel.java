package com.obnefen.etkamobile.data.model.catalog.illustrationlist;

import com.obnefen.etkamobile.data.model.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * THE BT LISTS BELOW ARE PARALLEL TO THE ITEMS. INDEX N IN EACH LIST BELONGS TO ITEM N.
 */
public final class IllustrationListModel extends BaseModel<Illustration> implements Serializable {

    private String mainGroupName;
    private int selectedMainGroupType;
    private String searchPattern;
    private String graphNavCatType;
    private String graphNavCatDesc;
    private List<String> graphNavCatName;

    public IllustrationListModel() {
        super();
        // -1 UNTIL A MAIN GROUP TYPE IS SET. THE STRINGS START EMPTY, NOT NULL.
        selectedMainGroupType = -1;
        mainGroupName = "";
        searchPattern = "";
        graphNavCatDesc = "";
        graphNavCatName = new ArrayList<>();
        graphNavCatType = "";
    }

    /**
     * ONE BTREF PER ITEM IN ITEM ORDER. AN EMPTY MODEL GIVES AN EMPTY LIST.
     */
    public ArrayList<String> getBtStringList() {
        ArrayList<String> res = new ArrayList<>();
        for (int x = 0; x < getSize(); x++) {
            res.add(getItem(x).getBtref());
        }
        return res;
    }

    /**
     * ONE IMAGE URL PER ITEM, SAME ORDER AS GETBTSTRINGLIST.
     */
    public ArrayList<String> getBtImgList() {
        ArrayList<String> res = new ArrayList<>();
        for (int x = 0; x < getSize(); x++) {
            res.add(getItem(x).getImgUrl());
        }
        return res;
}

    /**
     * ONE TITLE PER ITEM, BUILT FROM THE ITEM'S NAME LINES JOINED BY NEWLINES.
     */
    public ArrayList<String> getBtTitleList() {
        ArrayList<String> res = new ArrayList<>();
        for (int x = 0; x < getSize(); x++) {
            res.add(getItem(x).getNameJoined());
        }
        return res;
    }

    public String getMainGroupName() {
        return mainGroupName;
    }

    public void setMainGroupName(String mainGroupName) {
        this.mainGroupName = mainGroupName;
    }

    public int getSelectedMainGroupType() {
        return selectedMainGroupType;
    }

    public void setSelectedMainGroupType(int selectedMainGroupType) {
        this.selectedMainGroupType = selectedMainGroupType;
    }

    public String getSearchPattern() {
        return searchPattern;
    }

    public void setSearchPattern(String searchPattern) {
        this.searchPattern = searchPattern;
    }

    public String getGraphNavCatDesc() {
        return graphNavCatDesc;
    }

    public void setGraphNavCatDesc(String graphNavCatDesc) {
        this.graphNavCatDesc = graphNavCatDesc;
    }

    public List<String> getGraphNavCatName() {
        return graphNavCatName;
    }

    /**
     * STORES THE GIVEN LIST ITSELF, NOT A COPY. LATER CHANGES TO IT SHOW HERE.
     */
    public void setGraphNavCatName(ArrayList<String> graphNavCatName) {
        this.graphNavCatName = graphNavCatName;
    }

    public String getGraphNavCatType() {
        return graphNavCatType;
    }

    public void setGraphNavCatType(String graphNavCatType) {
        this.graphNavCatType = graphNavCatType;
    }
}
