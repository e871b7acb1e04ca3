/*
 * Groups the fitting parts of one original part for display. setItems stores the parts, giving
 * each part that lacks a brand code the given code and a starting quantity. setupPartsMap then
 * sorts the parts into up to four groups under consecutive integer keys from 0 (original,
 * replacements, optional, proposed) and records whether any part needs supersessions.
 * setOriginalPart must run before setupPartsMap, and the group getters reflect only the last
 * setupPartsMap call.
 */
package com.obnefen.etkamobile.data.model.catalog.fittingparts;

import com.obnefen.etkamobile.data.model.BaseModel;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FittingPartsModel extends BaseModel<FittingPartsPosition> implements Serializable {

    /**
     * Default group keys. setupPartsMap starts from them again on every call, renumbers them and
     * sets the key of a missing group to -1.
     */
    private int indexOriginal = 0;
    private int indexOptional = 2;
    private int indexProposedParts = 3;
    private int indexReplacement = 1;

    /**
     * Maps each group key to its parts; it is created empty in the constructor and rebuilt by each
     * setupPartsMap call.
     */
    private Map<Integer, List<FittingPartsPosition>> fittingPartsMap;
    private FittingPartsPosition originalPart;
    /**
     * Only ever ORed to true inside setupPartsMap, so once set it stays true across later calls
     * until the setter clears it.
     */
    private boolean shouldRequestSupersessions;


    public FittingPartsModel() {
        super();
        fittingPartsMap = new HashMap<>();
    }

    /**
     * A part without a brand code takes its quantity from the first quantityNeeded entry, e.g. ["3
     * "] gives 3; any failure, such as an empty or null list or non-numeric text, gives 1. All
     * items then become the model's items, and a null list throws.
     */
    public void setItems(List<FittingPartsPosition> items, String brandCode) {
        getItems().clear();
        for (FittingPartsPosition item : items) {
            // items that already carry a brand code are left untouched
            if (item.getBrandCode() != null && !item.getBrandCode().isEmpty())
                continue;
            item.setBrandCode(brandCode);
            try {
                item.setChosenQuantity(Integer.parseInt(item.getQuantityNeeded().get(0).trim()));
            } catch (Exception e) {
                item.setChosenQuantity(1);
            }
        }
        getItems().addAll(items);
    }

    public void setupPartsMap() {
        fittingPartsMap.clear();
        indexOriginal = 0;
        indexReplacement = 1;
        indexOptional = 2;
        indexProposedParts = 3;

        List<FittingPartsPosition> optionalParts = new ArrayList<>();
        List<FittingPartsPosition> proposedParts = new ArrayList<>();
        List<FittingPartsPosition> replacementParts = new ArrayList<>();

        for (FittingPartsPosition part : getItems()) {
            // Each part starts at its numeric pieces value, e.g. " 2 " gives 2, and at 1 for text
            // that is not a number. The screen then keeps what the user chooses.
            try {
                part.setChosenQuantity(Integer.parseInt(part.getBtStk().trim()));
            } catch (NumberFormatException e) {
                part.setChosenQuantity(1);
            }

            // isOptional returns a Boolean, so a null flag throws when unboxed here. Optional
            // parts of type "P" are proposed, other optional parts stay optional, and every other
            // part is marked selected and counted as a replacement.
            if (part.isOptional()) {
                if ("P".equals(part.getType())) {
                    proposedParts.add(part);
                } else {
                    optionalParts.add(part);
                }
            } else {
                part.setSelected(true);
                replacementParts.add(part);
            }

            shouldRequestSupersessions = shouldRequestSupersessions || part.hasSupersession();
        }

        // originalPart must be set first; otherwise this line throws a NullPointerException.
        shouldRequestSupersessions = shouldRequestSupersessions || originalPart.hasSupersession();

        // The original always sits at key 0, alone in a new list.
        fittingPartsMap.put(indexOriginal, new ArrayList<>(Arrays.asList(originalPart)));
        // empty groups are skipped and the following groups move up one index
        if (!replacementParts.isEmpty()) {
            fittingPartsMap.put(indexReplacement, replacementParts);
        } else {
            // Without replacements, each later group moves up one: proposed to 2, optional to 1,
            // replacement to -1.
            indexProposedParts = indexOptional;
            indexOptional = indexReplacement;
            indexReplacement = -1;
        }
        if (!optionalParts.isEmpty()) {
            fittingPartsMap.put(indexOptional, optionalParts);
        } else {
            // Proposed takes the optional key. With no replacements and no optional parts,
            // proposed goes from 3 to 2 to 1, so the keys stay 0 and 1.
            indexProposedParts = indexOptional;
            indexOptional = -1;
        }

        if (!proposedParts.isEmpty()) {
            fittingPartsMap.put(indexProposedParts, proposedParts);
        } else {
            indexProposedParts = -1;
        }
    }

    public boolean shouldRequestSupersessions() {
        return shouldRequestSupersessions;
    }

    public void setShouldRequestSupersessions(boolean shouldRequestSupersessions) {
        this.shouldRequestSupersessions = shouldRequestSupersessions;
    }

    public Map<Integer, List<FittingPartsPosition>> getFittingPartsMap() {
        if (fittingPartsMap == null && getSize() > 0) {
            setupPartsMap();
        }
        return fittingPartsMap;
    }

    public FittingPartsPosition getOriginalPart() {
        return originalPart;
    }

    public void setOriginalPart(Position originalPart) {
        this.originalPart = new FittingPartsPosition(originalPart);
        this.originalPart.setSelected(true);
    }

    public int getIndexOriginal() {
        return indexOriginal;
    }

    public int getIndexOptional() {
        return indexOptional;
    }

    public int getIndexProposed() {
        return indexProposedParts;
    }

    public int getIndexReplacement() {
        return indexReplacement;
    }

    /**
     * Reads the map directly, so it gives null before setupPartsMap has run.
     */
    public List<FittingPartsPosition> getOriginalParts() {
        return fittingPartsMap.get(indexOriginal);
    }

    public List<FittingPartsPosition> getReplacementParts() {
        // A missing group yields a new empty list; adding to it leaves the model unchanged.
        if (fittingPartsMap.containsKey(indexReplacement)) {
            return fittingPartsMap.get(indexReplacement);
        } else {
            return new ArrayList<>();
        }
    }

    public List<FittingPartsPosition> getOptionalParts() {
        if (fittingPartsMap.containsKey(indexOptional)) {
            return fittingPartsMap.get(indexOptional);
        } else {
            return new ArrayList<>();
        }
    }

    public List<FittingPartsPosition> getProposedParts() {
        if (fittingPartsMap.containsKey(indexProposedParts)) {
            return fittingPartsMap.get(indexProposedParts);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * These setters move a group's key without touching the map, so the getters then read whatever
     * list sits under the new key.
     */
    public void setIndexOriginal(int indexOriginal) {
        this.indexOriginal = indexOriginal;
    }

    public void setIndexOptional(int indexOptional) {
        this.indexOptional = indexOptional;
    }

    public void setIndexProposedParts(int indexProposedParts) {
        this.indexProposedParts = indexProposedParts;
    }

    public void setIndexReplacement(int indexReplacement) {
        this.indexReplacement = indexReplacement;
    }
}
