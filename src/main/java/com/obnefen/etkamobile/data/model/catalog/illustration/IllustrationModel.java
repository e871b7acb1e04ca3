/*
 * Holds the state of one illustration: its positions in the inherited item list, base and hotspot
 * bitmaps, image URL, selected positions and reference, a normalized string, and flags for open
 * lists, visibility, init, orientation change and a busy hotspot puller. setItems stamps the
 * current brand code onto each position before storing them, and getSelectedParts maps selected
 * hotspot ids back to the positions that carry them. The other members are plain accessors without
 * checks.
 */
package com.obnefen.etkamobile.data.model.catalog.illustration;

import android.graphics.Bitmap;

import com.obnefen.etkamobile.data.model.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class IllustrationModel extends BaseModel<Position> implements Serializable {
    private List<Position> selectedPositions;
    private Bitmap hotSpotPic;
    private Bitmap basePic;
    /**
     * Starts true, unlike the other flags, which start false.
     */
    private boolean imageValid = true;
    private boolean isPartsListOpen = false;
    private boolean isHotspotListOpen;
    private boolean isVisibleToUser;
    private boolean initDone;
    private boolean orientationChangePending;
    private boolean mainImageSet;
    /**
     * Volatile, so a change made on one thread is seen by reads on other threads; it is the only
     * field here with that guarantee.
     */
    private volatile boolean isHotspotPullerBusy = false;
    private String selectedBtref;
    private String imgUrl;
    private String normalizedBt;

    /**
     * Writes currentBrandCode into each given Position before handing the list to the inherited
     * setItems, so the passed objects are changed in place; an empty list skips the loop.
     */
    public void setItems(List<Position> items, String currentBrandCode) {
        for (Position p : items) {
            p.setBrandCode(currentBrandCode);
        }
        super.setItems(items);
    }

    /**
     * Returns, in item order, every stored position that owns at least one of the selected hotspot
     * ids. For example, a position with hotspots [h1, h2] and selectedIds [h2, h1] is added once,
     * because the break leaves the inner loop on the first match. Empty selectedIds give an empty
     * list.
     */
    public List<Position> getSelectedParts(List<String> selectedIds) {
        List<Position> selPartsList = new ArrayList<>();
        for (Position p : this.getItems()) {
            for (String id : selectedIds) {
                if (p.getHotspotIds().contains(id)) {
                    selPartsList.add(p);
                    break;
                }
            }
        }
        return selPartsList;
    }

    /**
     * Delegates to the inherited clearCollection; the bitmaps and flags here are left as they are.
     */
    @Override
    public void cleanUp() {
        this.clearCollection();
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public Bitmap getHotSpotPic() {
        return hotSpotPic;
    }

    public void setHotSpotPic(Bitmap hotSpotPic) {
        this.hotSpotPic = hotSpotPic;
    }

    public List<Position> getSelectedPositions() {
        return selectedPositions;
    }

    public void setSelectedPositions(List<Position> selectedParts) {
        this.selectedPositions = selectedParts;
    }

    public Bitmap getBasePic() {
        return basePic;
    }

    public void setBasePic(Bitmap basePic) {
        this.basePic = basePic;
    }

    public boolean isImageValid() {
        return imageValid;
    }

    public void setImageValid(boolean isValid) {
        this.imageValid = isValid;
    }

    public boolean isPartsListOpen() {
        return isPartsListOpen;
    }

    public void setPartsListOpen(boolean partsListOpen) {
        this.isPartsListOpen = partsListOpen;
    }

    public boolean isVisibleToUser() {
        return isVisibleToUser;
    }

    public void setVisibleToUser(boolean visible) {
        isVisibleToUser = visible;
    }

    public boolean isInitDone() {
        return initDone;
    }

    public void setInitDone(boolean initDone) {
        this.initDone = initDone;
    }

    public boolean isOrientationChangePending() {
        return orientationChangePending;
    }

    public void setOrientationChangePending(boolean orientationChangePending) {
        this.orientationChangePending = orientationChangePending;
    }

    public boolean isHotspotListOpen() {
        return isHotspotListOpen;
    }

    public void setHotspotListOpen(boolean hotspotsListOpen) {
        this.isHotspotListOpen = hotspotsListOpen;
    }

    public boolean isHotspotPullerBusy() {
        return isHotspotPullerBusy;
    }

    public void setHotspotPullerBusy(boolean hotspotPullerBusy) {
        isHotspotPullerBusy = hotspotPullerBusy;
    }

    public String getSelectedBtRef() {
        return selectedBtref;
    }

    public void setSelectedBtRef(String selBtRef) {
        this.selectedBtref = selBtRef;
    }

    public boolean isMainImageSet() {
        return mainImageSet;
    }

    public void setMainImageSet(boolean mainImageSet) {
        this.mainImageSet = mainImageSet;
    }

    public void setNormalizedBt(String normalizedBt) {
        this.normalizedBt = normalizedBt;
    }

    public String getNormalizedBt() {
        return normalizedBt;
    }

}
