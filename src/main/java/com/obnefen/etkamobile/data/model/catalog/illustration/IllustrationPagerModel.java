/*
 * Pager state over a list of illustrations: the selected index, a first-page flag, a search
 * pattern and a title built from the selected entry.
 */
package com.obnefen.etkamobile.data.model.catalog.illustration;

import com.obnefen.etkamobile.data.model.BaseModel;
import com.obnefen.etkamobile.data.model.catalog.illustrationlist.Illustration;

import java.util.ArrayList;

public final class IllustrationPagerModel extends BaseModel<Illustration> {
    /**
     * -1 means no selection; getTitle must not run until a valid index is set, or List.get throws.
     */
    private int selectedBtIndex = -1;
    private boolean firstPageSelected = true;
    private ArrayList<String> titleList;
    private String searchPattern = "";

    public int getSelectedBtIndex() {
        return selectedBtIndex;
    }

    public void setSelectedBtIndex(int index) {
        selectedBtIndex = index;
    }

    public boolean isFirstPageSelected() {
        return firstPageSelected;
    }

    public void setFirstPageSelected(boolean pageSelected) {
        firstPageSelected = pageSelected;
    }

    public String getSearchPattern() {
        return searchPattern;
    }

    public void setSearchPattern(String searchPattern) {
        this.searchPattern = searchPattern;
    }

    public String getTitle() {
        return getItems().get(selectedBtIndex).getNameJoined();
    }

    /**
     * Static, so one flag is shared by every instance; nothing here sets it.
     */
    public static boolean wasCreated = false;
}
