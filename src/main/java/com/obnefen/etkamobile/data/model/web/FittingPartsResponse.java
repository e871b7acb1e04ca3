/*
 * Response to the fitting-parts request, listing fitting-part positions.
 */
package com.obnefen.etkamobile.data.model.web;

import com.obnefen.etkamobile.data.model.catalog.fittingparts.FittingPartsPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of type {@link FittingPartsRequest}
 **/
public class FittingPartsResponse extends BaseResponse {
    private Data data;

    /**
     * Returns a fresh ArrayList, so callers may change it without affecting the response; it needs
     * data and positions to be non-null.
     */
    public ArrayList<FittingPartsPosition> getPositions() {
        return new ArrayList<>(data.positions);
    }

    public static class Data {
        private List<FittingPartsPosition> positions;
    }
}
