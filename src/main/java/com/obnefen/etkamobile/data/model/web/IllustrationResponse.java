/*
 * Response to an illustration request, holding the image URL and its positions.
 */
package com.obnefen.etkamobile.data.model.web;

import com.obnefen.etkamobile.data.model.catalog.illustration.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of type {@link IllustrationRequest}
 **/
public class IllustrationResponse extends BaseResponse {
    private Data data;

    public String getImgUrl() {
        return data.imgUrl;
    }

    /**
     * Copies the positions, so caller changes don't reach the response; data and positions must be
     * non-null.
     */
    public ArrayList<Position> getPositions() {
        return new ArrayList<>(data.positions);
    }

    public static class Data {
        private String imgUrl;
        private List<Position> positions;
    }
}
