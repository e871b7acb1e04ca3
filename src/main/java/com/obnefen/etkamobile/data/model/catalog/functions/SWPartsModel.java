/*
 * BaseModel of ServiceWearPart items plus public strings for a category's tab id, type and name.
 */
package com.obnefen.etkamobile.data.model.catalog.functions;

import com.obnefen.etkamobile.data.model.BaseModel;

import java.io.Serializable;

public final class SWPartsModel extends BaseModel<ServiceWearPart> implements Serializable {
    public String categoryTabId;
    public String categoryType;
    public String categoryName;
}
