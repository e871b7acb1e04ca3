/*
 * Binds a PicturesListModel to a RecyclerView, one thumbnail cell for each picture. The thumbnail
 * is fetched asynchronously through Utils, and a tap reports the bound picture to the
 * OnPictureInteractionListener given by CommunityPicturesCategoryFragment. The listener also
 * serves as the Context for image loading.
 */
package com.obnefen.etkamobile.ui.catalog.partDetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.catalog.community.CommunityPicture;
import com.obnefen.etkamobile.data.model.catalog.community.PicturesListModel;
import com.obnefen.etkamobile.util.Utils;

/**
 * {@link RecyclerView.Adapter} that can display a list of {@link CommunityPicture}.
 */
public class CommunityPictureRecyclerViewAdapter extends RecyclerView.Adapter<CommunityPictureRecyclerViewAdapter.ViewHolder> {
    /**
     * Never null: a null model passed to the constructor is replaced with an empty one, so
     * getItemCount returns 0.
     */
    private final PicturesListModel picturesListModel;
    /**
     * May be null, and the click handler checks for that before calling it.
     */
    private final CommunityPicturesCategoryFragment.OnPictureInteractionListener listener;

    public CommunityPictureRecyclerViewAdapter(PicturesListModel model, CommunityPicturesCategoryFragment.OnPictureInteractionListener listener) {
        if(model == null)
            model = new PicturesListModel();
        this.picturesListModel = model;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_pictures, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Positions beyond the model's size are skipped, which leaves the holder with its previous
        // content.
        if(picturesListModel.getSize() > position) {
            CommunityPicture picture = picturesListModel.getItem(position);
            holder.picture = picture;
            // The thumbnail URL is preferred, and the full picture URL is used only when the
            // thumbnail URL is null.
            String url = picture.getThumbUrl() == null ? picture.getUrl() : picture.getThumbUrl();
            // The listener is cast to Context, so it must be the activity itself, as set in
            // CommunityPicturesCategoryFragment.onAttach. A holder bound again meanwhile keeps the
            // newer picture.
            Utils.loadBitmapAsync((Context) listener, url, bitmap -> {
                if (holder.picture == picture) {
                    Utils.setImageOrPlaceholder(bitmap, holder.thumbnailImageView, (Context) listener);
                }
            });
            // handle item click
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler reads holder.picture at click time, so a recycled holder reports
                    // the picture it currently shows.
                    if (null != listener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        listener.onPictureInteraction(holder.picture);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The model's size, which is also the bound checked in onBindViewHolder.
        return picturesListModel.getSize();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final ImageView thumbnailImageView;
        /**
         * Set on each bind and compared by identity in the image callback to drop results from an
         * older bind.
         */
        public CommunityPicture picture;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            this.thumbnailImageView = view.findViewById(R.id.picture_thumbnail_image_view);
        }
    }
}
