package com.obnefen.etkamobile.data.model.catalog.community;

import com.obnefen.etkamobile.data.model.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the pictures of a single category.
 */
public class PicturesListModel extends BaseModel<CommunityPicture> implements Serializable {
    private PictureCategory category;

    public PicturesListModel() {
        super();
    }

    public PicturesListModel(List<CommunityPicture> items, PictureCategory category){
        super();

        // Filters the given pictures down to the requested category.
        setItems(items, category);
    }


    private void setItems(List<CommunityPicture> items, PictureCategory category) {
        //we know all of the categories, so just create a sublist from the category we need
        List<CommunityPicture> newList = new ArrayList<>();

        this.category = category;

        // A null list gives an empty model whose category is still set. A picture of an unknown
        // or missing category belongs to no list.
        if(items != null)
            for(CommunityPicture picture : items){
                if(category.equals(picture.getCategory()))
                    newList.add(picture);
            }

        super.setItems(newList);
    }
}
