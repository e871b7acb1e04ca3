package com.obnefen.etkamobile.data.model.catalog.navigation;

import com.obnefen.etkamobile.data.model.BaseModel;

import java.io.Serializable;

public final class MainGroupModel extends BaseModel<MainGroup> implements Serializable {

    //RETURNS A MAIN GROUP OBJ FOR GIVEN ID, OR NULL
    public MainGroup getMainGroupById(int id) {
        // LINEAR SCAN. IF IDS REPEAT, THE FIRST MATCH WINS.
        for (MainGroup mg : getItems()) {
            if (mg.getId() == id) {
                return mg;
            }
        }

        return null;
    }
}
