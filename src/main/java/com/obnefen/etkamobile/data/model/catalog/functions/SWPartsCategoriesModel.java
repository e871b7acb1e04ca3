/*
 * Inherited tab collection plus a public currentTab index that starts at 0.
 */
package com.obnefen.etkamobile.data.model.catalog.functions;

import com.obnefen.etkamobile.data.model.BaseModel;

public final class SWPartsCategoriesModel extends BaseModel<SWPartsCategoriesTabModel>{
    public int currentTab = 0;
}
