/*
 * Response to the part-categories request, giving its tabs.
 */
package com.obnefen.etkamobile.data.model.web;

import com.obnefen.etkamobile.data.model.catalog.functions.SWPartsCategoriesTab;

import java.util.List;

/**
 * Response of type {@link SWPartsCategoriesRequest}
 **/
public class SWPartsCategoriesResponse extends BaseResponse {
    private Data data;

    /**
     * Returns the payload list itself, not a copy; data must be non-null.
     */
    public List<SWPartsCategoriesTab> getTabs() {
        return data.tabs;
    }

    public static class Data {
        private List<SWPartsCategoriesTab> tabs;
    }
}
