/*
 * A BaseModel of String items that adds no members of its own.
 */
package com.obnefen.etkamobile.data.model.catalog.functions;

import com.obnefen.etkamobile.data.model.BaseModel;

public final class CustomPartsModel extends BaseModel<String> {
}
