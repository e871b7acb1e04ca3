/*
 * Holds a type record whose name falls back to the first modelBez entry.
 */
package com.obnefen.etkamobile.data.model.catalog.directaccess;

import java.util.List;

public class EpisType {
    private String verkKz;
    private String episName;
    private String episType;
    private String engineCode;
    private String transmissionCode;

    private List<String> modelBez;

    public String getEpisName() {
        // Only a null episName falls back; an empty string is returned as is, and a null or empty
        // list gives null.
        if(episName == null && modelBez != null && !modelBez.isEmpty())
            return modelBez.get(0);

        return episName;
    }

    public String getEpisType() {
        return episType;
    }

}
