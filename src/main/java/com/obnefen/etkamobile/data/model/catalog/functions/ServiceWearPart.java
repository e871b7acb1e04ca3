/*
 * A Position extended with a separate illustration position string, empty by default, and a
 * settable chosen quantity that starts at zero.
 */
package com.obnefen.etkamobile.data.model.catalog.functions;

import com.obnefen.etkamobile.data.model.catalog.illustration.Position;

public class ServiceWearPart extends Position {

    private String btps = "";
    private int chosenQuantity;

    public ServiceWearPart() {

    }

    /**
     * Returns btps, not the inherited page position.
     */
    public String getIllustrationPosition() {
        return btps;
    }

    public int getChosenQuantity() {
        return chosenQuantity;
    }

    public void setChosenQuantity(int quantity) {
        this.chosenQuantity = quantity;
    }

}
