/*
 * Exposes the interpretation status, the interpretation text and the positions list held in the
 * nested data object of a supersession response.
 */
package com.obnefen.etkamobile.data.model.web;

import com.obnefen.etkamobile.data.model.catalog.illustration.Position;

import java.util.List;

public class SupersessionResponse extends BaseResponse
{
    private Data data;

    public String getInterpretationText()
    {
        return data.interpretationText;
    }

    public int getInterpretationStatus()
    {
        return data.interpretationStatus;
    }

    /**
     * Returns the stored list itself, so the caller's changes alter this response; a null data
     * throws NullPointerException.
     */
    public List<Position> getPositions()
    {
        return data.positions;
    }

    static class Data
    {
        private int            interpretationStatus;
        private String         interpretationText;
        private List<Position> positions;
    }
}
