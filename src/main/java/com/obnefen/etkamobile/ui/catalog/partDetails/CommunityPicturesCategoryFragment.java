/*
 * Shows one picture category as a horizontally scrolling list or grid. newInstance stores the
 * picture list and a row count in the arguments, and onCreate reads them back, keeping the
 * defaults when a key is absent. onAttach requires the host context to implement
 * OnPictureInteractionListener and keeps it as the listener. onCreateView then builds the layout
 * manager from the row count and hands the list and listener to a
 * CommunityPictureRecyclerViewAdapter. Because onAttach runs before onCreateView, the adapter
 * receives the listener that is set at that point.
 */
package com.obnefen.etkamobile.ui.catalog.partDetails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.catalog.community.CommunityPicture;
import com.obnefen.etkamobile.data.model.catalog.community.PicturesListModel;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnPictureInteractionListener}
 * interface.
 */
public class CommunityPicturesCategoryFragment extends Fragment {

    private static final String ARG_ROW_COUNT = "row-count";
    private static final String ARG_PICTURES_LIST = "pictures-list";
    /**
     * Defaults to 1, meaning one horizontal row, when the arguments carry no row count.
     */
    private int rowsCount = 1;
    private OnPictureInteractionListener listener;

    static CommunityPicturesCategoryFragment newInstance(int rowsCount, PicturesListModel pictures) {
        CommunityPicturesCategoryFragment fragment = new CommunityPicturesCategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PICTURES_LIST, pictures);
        args.putInt(ARG_ROW_COUNT, rowsCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaced in onCreate by the list from the arguments. That can be null if null was stored;
     * the adapter then substitutes an empty list.
     */
    private PicturesListModel picturesListModel = new PicturesListModel();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CommunityPicturesCategoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // containsKey keeps the empty default when the key is missing, but a key stored with a
            // null value still overwrites it.
            if(getArguments().containsKey(ARG_PICTURES_LIST)) {
                picturesListModel = (PicturesListModel)getArguments().getSerializable(ARG_PICTURES_LIST);
            }
            if(getArguments().containsKey(ARG_ROW_COUNT)) {
                rowsCount = getArguments().getInt(ARG_ROW_COUNT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_pictures_list, container, false);

        // Set the adapter
        if (fragmentView.findViewById(R.id.pictures_list) instanceof RecyclerView) {
            Context context = fragmentView.findViewById(R.id.pictures_list).getContext();
            RecyclerView recyclerView = fragmentView.findViewById(R.id.pictures_list);
            // With a horizontal GridLayoutManager the span count is the number of rows. For
            // example, a rowsCount of 3 gives three rows that scroll sideways, while 0 or 1 gives
            // a single row.
            if (rowsCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, rowsCount, RecyclerView.HORIZONTAL, false));
            }
            // The adapter keeps the listener it is given here, so clearing the field in onDetach
            // does not change the adapter's copy.
            recyclerView.setAdapter(new CommunityPictureRecyclerViewAdapter(picturesListModel, listener));
        }
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the interface throws a RuntimeException,
        // so hosting activities must implement it.
        if (context instanceof OnPictureInteractionListener) {
            listener = (OnPictureInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnPictureInteractionListener {
        /**
         * Receives the picture bound to the tapped cell.
         */
        void onPictureInteraction(CommunityPicture picture);
    }
}
