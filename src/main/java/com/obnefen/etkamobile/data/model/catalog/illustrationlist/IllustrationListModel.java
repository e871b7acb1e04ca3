package com.obnefen.etkamobile.data.model.catalog.illustrationlist;

import com.obnefen.etkamobile.data.model.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The bt lists below are parallel to the items. Index n in each list belongs to item n.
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
        // -1 until a main group type is set. The strings start empty, not null.
        selectedMainGroupType = -1;
        mainGroupName = "";
        searchPattern = "";
        graphNavCatDesc = "";
        graphNavCatName = new ArrayList<>();
        graphNavCatType = "";
    }

    /**
     * One btref per item in item order. An empty model gives an empty list.
     */
    public ArrayList<String> getBtStringList() {
        ArrayList<String> res = new ArrayList<>();
        for (int x = 0; x < getSize(); x++) {
            res.add(getItem(x).getBtref());
        }
        return res;
    }

    /**
     * One image URL per item, same order as getBtStringList.
     */
    public ArrayList<String> getBtImgList() {
        ArrayList<String> res = new ArrayList<>();
        for (int x = 0; x < getSize(); x++) {
            res.add(getItem(x).getImgUrl());
        }
        return res;
}

    /**
     * One title per item, built from the item's name lines joined by newlines.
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
     * Stores the given list itself, not a copy. Later changes to it show here.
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
