/*
 * Models one parts-list entry: part number, name, quantity, notice and model lines, prices and
 * currency, illustration reference and link, hotspot ids, and stock and depot state. Multi-line
 * fields are held as lists and exposed both raw and joined with newlines. Prices are kept as given
 * but read with commas as decimal separators, and the above-zero checks turn commas back into dots
 * before parsing. Depot state is an enum converted to and from the integer codes 0, 1, 2, 3 and 8.
 * Equality and hashing use only the part number and model list.
 */
package com.obnefen.etkamobile.data.model.catalog.illustration;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Position implements Serializable {

    /**
     * Depot state of a part; depotStateFromInteger and getDepotStateAsInteger map it to and from
     * the codes 0, 1, 2, 3 and 8.
     */
    public enum PartDepotState {
        FUNCTION_NOT_AVAILABLE,
        SUFFICIENT_DEPOT,
        INSUFFICIENT_DEPOT,
        NOT_IN_DEPOT,
        OTHER_DEPOT
    }

    private String imageUrl = "";
    private List<String> name = new ArrayList<>();
    private List<String> quantity = new ArrayList<>();
    private String formattedTnr = "";
    private String actualFormattedTnr = "";
    private String positionId = "";
    private boolean selected;
    private String tnr = "";
    private String prefix = "";
    private String price = "";
    private String currency = "";
    private List<String> notice = new ArrayList<>();
    private List<String> model = new ArrayList<>();
    private String btref = "";
    private String pos = "";
    private List<String> hotspotIds = new ArrayList<>();
    private String brandCode = "";
    private String illustrationLink = "";
    private String location = "";
    private String stockState = "";
    private String dealerPrice = "";
    private String mountingTime = "";
    /**
     * Starts as FUNCTION_NOT_AVAILABLE, which maps to code 0.
     */
    private PartDepotState depotState = PartDepotState.FUNCTION_NOT_AVAILABLE;
    private boolean interpretation;
    private boolean hasFittingParts;
    private boolean orderable = false;



    public Position() {
    }

    /**
     * Stores the lists as given, without copying them; prefix is trimmed and must not be null.
     */
    public Position(String brandCode, String prefix, List<String> name, String tnr, String formattedTnr, String actualBsvTnr, List<String> quantityNeeded,
                    List<String> notice,
                    List<String> model, String btRef,
                    String pos, String partPrice, boolean orderable, boolean hasInterpretation, String illustrationLink, String currency, String imageUrl) {

        this.brandCode = brandCode;
        this.prefix = prefix.trim();
        this.name = name;
        this.tnr = tnr;
        this.formattedTnr = formattedTnr;
        this.actualFormattedTnr = actualBsvTnr;
        this.setQuantityNeeded(quantityNeeded);
        this.setRemarks(notice);
        this.setModel(model);

        // Falls back to illustrationLink for the reference. A null btRef takes the link or, if the
        // link is null too, an empty string; an empty btRef takes the link when the link is
        // non-null. For example, btRef "" with link "L7" gives "L7".
        this.btref = btRef;
        if (this.btref == null) {
            if (illustrationLink != null)
                this.btref = illustrationLink;
            else
                this.btref = "";
        } else {
            if (this.btref.isEmpty() && illustrationLink != null)
                this.btref = illustrationLink;
        }
        this.pos = pos;
        this.price = partPrice;
        this.orderable = orderable;
        this.interpretation = hasInterpretation;
        this.illustrationLink = illustrationLink;
        this.currency = currency;
        this.imageUrl = imageUrl;
    }

    /**
     * Copies scalar fields and shares the list objects of copy (name, quantity, notice, model)
     * rather than duplicating them; selected, positionId, hotspotIds and mountingTime keep their
     * defaults.
     */
    public Position(Position copy) {
        this.name = copy.name;
        this.brandCode = copy.getBrandCode();
        this.prefix = copy.getPrefix().trim();
        this.tnr = copy.getPartNumber();
        this.formattedTnr = copy.getFormattedPartnumber();
        this.actualFormattedTnr = copy.getActualFormattedTnr();
        this.quantity = copy.getQuantityNeeded();
        this.notice = copy.getNotice();
        this.setModel(copy.getModel());
        this.btref = copy.getIllustrationReference();
        this.pos = copy.getPagePosition();
        this.price = copy.getPrice();
        this.currency = copy.getCurrency();
        this.dealerPrice = copy.getDealerPrice();
        this.orderable = copy.isOrderable();
        this.interpretation = copy.hasSupersession();
        this.illustrationLink = copy.getBtLink();
        this.location = copy.getLocation();
        this.depotState = copy.getDepotState();
        this.stockState = copy.getStockState();
        this.hasFittingParts = copy.hasFittingParts();
        this.interpretation = copy.hasSupersession();
        this.imageUrl = copy.getImageUrl();
    }

    /**
     * Unknown codes, such as 5 or a negative value, fall to FUNCTION_NOT_AVAILABLE, so
     * getDepotStateAsInteger turns them into 0.
     */
    public static PartDepotState depotStateFromInteger(int state)
    {
        switch (state)
        {
            case 0:
                return PartDepotState.FUNCTION_NOT_AVAILABLE;
            case 1:
                return PartDepotState.SUFFICIENT_DEPOT;
            case 2:
                return PartDepotState.INSUFFICIENT_DEPOT;
            case 3:
                return PartDepotState.NOT_IN_DEPOT;
            case 8:
                return PartDepotState.OTHER_DEPOT;
            default:
                return PartDepotState.FUNCTION_NOT_AVAILABLE;
        }
    }

    public void setHasInterpretation(){
        interpretation = true;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * First name line, or an empty string when there are none.
     */
    public String getTitle() {
        String partName;

        if (name.size() > 0) {
            partName = name.get(0);
        } else {
            partName = "";
        }
        return partName;
    }

    /**
     * Joins the notice lines with newlines; an empty list gives an empty string.
     */
    public String getNoticeJoined() {
        return TextUtils.join("\n", notice);
    }

    private void setRemarks(List<String> notice) {
        this.notice = notice;
    }

    public List<String> getNotice() {
        return notice;
    }

    public List<String> getModel() {
        return model;
    }

    private void setModel(List<String> model) {
        this.model = model;
    }

    public String getModelJoined() {
        return TextUtils.join("\n", model);
    }

    public String getPartNumber() {
        return tnr;
    }

    public void setPartNumber(String tnr) {
        this.tnr = tnr;
    }

    /**
     * Strips every space, so "12 345 6" becomes "123456".
     */
    public String getPartNumberNoBlanks() {
        return tnr.replace(" ","");
    }

    public List<String> getName() {
        return name;
    }

    public String getPagePosition() {
        return pos;
    }

    public String getIllustrationReference() {
        return btref;
    }

    public void setBtref(String btref) {
        this.btref = btref;
    }

    public String getQuantityNeededJoined() {
        return TextUtils.join("\n", quantity);
    }

    public String getBrandCode() {
        return brandCode;
    }

    public void setBrandCode(String brandCode) {
        this.brandCode = brandCode;
    }

    /**
     * Swaps dots for commas on read only; the stored value keeps its dots, so "12.50" is returned
     * as "12,50".
     */
    public String getPrice() {
        return price.replace(".", ",");
    }

    /**
     * Parses the comma form from getPrice back with a dot: "12.50" reads as "12,50", becomes
     * "12.50" and parses to 12.5, so the result is true. Empty, zero, negative or unparsable
     * prices give false; a price with both separators, such as "1,234.50", turns into "1.234.50"
     * and fails to parse.
     */
    public boolean isPriceAboveZero(){
        if (!getPrice().isEmpty()) {
            String priceStr = getPrice().trim();
            if (!priceStr.isEmpty()) {
                if (priceStr.contains(",")) {
                    priceStr = priceStr.replace(",", ".");
                }
                try {
                    return Double.parseDouble(priceStr) > 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        return false;
    }

    public boolean isOrderable() {
        return orderable;
    }

    public boolean hasSupersession() {
        return interpretation;
    }

    public String getBtLink() {
        return illustrationLink;
    }

    public String getDealerPrice() {
        return dealerPrice;
    }

    public void setDealerPrice(String dealerPrice) {
        this.dealerPrice = dealerPrice;
    }

    /**
     * Same check on the dealer price, which is used as stored with no dot-to-comma step; it must
     * not be null, since trim runs first.
     */
    public boolean isDealerPriceAboveZero() {
        String priceStr = getDealerPrice().trim();
        if (!priceStr.isEmpty()) {
            if (priceStr.contains(",")) {
                priceStr = priceStr.replace(",", ".");
            }
            try {
                return Double.parseDouble(priceStr) > 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public String getStockState() {
        return stockState;
    }

    public void setStockState(String stockState) {
        this.stockState = stockState;
    }

    public PartDepotState getDepotState() {
        return depotState;
    }

    public void setDepotState(PartDepotState depotState) {
        this.depotState = depotState;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }


    /**
     * Splits a combined price on single spaces: "12.50 EUR" leaves price "12.50" and currency
     * "EUR". A single token leaves both fields unchanged, as does a double space, because the
     * second token is then empty; tokens past the second are dropped.
     */
    public void convertPricing(){
        String[] priceSplit = price.trim().split(" ");
        if (priceSplit.length > 1){
            if (!priceSplit[1].isEmpty()){
                price = priceSplit[0];
                currency = priceSplit[1];
            }
        }

    }

    public boolean hasFittingParts() {
        return hasFittingParts;
    }

    public void setHasFittingParts(boolean hasFittingParts) {
        this.hasFittingParts = hasFittingParts;
    }


    /**
     * Two positions are equal when their model lists and part numbers match, whatever their other
     * fields; subclasses such as ServiceWearPart compare the same way. Both fields must be
     * non-null.
     */
    @Override
    public boolean equals(Object o) {

        if (o instanceof Position) {
            Position other = (Position) o;
            if (other.model.equals(this.model) && other.tnr.equals(this.tnr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Combines the same two fields as equals, so equal positions always get equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + model.hashCode();
        result = 37 * result + tnr.hashCode();
        return result;
    }

    /**
     * Inverse of depotStateFromInteger; FUNCTION_NOT_AVAILABLE reaches 0 through the default
     * branch.
     */
    public int getDepotStateAsInteger() {
        switch (this.getDepotState()) {
            case SUFFICIENT_DEPOT:
                return 1;
            case INSUFFICIENT_DEPOT:
                return 2;
            case NOT_IN_DEPOT:
                return 3;
            case OTHER_DEPOT:
                return 8;
            default:
                return 0;
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<String> getQuantityNeeded() {
        return quantity;
    }

    public void setQuantityNeeded(List<String> quantity) {
        this.quantity = quantity;
    }

    public String getFormattedPartnumber() {
        return formattedTnr;
    }

    public String getActualFormattedTnr() {
        return actualFormattedTnr;
    }

    /**
     * Name lines joined by newlines.
     */
    public String getNameJoined() {
        return TextUtils.join("\n", name);
    }

    /**
     * Returns the same value as isSelected.
     */
    public boolean getSelected() {
        return selected;
    }

    public boolean isSelected(){
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPositionId() {
        return positionId;
    }

    public List<String> getHotspotIds() {
        return hotspotIds;
    }

    public String getMountingTime() {
        return mountingTime;
    }

    public String getBtref() {
        return btref;
    }

}
