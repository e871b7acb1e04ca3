/*
 * Extends Position with the fields that fitting parts need: optional and invalid flags, the two
 * position texts btPos and btPs, the pieces text btstk, a type, and the quantity the user chooses.
 * Three constructors build it from raw values, from an existing Position, or empty.
 */
package com.obnefen.etkamobile.data.model.catalog.fittingparts;

import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.util.Utils;

import java.io.Serializable;
import java.util.List;

public class FittingPartsPosition extends Position implements Serializable {

    /**
     * Boxed Booleans: a setter given null makes the getter return null, which throws once unboxed,
     * as in FittingPartsModel.setupPartsMap.
     */
    private Boolean optional = false;
    private Boolean isInvalid = false;
    private String btPos = "";
    private String btPs = "";
    /**
     * Starts at 1; FittingPartsModel overwrites it from quantityNeeded or btstk.
     */
    private int chosenQuantity = 1;
    /**
     * Starts as "O"; FittingPartsModel puts an optional part of type "P" into the proposed group.
     */
    private String type = "O";
    private String btstk = "";

    public FittingPartsPosition(String partNumber,
                                String designation,
                                String remarks,
                                String poz,
                                String diagramNo,
                                String fixture,
                                List<String> quantityNeeded,
                                String replaced,
                                String supersessions,
                                String supersessionText,
                                String enquiry,
                                String order,
                                boolean ordered,
                                boolean deleted,
                                String imgUrl,
                                String thumbUrl,
                                String enlargedImgUrl) {

        // Remarks, replaced and supersessions arrive as newline-separated text and go to Position
        // as lists through Utils.splitNewLinedStringToList.
        super(partNumber,
                designation,
                Utils.splitNewLinedStringToList(remarks),
                poz,
                diagramNo,
                fixture,
                quantityNeeded,
                Utils.splitNewLinedStringToList(replaced),
                Utils.splitNewLinedStringToList(supersessions),
                supersessionText,
                enquiry,
                order,
                ordered,
                deleted,
                imgUrl,
                thumbUrl,
                enlargedImgUrl);
    }

    public FittingPartsPosition(Position originalPosition) {
        super(originalPosition);
        // The copy keeps the source's page position as btPos, which getBtPos returns while it is
        // not empty.
        this.btPos = originalPosition.getPagePosition();
    }

    public FittingPartsPosition() {
        super();
    }

    public String getBtPos() {
        // An empty btPos falls back to btPs, which also starts empty, so two empty values give "";
        // a null btPos throws here.
        if (this.btPos.isEmpty()) {
            return btPs;
        } else {
            return btPos;
        }
    }

    public void setBtPos(String btPos) {
        this.btPos = btPos;
    }

    public String getBtStk() {
        return btstk;
    }

    public void setBtStk(String btstk) {
        this.btstk = btstk;
    }

    public int getChosenQuantity() {
        return chosenQuantity;
    }

    public void setChosenQuantity(int chosenQuantity) {
        this.chosenQuantity = chosenQuantity;
    }

    public Boolean isOptional() {
        return optional;
    }

    public void setOptional(Boolean optional) {
        this.optional = optional;
    }

    public Boolean isInvalid() {
        return isInvalid;
    }

    public void setInvalid(Boolean invalid) {
        isInvalid = invalid;
    }

    public String getType() {
        return type;
    }
}
