/*
 * Shows a part's pictures in up to three sections, one for each picture category (OEM, own,
 * community), plus an add-picture button. newInstance packs the three category lists and an upload
 * URL into the argument bundle. onCreate unpacks them into pictureModelMap and uploadUrl, and
 * onCreateView inflates the layout and passes it to setupViews. For each category with a non-empty
 * list, setupViews adds a single-row CommunityPicturesCategoryFragment as a child fragment and
 * shows that section. The add button is hidden when there is no upload URL; otherwise its clicks
 * go to the hosting activity.
 */
package com.obnefen.etkamobile.ui.catalog.partDetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.catalog.community.PictureCategory;
import com.obnefen.etkamobile.data.model.catalog.community.PicturesListModel;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link Fragment} subclass that combines different community pictures categories in sub-fragments
 */
public class CommunityPicsFragment extends Fragment {
    /**
     * Read from the arguments in onCreate. When it is null or empty, setupViews hides the add
     * button; otherwise its value is only checked, never passed on by this class.
     */
    private String uploadUrl;
    /**
     * Keyed by category and filled in onCreate. A category missing from the map passed to
     * newInstance is stored here as null, and its section is hidden like an empty one.
     */
    Map<PictureCategory, PicturesListModel> pictureModelMap = new HashMap<>();
    /**
     * Each field stays null until setupViews adds that category's child fragment, so a non-null
     * value means the category has already been added.
     */
    private CommunityPicturesCategoryFragment picturesOemFragment = null;
    private CommunityPicturesCategoryFragment picturesOwnFragment = null;
    private CommunityPicturesCategoryFragment picturesCommunityFragment = null;

    /**
     * The fragment manager recreates fragments through this no-argument constructor, so the data
     * arrives only through the arguments set in newInstance.
     */
    public CommunityPicsFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CommunityPicsFragment.
     */
    public static CommunityPicsFragment newInstance(Map<PictureCategory, PicturesListModel> picMap, String uploadUrl) {
        // Each category list is stored under its enum's toString() key, and onCreate reads it back
        // under the same key. A category missing from picMap is stored as null, and picMap itself
        // must not be null.
        CommunityPicsFragment fragment = new CommunityPicsFragment();
        Bundle args = new Bundle();
        args.putSerializable(PictureCategory.OEM.toString(), picMap.get(PictureCategory.OEM));
        args.putSerializable(PictureCategory.OWN.toString(), picMap.get(PictureCategory.OWN));
        args.putSerializable(PictureCategory.COMMUNITY.toString(), picMap.get(PictureCategory.COMMUNITY));
        // The key "uploadUrl" must match the one read in onCreate.
        args.putString("uploadUrl", uploadUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the map stays empty and uploadUrl stays null, so setupViews hides all
        // three sections and the add button.
        if (getArguments() != null) {
            pictureModelMap.put(PictureCategory.OEM, (PicturesListModel) getArguments().getSerializable(PictureCategory.OEM.toString()));
            pictureModelMap.put(PictureCategory.OWN, (PicturesListModel) getArguments().getSerializable(PictureCategory.OWN.toString()));
            pictureModelMap.put(PictureCategory.COMMUNITY, (PicturesListModel) getArguments().getSerializable(PictureCategory.COMMUNITY.toString()));
            uploadUrl = getArguments().getString("uploadUrl");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_community_pics, container, false);
        setupViews(fragmentView);
        return fragmentView;
    }

    /**
     * A category's section is shown while its list has pictures, and set to GONE otherwise. Its
     * child fragment is added only while its field is still null: when the view is created again,
     * the child fragment manager puts the existing one back into the new view.
     */
    private void setupViews(View fragmentView) {
        if(pictureModelMap.get(PictureCategory.OEM) != null && !pictureModelMap.get(PictureCategory.OEM).isEmpty()) {
            if(picturesOemFragment == null) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                // A row count of 1 makes the child fragment lay out its pictures as one horizontal
                // list. The assignment inside the call both stores the child and marks it as
                // added.
                fragmentTransaction.replace(R.id.pictures_oem_fragment, picturesOemFragment = CommunityPicturesCategoryFragment.newInstance(1, pictureModelMap.get(PictureCategory.OEM)));
                fragmentTransaction.commit();
            }
            fragmentView.findViewById(R.id.pictures_oem_layout).setVisibility(View.VISIBLE);
        } else {
            fragmentView.findViewById(R.id.pictures_oem_layout).setVisibility(View.GONE);
        }
        if(pictureModelMap.get(PictureCategory.OWN) != null && !pictureModelMap.get(PictureCategory.OWN).isEmpty()) {
            if(picturesOwnFragment == null) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.pictures_own_fragment, picturesOwnFragment = CommunityPicturesCategoryFragment.newInstance(1, pictureModelMap.get(PictureCategory.OWN)));
                fragmentTransaction.commit();
            }
            fragmentView.findViewById(R.id.pictures_own_layout).setVisibility(View.VISIBLE);
        } else {
            fragmentView.findViewById(R.id.pictures_own_layout).setVisibility(View.GONE);
        }
        if(pictureModelMap.get(PictureCategory.COMMUNITY) != null && !pictureModelMap.get(PictureCategory.COMMUNITY).isEmpty()) {
            if(picturesCommunityFragment == null) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.pictures_community_fragment, picturesCommunityFragment = CommunityPicturesCategoryFragment.newInstance(1, pictureModelMap.get(PictureCategory.COMMUNITY)));
                fragmentTransaction.commit();
            }
            fragmentView.findViewById(R.id.pictures_community_layout).setVisibility(View.VISIBLE);
        }
        else {
            fragmentView.findViewById(R.id.pictures_community_layout).setVisibility(View.GONE);
        }

        // The click handler checks the activity's type at click time. If the activity does not
        // implement AddPictureClickListener, the click does nothing.
        View addButton = fragmentView.findViewById(R.id.buttonAddPicture);
        if(uploadUrl == null || uploadUrl.isEmpty()) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setOnClickListener(view -> {
                if(getActivity() instanceof AddPictureClickListener) {
                    ((AddPictureClickListener) getActivity()).handleAddPicButtonClicked();
                }
            });
        }
    }

    /**
     * Implemented by the hosting activity to handle the add-picture button; this class passes no
     * data with the call.
     */
    public interface AddPictureClickListener {
        void handleAddPicButtonClicked();
    }
}
