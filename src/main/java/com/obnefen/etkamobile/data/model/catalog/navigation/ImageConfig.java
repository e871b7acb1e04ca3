/*
 * Groups a front and a back image entry with a default view string; GraphNavModel treats only
 * "back" as the back view, anything else as front.
 */
package com.obnefen.etkamobile.data.model.catalog.navigation;

import java.io.Serializable;

public class ImageConfig implements Serializable {
    private FrontBackImage front;
    private FrontBackImage back;
    private String defaultView;

    public String getDefaultView() {
        return defaultView;
    }

    public FrontBackImage getBack() {
        return back;
    }

    public FrontBackImage getFront() {
        return front;
    }
}
