/*
 * Shows one tab's parts categories as a vertical list and opens the parts screen for a tapped
 * category. newInstance puts the tab model and the vehicle into the fragment arguments, and
 * onCreate reads them back and attaches the vehicle to the tab model. onCreateView binds the
 * categories to a RecyclerView. Its click handler passes the category type, the tab id, the first
 * category name and the vehicle to the host activity.
 */
package com.obnefen.etkamobile.ui.catalog.functions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.functions.SWPartsCategoriesTabModel;
import com.obnefen.etkamobile.ui.BaseActivity;

/**
 * Displays categories of SW-Parts.
 */
public class SWPartsCategoriesFragment extends Fragment {
	
	private SWPartsCategoriesTabModel swPartsTab;
	
//==============================================================================
// Lifecycle callbacks.
//==============================================================================
	
	public static SWPartsCategoriesFragment newInstance(SWPartsCategoriesTabModel tabModel, Vehicle identifiedVehicle) {
		SWPartsCategoriesFragment fragment = new SWPartsCategoriesFragment();
		// Data is passed through arguments, which the framework keeps when it re-creates the
		// fragment.
		Bundle bundle = new Bundle();
		bundle.putSerializable("tab", tabModel);
		bundle.putSerializable("identifiedVehicle", identifiedVehicle);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			swPartsTab = (SWPartsCategoriesTabModel)getArguments().getSerializable("tab");
			// The vehicle is stored on the tab model so that the click handler can read it from
			// there.
			swPartsTab.identifiedVehicle = (Vehicle)getArguments().getSerializable("identifiedVehicle");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_swparts_categories, container, false);
		RecyclerView recyclerView = view.findViewById(R.id.recyclerViewSWPartsCats);
		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		// The adapter and the click handler share the tab's category list, so a click position
		// indexes the same entry that was shown.
		RecyclerViewAdapter adapter = new RecyclerViewAdapter(swPartsTab.getSWPartsCats());
		recyclerView.setAdapter(adapter);
		adapter.setOnItemClickListener((position, itemView) -> {
			// Stays empty when the category has no names.
			String functionGroupName = "";
			if (!swPartsTab.getSWPartsCats().get(position).getName().isEmpty()) {
				functionGroupName = swPartsTab.getSWPartsCats().get(position).getName().get(0);
			}
			// The category's type is sent as the function group number.
			String functionGroupNo = swPartsTab.getSWPartsCats().get(position).getType();
			((BaseActivity)getActivity()).startSWPartsActivity(functionGroupNo, swPartsTab.getTabId(),
					functionGroupName, swPartsTab.identifiedVehicle);
		});
		return view;
	}
}
