package com.obnefen.etkamobile.data.model.catalog.directaccess;

import com.obnefen.etkamobile.data.model.BaseModel;

/**
 * Represents the direct access parts root model.
 * This is just a list of strings.
 */
public final class DirectAccessModel extends BaseModel<String> {
}
