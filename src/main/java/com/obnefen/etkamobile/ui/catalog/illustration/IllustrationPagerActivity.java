package com.obnefen.etkamobile.ui.catalog.illustration;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.illustration.IllustrationPagerModel;
import com.obnefen.etkamobile.data.model.catalog.illustrationlist.Illustration;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.HackyViewPager;
import com.obnefen.etkamobile.util.Utils;

import java.util.List;

/**
 * Activity that instantiates a ViewPager and a Fragment for each illustration.
 */
public class IllustrationPagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Shared by all instances: the most recent onCreate sets it and the most recent onDestroy
     * clears it, whichever instance made the call.
     */
    public static boolean wasCreated = false;
    private IllustrationPagerModel illustrationPagerModel = new IllustrationPagerModel();

    /**
     * Sets the footer containing the identified vehicle's data.
     */
    private void setFooterLabel(String pagerTitle) {
        if (dataModel.identifiedVehicle != null) {
            String footerString = dataModel.identifiedVehicle.getVin() + "  /  " + dataModel.identifiedVehicle.getModel() + "  /  " + dataModel.identifiedVehicle.getYear() + "  /  " + pagerTitle;
            TextView footerLabel = IllustrationPagerActivity.this.findViewById(R.id.textViewFooter);
            footerLabel.setText(footerString);
        }
    }

    /**
     * Initializes the pager characteristics and sets the initially displayed fragment.
     *
     * @param selectedIndex - the index of the selected parts page.
     */
    private void initializeViewPager(final int selectedIndex) {
        // Pages are built through this activity's fragment manager, one fragment per model item.
        PagerAdapter pagerAdapter = new PagerAdapter(super.getSupportFragmentManager());
        final HackyViewPager pager = super.findViewById(R.id.viewpagerParts);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        // A start index above 0 fires onPageSelected here. Index 0 does not, because the pager is
        // already there, so onPageScrolled covers that case.
        pager.setCurrentItem(selectedIndex);

        // Keep one page on each side of the current one loaded
        pager.setOffscreenPageLimit(1);

        PagerTabStrip pagerHeader = IllustrationPagerActivity.this.findViewById(R.id.pager_header);
        pagerHeader.setDrawFullUnderline(true);
        pagerHeader.setTabIndicatorColor(getResources().getColor(R.color.etkatheme_color_etka_8_dark_gray));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IllustrationPagerActivity.wasCreated = true;

        // Point the base field at this activity's model first, so hasDrawer and identifiedVehicle
        // below land on the object that illustrationPagerModel also refers to.
        super.dataModel = this.illustrationPagerModel;
        super.dataModel.hasDrawer = true;

        // Set the vehicle identified in the activity as the current one
        if (this.getIntent().hasExtra("identifiedVehicle")) {
            super.dataModel.identifiedVehicle = (Vehicle) this.getIntent().getSerializableExtra("identifiedVehicle");
        }
        super.setContentView(R.layout.activity_illustration_pager);

        // Without a "btList" extra the pager is never set up and the model gets no items.
        if (this.getIntent().hasExtra("btList")) {
            // A non-null Bundle means the activity is being recreated, and the saved index takes
            // priority over the one in the intent.
            if (savedInstanceState != null) {
                // Restore the selected index from the saved instance state Bundle instead of the Extra
                this.illustrationPagerModel.setSelectedBtIndex(savedInstanceState.getInt("selectedBtIndex"));
            } else {
                this.illustrationPagerModel.setSelectedBtIndex(this.getIntent().getExtras().getInt("selectedBtIndex"));
            }
            // Items must be set before initializeViewPager, because the adapter reads the model's
            // size and items when it is attached.
            this.illustrationPagerModel.setItems((List<Illustration>) this.getIntent().getSerializableExtra("btList"));
            // If there is a pattern associated with the BT list, save it in locale in order to know that this is a search
            // result not belonging to the complete catalog
            if (this.getIntent().hasExtra("searchPattern")) {
                // A non-empty pattern switches the menu and title to their search forms and makes
                // the cart start flag true.
                this.illustrationPagerModel.setSearchPattern(this.getIntent().getExtras().getString("searchPattern", ""));
            }
            this.initializeViewPager(this.illustrationPagerModel.getSelectedBtIndex());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IllustrationPagerActivity.wasCreated = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Finish when a started activity other than the login request returns successfully
        if (requestCode != CODE_LOGIN && resultCode == RESULT_OK) {
            finish();
        } else {
            // Need this for the fragments to get this method.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Only search intents get the vehicle added, so a search started here keeps the same vehicle.
     * Other intents pass through unchanged.
     */
    @Override
    public void startActivity(Intent intent) {
        if (super.dataModel.identifiedVehicle != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.putExtra("identifiedVehicle", super.dataModel.identifiedVehicle);
        }
        super.startActivity(intent);
    }

    /**
     * Runs once at most: both this branch and onPageSelected clear the first-page flag.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Treat the first page as selected once it has settled
        if (this.illustrationPagerModel.isFirstPageSelected() && positionOffset == 0 && positionOffsetPixels == 0) {
            this.onPageSelected(0);
            this.illustrationPagerModel.setFirstPageSelected(false);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Position indexes the model's items directly. The footer changes only when a vehicle is
        // identified.
        this.setFooterLabel(this.illustrationPagerModel.getItem(position).getBtref());
        // This index is what onSaveInstanceState stores.
        this.illustrationPagerModel.setSelectedBtIndex(position);
        this.updateTitle();
        this.illustrationPagerModel.setFirstPageSelected(false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Sets the adapter for the navigation drawer list.
     */
    @Override
    protected void setDrawerAdapter() {
        PartsDrawerListAdapter drawerListAdapter = new PartsDrawerListAdapter(this.getLayoutInflater());
        super.drawerListView.setAdapter(drawerListAdapter);
    }

    @Override
    protected void cleanUp() {
    }

    /**
     * Action for clicking an entry on the navigation drawer
     *
     * @param pos position of clicked item
     */
    @Override
    protected void selectDrawerItem(int pos) {
        super.drawerListView.setItemChecked(pos, true);
        switch (pos) {
            case 0: // Direct access item pressed
                this.startDirectAccessActivity();
                break;
            case 1: // Catalog navigation item pressed
                this.startMainNavigationActivity(dataModel.identifiedVehicle.getVin());
                break;
            case 2:
                this.finish();
                break;
            case 3:
                // Every IllustrationFragment the manager holds gets the back action, and results
                // are ignored. With an offscreen limit of 1 that can be up to three pages.
                List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof IllustrationFragment) {
                        ((IllustrationFragment) fragment).backPressedAction();
                    }
                }
                break;
            case 4: // Function activity item pressed
                this.startFunctionsActivity(dataModel.identifiedVehicle);
                break;
            case 5: // Cart item pressed
                // Passes true when this pager shows search results, meaning the pattern is
                // non-empty.
                this.startShoppingCartActivity(this.toString(), !this.illustrationPagerModel.getSearchPattern().isEmpty(), dataModel.identifiedVehicle);
                break;
            case 6: // Settings item pressed
                this.startAppPreferencesActivity();
                break;
            default:
                break;
        }
        // The drawer closes after every position, including ones that have no action.
        drawerLayout.closeDrawer(drawerPane);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The cart item is refreshed only while the drawer exists and is closed. It uses the
        // vehicle's brand code, or no brand without a vehicle.
        if (this.dataModel.hasDrawer && !drawerLayout.isDrawerOpen(drawerPane)) {
            this.setShoppingCartMenuItem(this.dataModel.identifiedVehicle != null
                    ? this.dataModel.identifiedVehicle.getBrandCode() : null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Utils.isLoggingActive(this)) {
            Log.i("com.obnefen.etkamobile", this.CLASS_LOG_TAG + "#onOptionsItemSelected()");
        }

        switch (item.getItemId()) {
            case R.id.action_cart:
                // If the cart has no entries for this brand, a snackbar is shown instead of
                // opening the cart; without a vehicle, the cart opens without this check. Unlike
                // drawer item 5, this always passes false for the search flag.
                if (this.dataModel.identifiedVehicle != null
                        && !ShoppingCartModel.INSTANCE.hasEntriesOfBrand(this.dataModel.identifiedVehicle.getBrandCode())) {
                    Utils.snackShort(this.getString(R.string.textCartEmpty), this.findViewById(android.R.id.content));
                } else {
                    this.startShoppingCartActivity(this.toString(), false, this.dataModel.identifiedVehicle);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If the activity has been started as a search result, inflate the search menu
        if (this.illustrationPagerModel.getSearchPattern().isEmpty()) {
            IllustrationPagerActivity.this.getMenuInflater().inflate(R.menu.menu_parts, menu);
        } else {
            IllustrationPagerActivity.this.getMenuInflater().inflate(R.menu.menu_parts_search, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * In case image details are shown or the zoom factor is not 0, back press will not close the activity. Instead hide detail image or reset zoom factor.
     */
    @Override
    public void onBackPressed() {
        // Fragments are asked in the manager's list order, and asking stops at the first one that
        // handles the press. The activity closes only if none did.
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        boolean backHandled = false;
        for (Fragment fragment : fragments) {
            if (fragment instanceof IllustrationFragment && !backHandled) {
                backHandled = ((IllustrationFragment) fragment).backPressedAction();
            }
        }
        if (!backHandled) {
            super.onBackPressed();
        }
    }

    /**
     * Saves the selected illustration index.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The index is written to both the Bundle and the intent. A later start from the same
        // intent without saved state then opens at the last viewed page.
        outState.putInt("selectedBtIndex", this.illustrationPagerModel.getSelectedBtIndex());
        // Update the intent, too
        this.getIntent().putExtra("selectedBtIndex", this.illustrationPagerModel.getSelectedBtIndex());
        super.onSaveInstanceState(outState);
    }

    /**
     * Creates and sets the title of the activity.
     */
    @Override
    protected void updateTitle() {
        // Title priority: search pattern, then a non-empty model title, then the default. A null
        // action bar ends up in the catch, which only logs.
        try {
            String title;
            String searchPattern = this.illustrationPagerModel.getSearchPattern();
            if (!searchPattern.isEmpty()) {
                title = this.getString(R.string.action_search) + ": \"" + this.illustrationPagerModel.getSearchPattern() + "\"";
            } else if (this.illustrationPagerModel.getTitle() != null && !this.illustrationPagerModel.getTitle().isEmpty()) {
                title = this.illustrationPagerModel.getTitle();
            } else {
                title = this.getString(R.string.titlePartsActivity);
            }
            super.getSupportActionBar().setTitle(title);
        } catch (NullPointerException e) {
            if (Utils.isLoggingActive(this)) {
                Log.e("com.obnefen.etkamobile", this.CLASS_LOG_TAG + "#updateTitle(): " + e.getMessage());
            }
        }
    }

    public String getSearchPattern() {
        return this.illustrationPagerModel.getSearchPattern();
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Refreshes the fragments items on data change.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int i) {
            IllustrationFragment fragment = new IllustrationFragment();
            Bundle args = new Bundle();
            // Each page fragment receives only these two strings from model item i.
            args.putString("btString", IllustrationPagerActivity.this.illustrationPagerModel.getItem(i).getBtref());
            args.putString("normalizedBt", IllustrationPagerActivity.this.illustrationPagerModel.getItem(i).getNormalizedBt());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // An empty model gives a pager with no pages.
            return IllustrationPagerActivity.this.illustrationPagerModel.getSize();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab label is the same btref shown in the footer.
            return IllustrationPagerActivity.this.illustrationPagerModel.getItem(position).getBtref();
        }
    }

    /**
     * Contains the data structure of a drawable item.
     */
    private class PartsDrawerListAdapter extends DrawerListAdapter {

        private PartsDrawerListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        /**
         * Checks whether the drawer item at the given position is enabled.
         *
         * @param position position of the drawer item
         * @return TRUE if the item is enabled, FALSE otherwise
         */
        @Override
        public boolean isEnabled(int position) {
            // Items 1 and 4 need an identified vehicle. Item 5 needs cart entries of that
            // vehicle's brand.
            switch (position) {
                case 1: // Catalog navigation item
                case 4: // Functions item
                    return IllustrationPagerActivity.this.dataModel.identifiedVehicle != null;
                case 5: // Cart item
                    return IllustrationPagerActivity.this.dataModel.identifiedVehicle != null
                            && ShoppingCartModel.INSTANCE.hasEntriesOfBrand(IllustrationPagerActivity.this.dataModel.identifiedVehicle.getBrandCode());
                default:
                    return true;
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list check isEnabled for each row.
            return false;
        }
    }
}
