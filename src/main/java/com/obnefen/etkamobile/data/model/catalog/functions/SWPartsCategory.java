/*
 * Serializable category entry with a type string and a list of name lines.
 */
package com.obnefen.etkamobile.data.model.catalog.functions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SWPartsCategory implements Serializable {
    private String type;
    private List<String> name;

    /**
     * Defaults avoid nulls: type is empty and name is an empty mutable list.
     */
    public SWPartsCategory() {
        type = "";
        name = new ArrayList<>();
    }

    public SWPartsCategory(List<String> name, String type) {
        this.type = type;
        this.name = name;
    }

    public List<String> getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
