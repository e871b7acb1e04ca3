/*
 * Models a supersession: a list of positions with one of four states and an interpret text, both
 * fixed by the constructor. States convert to and from the integers 0 to 3 through
 * stateFromInteger and getStateAsInteger.
 */
package com.obnefen.etkamobile.data.model.catalog;

import com.obnefen.etkamobile.data.model.BaseModel;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;

import java.io.Serializable;
import java.util.List;

public class SupersessionModel extends BaseModel<Position> implements Serializable {

    private String mInterpretText;
    private SupersessionState mState;

    public SupersessionModel(SupersessionState state, String interpretText) {
        super();
        this.mInterpretText = interpretText;
        this.mState = state;
    }

    /**
     * Any integer outside 0 to 3 maps to COMPLEX, e.g. 7 or -1 gives COMPLEX, while 3 gives
     * URGENT.
     */
    public static SupersessionState stateFromInteger(int state) {
        switch (state) {
            case 0: return SupersessionState.DROPPED;
            case 1: return SupersessionState.NEW_PART;
            case 2: return SupersessionState.COMPLEX;
            case 3: return SupersessionState.URGENT;
        }

        return SupersessionState.COMPLEX;
    }

    public String getInterpretText() {
        return mInterpretText;
    }

    public SupersessionState getState() {
        return mState;
    }

    public int getStateAsInteger() {
        switch (getState()) {
            case DROPPED: return 0;
            case NEW_PART: return 1;
            case COMPLEX: return 2;
            case URGENT: return 3;
            default: return 2;
        }
    }

    /**
     * Fills the list that getItems returns in place; a null argument throws from addAll.
     */
    @Override
    public void setItems(List<Position> items) {
        getItems().clear();
        getItems().addAll(items);
    }

    public enum SupersessionState {
        DROPPED, NEW_PART, COMPLEX, URGENT
    }
}
