/*
 * Binds a list of service-part categories to cards in a RecyclerView and reports taps back by
 * adapter position. The adapter keeps the list it was given, each holder shows only the category's
 * first name, and each card's click goes through its holder to the listener set with
 * setOnItemClickListener.
 */
package com.obnefen.etkamobile.ui.catalog.functions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.catalog.functions.SWPartsCategory;

import java.util.List;

class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.DataObjectHolder> {

    /**
     * Changes to this list reach the screen only after the adapter is notified of them.
     */
    private List<SWPartsCategory> list;
    private OnItemClickListener clickListener;

    RecyclerViewAdapter(List<SWPartsCategory> categories) {
        list = categories;
    }

    /**
     * Must be set before the first tap, because onClick calls the listener directly.
     */
    void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_swparts_category, parent, false);

        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        // Only the first name is shown. An empty name list clears the label, so a recycled
        // holder drops its old text.
        if ( !list.get(position).getName().isEmpty() )
        {
            holder.label.setText(list.get(position).getName().get(0));
        }
        else
        {
            holder.label.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView label;

        DataObjectHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.textViewCategoryName);
            // The holder handles the click itself so it can report its current adapter position.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION, which is -1, while a pending
            // layout update has not placed this holder yet.
            clickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }
}
