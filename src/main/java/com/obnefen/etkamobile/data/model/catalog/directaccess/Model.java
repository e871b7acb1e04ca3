/*
 * Holds a model's display name and id, readable but with no setters.
 */
package com.obnefen.etkamobile.data.model.catalog.directaccess;

public class Model {
    private String displayName;
    private String modelId;

    public String getDisplayName() {
        return displayName;
    }

    public String getModelId() {
        return modelId;
    }
}
