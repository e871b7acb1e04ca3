/*
 * A screen for choosing a service connection through three tabs: manual entry, favourites and
 * auto-discovery. Each tab is backed by a fragment page in a ViewPager. The TabHost supplies only
 * the indicators, and onTabChanged and onPageSelected keep the selected tab and page in step. As
 * the model's connect-done listener, the activity refreshes every page when a connection attempt
 * ends and then disconnects. It also disconnects each time it resumes.
 */
package com.obnefen.etkamobile.ui.settings.socketservice;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class EtkaServicesActivity extends BaseActivity implements
        TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener,
        EtkaServicesModel.ConnectDoneListener {

    /**
     * Gives each tab an empty, zero-sized content view, because the ViewPager shows the real page
     * content.
     */
    public static class TabFactory implements TabHost.TabContentFactory {

        private final Context mContext;
    
        public TabFactory(Context context) {
            mContext = context;
        }
    
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    
    }

    /**
     * Serves the fixed list built in initializeViewPager. getItem returns the same instances each
     * time, so their positions equal the tab positions. After a recreation the pager shows the
     * restored fragments instead, and instantiateItem puts those into the list.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {

        /**
         * The same list object as the activity's fragments field, so replacements made in
         * instantiateItem are also seen by handleSocketConnectDone.
         */
        private final List<EtkaServicesBaseFragment> fragments;

        public PagerAdapter(FragmentManager fm,
                            List<EtkaServicesBaseFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            EtkaServicesBaseFragment fragment = (EtkaServicesBaseFragment) super.instantiateItem(container, position);
            this.fragments.set(position, fragment);
            return fragment;
        }
    }

    /**
     * The order (manual, favourites, auto) must match the order of tabs in initialiseTabHost,
     * because tab index and page position are used interchangeably.
     */
    List<EtkaServicesBaseFragment> fragments = new ArrayList<>();

    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabHost tabHost;

    private static void addTab(EtkaServicesActivity activity, TabHost tabHost,
            TabHost.TabSpec tabSpec) {
        tabSpec.setContent(new TabFactory(activity));
        tabHost.addTab(tabSpec);
    }

    @Override
    public void handleSocketConnectDone(boolean resultOk) {
        // Each page refreshes its UI and then its data before the connection is closed. A success
        // message appears only when resultOk is true; a failure shows nothing here.
        for (EtkaServicesBaseFragment frag: fragments) {
            frag.updateUI();
            frag.updateData();
        }
        EtkaServicesModel.INSTANCE.disconnectFromEtkaService(this);

        if (resultOk) {
            Utils.displayMessageBox(getResources().getString(R.string.messageServiceConnectSuccess), EtkaServicesActivity.this);
        }
    }

    private void initializeViewPager() {

        // Fragment.instantiate creates each page through its no-argument constructor.
        fragments.add((EtkaServicesBaseFragment) Fragment.instantiate(this,
                EtkaServicesManualFragment.class.getName()));
        fragments.add((EtkaServicesBaseFragment) Fragment.instantiate(this,
                EtkaServicesFavoritesFragment.class.getName()));
        fragments.add((EtkaServicesBaseFragment) Fragment.instantiate(this,
                EtkaServicesAutoFragment.class.getName()));

        this.pagerAdapter = new PagerAdapter(super.getSupportFragmentManager(),fragments);

        this.viewPager = super.findViewById(R.id.viewpager);

        this.viewPager.setAdapter(this.pagerAdapter);

        this.viewPager.addOnPageChangeListener(this);

        // With three pages, a limit of 2 keeps all of them created, whichever page is current.
        viewPager.setOffscreenPageLimit(2);

    }

    private void initialiseTabHost() {

        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup();
        Drawable icon;
        // Each tab icon has a dark-theme and a light-theme drawable, chosen from
        // dataModel.isThemeDark.
        if (dataModel.isThemeDark) {
            icon = ContextCompat.getDrawable(this, R.drawable.ic_action_edit_dark);
        } else {
            icon = ContextCompat.getDrawable(this, R.drawable.ic_action_edit);
        }
        // The tab tag is the localised name, and the indicator has an empty label, so only the
        // icon shows.
        addTab(this, tabHost,
                tabHost.newTabSpec(getString(R.string.textManual)).setIndicator("", icon));
                
        if (dataModel.isThemeDark) {
            icon = ContextCompat.getDrawable(this, R.drawable.ic_action_heart_dark);
        } else {
            icon = ContextCompat.getDrawable(this, R.drawable.ic_action_heart);
        }
        addTab(this, tabHost,
                tabHost.newTabSpec(getString(R.string.textFavorites)).setIndicator("", icon));
                
        if (dataModel.isThemeDark) {
            icon = ContextCompat.getDrawable(this, R.drawable.ic_action_wifi_search_dark);
        } else {
            icon = ContextCompat.getDrawable(this, R.drawable.ic_action_wifi_search);
        }
        addTab(this, tabHost,
                tabHost.newTabSpec(getString(R.string.textAutoDiscovery)).setIndicator("", icon));
                

        tabHost.setOnTabChangedListener(this);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // < than Android-5 API21
            // workaround to apply a proper background on tabs
            for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                tabHost.getTabWidget().getChildAt(i).setBackgroundResource(
                        R.drawable.etkatheme_tab_indicator_holo);
            }
        }
    }

        /**
         * Called when the activity is first created.
         */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before initialiseTabHost, which reads dataModel.isThemeDark to choose icons.
        dataModel = EtkaServicesModel.INSTANCE;


        setContentView(R.layout.activity_services);

        this.initialiseTabHost();

        // Runs after the tab host is set up, because onTabChanged needs both the tab host and the
        // pager.
        this.initializeViewPager();

        // Opens the favourites tab (index 1). Both views exist by now, so onTabChanged moves the
        // pager to page 1.
        this.tabHost.setCurrentTab(1);

        EtkaServicesModel.INSTANCE.cleanUpUnusedServices();

    }

    @Override
    protected void onResume() {
        // Closes any open service connection each time the screen comes back to the front.
        EtkaServicesModel.INSTANCE.disconnectFromEtkaService(this);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("viewpagerid", viewPager.getId());
    }

    /*
     * The following hooks do nothing here
     */
    @Override
    protected void checkLogin() {}
    @Override
    protected void cleanUp() {}
    @Override
    protected void selectDrawerItem(int id) {}

    @Override
     public void onTabChanged(String tabId) {
         if (this.viewPager != null) {
             // After moving the pager, the page fragment's onResume is called directly so it
             // refreshes on each tab switch.
             int pos = this.tabHost.getCurrentTab();
             this.viewPager.setCurrentItem(pos);
             pagerAdapter.getItem(pos).onResume();
         }
     }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Hides the soft keyboard on every scroll-state change, so a keyboard opened on one page
        // does not stay over the next.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                viewPager.getWindowToken(), 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Mirrors a swiped page onto the tab strip.
        this.tabHost.setCurrentTab(position);
    }

    @Override
    protected void updateTitle() {
        // When no action bar is found, the exception is logged only when logging is enabled, and
        // the title stays as it was.
        try {
            getSupportActionBar().setTitle(R.string.titleETKAServicesActivity);
        } catch (NullPointerException npe) { // sometimes ActionBar might not be found
            if (Utils.isLoggingActive(EtkaServicesActivity.this)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#updateTitle(): " + npe.getMessage());
            }
        }
    }
}
