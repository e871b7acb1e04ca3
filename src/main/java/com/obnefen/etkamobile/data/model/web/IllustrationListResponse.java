/*
 * Response to the illustration list request. It holds the matching illustrations.
 */
package com.obnefen.etkamobile.data.model.web;

import com.obnefen.etkamobile.data.model.catalog.illustrationlist.Illustration;

import java.util.List;

/**
 * Illustration list response.
 */
public class IllustrationListResponse extends BaseResponse {
    private Data data;

    /**
     * The list itself is returned, not a copy, and data must be set.
     */
    public List<Illustration> getIllustrations() {
        return data.illustrations;
    }

    public static class Data {
        private List<Illustration> illustrations;
    }
}
