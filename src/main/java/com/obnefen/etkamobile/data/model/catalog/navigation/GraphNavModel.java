package com.obnefen.etkamobile.data.model.catalog.navigation;

import android.graphics.Bitmap;

import com.obnefen.etkamobile.data.model.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * HOLDS THE ZONES AND BITMAPS FOR THE GRAPHICAL NAVIGATION. SELECTEDZONES IS NULL UNTIL IT IS
 * FIRST COMPUTED OR CLEARED. THE BITMAPS ARE NOT SERIALIZED AND ARE NULL IN A DESERIALIZED COPY.
 */
public final class GraphNavModel extends BaseModel<Zone> implements Serializable {
    private ImageConfig imgConfigs;
    private transient Bitmap basePicFront;
    private transient Bitmap basePicBack;
    private transient Bitmap hotSpotPic;
    private transient Bitmap togglePicFront;
    private transient Bitmap togglePicBack;
    private List<Zone> selectedZones;

    //RETURNS LOADED IMG CONFIG OBJ
    public ImageConfig getImgConfigs() {
        return imgConfigs;
    }

    public void setImgConfigs(ImageConfig imgConfigs) {
        this.imgConfigs = imgConfigs;
    }

    //RETURNS BASE BACKGROUND PIC FRONT
    public Bitmap getBasePicFront() {
        return basePicFront;
    }

    public void setBasePicFront(Bitmap basePicFront) {
        this.basePicFront = basePicFront;
    }

    //RETURNS BASE BACKGROUND PIC BACK
    public Bitmap getBasePicBack() {
        return basePicBack;
    }

    public void setBasePicBack(Bitmap basePicBack) {
        this.basePicBack = basePicBack;
    }

    //RETURNS HOTSPOT PIC
    public Bitmap getHotspotPic() {
        return hotSpotPic;
    }

    public void setHotspotPic(Bitmap hotSpotPic) {
        this.hotSpotPic = hotSpotPic;
    }

    //RETURNS TOGGLE GROUP FOR BACK DIAGRAM
    public Bitmap getTogglePicBack() {
        return togglePicBack;
    }

    public void setTogglePicBack(Bitmap togglePicBack) {
        this.togglePicBack = togglePicBack;
    }

    //RETURNS TOGGLE GROUP FOR FRONT DIAGRAM
    public Bitmap getTogglePicFront() {
        return togglePicFront;
    }

    public void setTogglePicFront(Bitmap togglePicFront) {
        this.togglePicFront = togglePicFront;
    }

    //SETS AVAILABLE ZONE LIST FOR A BASE IMG
    public void setZones(List<Zone> zones) {
        setItems(zones);
    }

    //RETURNS WHICH TYPE OF NAV PIC IS DEFAULT, EITHER FRONT OR BACK
    public GraphNavPicType getDefaultImgType() {
        GraphNavPicType type = GraphNavPicType.FRONT;

        // ONLY THE EXACT VALUE "back" SELECTS BACK. ANY OTHER VALUE, INCLUDING NULL, MEANS FRONT.
        if ("back".equals(imgConfigs.getDefaultView())) {
            type = GraphNavPicType.BACK;
        }
        return type;
    }

    //RETURNS A LIST OF SELECTED ZONES BASED ON CATEGORIES
    public List<Zone> getSelectedZones(List<String> categories) {
        // EACH CALL REPLACES THE STORED SELECTION.
        selectedZones = new ArrayList<>();

        // RESULT ORDER FOLLOWS CATEGORIES FIRST, THEN ZONES. A ZONE MATCHED BY TWO CATEGORIES IS
        // ADDED TWICE.
        for (String activeCat : categories) {
            for (Zone zone : getItems()){
                // A ZONE WITH A NULL CATEGORY THROWS HERE.
                if (zone.getCategory().equals(activeCat)) {
                    selectedZones.add(zone);
                } else if (("00" + zone.getCategory()).equals(activeCat)){
                    selectedZones.add(zone);
                }
            }
        }

        return selectedZones;
    }

    //RETURN SELECTED ZONE LIST
    public List<Zone> getSelectedZones() {
        return selectedZones;
    }

    public void clearSelectedZones() {
        selectedZones = new ArrayList<>();
    }

    //CHECKS FOR VALID IMAGE CONFIG
    public boolean hasImageConfig() {
        return imgConfigs != null && imgConfigs.getBack() != null && imgConfigs.getFront() != null &&
                imgConfigs.getDefaultView() != null;
    }

    //CHECKS IF HOTSPOT PIC IS SET
    public boolean hasHotspotPic() {
        return hotSpotPic != null;
    }

    @Override
    public void cleanUp() {
        basePicBack = null;
        basePicFront = null;
        togglePicBack = null;
        togglePicFront = null;
        hotSpotPic = null;
        imgConfigs = null;
        selectedZones = null;

        clearSelectedZones();
        super.cleanUp();
    }

    public enum GraphNavPicType {
        FRONT, BACK
    }
}
