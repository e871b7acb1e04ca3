package com.obnefen.etkamobile.ui.settings;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.settings.Language;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

/**
 * This Activity manages the preferences view.
 */
public class AppPreferencesActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, StyledResetDataDialogPreference.ResetDataDialogCloseListener {
    // used to check if language-resource actually changed
    private boolean languageChanged;
    /**
     * Set only when the restored state shows a language change, so that Back can route to the
     * direct-access screen instead of the previous one.
     */
    private boolean afterRecreate;

    /**
     * Called by the reset-data dialog when it closes; nothing is shown when isDeleted is false.
     */
    @Override
    public void handleResetDataDialogClosed(boolean isDeleted) {
        // notify user about the VIN clearing
        if (isDeleted) {
            Utils.snackLong(getString(R.string.messageVinDataCleared), findViewById(android.R.id.content));
        }
    }

    /**
     * This Fragment handles the implementation of Preferences and listening to Preference changes.
     */
    public static class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, DevPasswordCheckerFragment.PasswordFragmentCloseListener {
        // always show full class name
        private final String CLASS_LOG_TAG = this.toString();

        /**
         * Fragment setup; the preferences come from R.xml.preferences and the instance is retained
         * across rotation.
         */
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // save instance across screen rotations
            setRetainInstance(true);
            addPreferencesFromResource(R.xml.preferences);
        }

        /**
         * This method is implemented to override the prefs-summary with the appropriate value when
         * the Activity resumes.
         */
        @Override
        public void onResume() {
            // display Version Name from package info
            Preference versionPref = findPreference("version");
            // The summary shows this package's own versionName; if the lookup fails it is only
            // logged and the summary keeps its XML value.
            try {
                versionPref.setSummary(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                if (Utils.isLoggingActive(getActivity()))
                    Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onCreate(): " + e.getMessage());
            }

            // attach listener(s)
            findPreference("etkaServices").setOnPreferenceClickListener(this);
            // These keys go through onPreferenceChange, which refuses the direct toggle of the
            // protected ones and asks for the developer password first.
            findPreference("logging").setOnPreferenceChangeListener(this);
            findPreference("ripple").setOnPreferenceChangeListener(this);
            findPreference("dumpLog").setOnPreferenceClickListener(this);
            findPreference("deactivateAnimations").setOnPreferenceChangeListener(this);
            findPreference("encryption").setOnPreferenceChangeListener(this);
            findPreference("backendEnv").setOnPreferenceChangeListener(this);
            findPreference("version").setOnPreferenceClickListener(this);

            // The title and icon are rewritten only when a session exists; otherwise the XML login
            // title and icon stay.
            Preference loginPref = findPreference("login");
            if (SessionModel.INSTANCE.isLogged()) {
                loginPref.setTitle(getString(R.string.textLogout) + " (" + getString(R.string.pref_title_username) + ": " + SessionModel.INSTANCE.getUsername() + ")");
                loginPref.setIcon(R.drawable.ic_clear_dark_grey_24dp);
            }

            loginPref.setOnPreferenceClickListener(this);

            super.onResume();
        }

        /**
         * Handler for changing the preferences values. Starts a password prompt if user tries to change the
         * encryption settings.
         */
        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) {
            // handle password for specific settings
            if ("encryption".equals(preference.getKey()) || "logging".equals(preference.getKey()) || "ripple".equals(preference.getKey())|| "deactivateAnimations".equals(preference.getKey())) {
                // A protected setting never changes here: false is returned so the checkbox keeps
                // its value. The toggle happens later in handleDevOptionChange, and only after a
                // matching password.
                DevPasswordCheckerFragment devPasswordCheckerFragment = new DevPasswordCheckerFragment();
                Bundle args = new Bundle();
                args.putString("settingToChange", preference.getKey());
                devPasswordCheckerFragment.setArguments(args);
                devPasswordCheckerFragment.show(getActivity().getFragmentManager(), "DevPasswordCheckerFragment");
                // The dialog reads its target only in its own onStart, which runs after the
                // asynchronous show transaction, so setting the target after show() is still in
                // time.
                devPasswordCheckerFragment.setTargetFragment(this, 0);

                return false;
            }

            // display selected backend in summary
            if ("backendEnv".equals(preference.getKey())) {
                // The summary shows the raw selected value, e.g. the chosen entry value string.
                preference.setSummary(newValue.toString());

                return true;
            }

            // Keys not handled above are refused and keep their stored value.
            return false;
        }

        /**
         * Handler for Preference clicks.
         */
        @Override
        public final boolean onPreferenceClick(Preference preference) {

            // Routes clicks by preference key; the activity is cast to AppPreferencesActivity, so
            // this fragment must be hosted there.
            if ("etkaServices".equals(preference.getKey())) {
                ((AppPreferencesActivity) getActivity()).startEtkaServicesActivity();

            } else if ("dumpLog".equals(preference.getKey())) {

                // check for external storage permissions
                if (Utils.hasStoragePermissionsElseAskUser((BaseActivity) getActivity())) {

                    // Dumps only if permission is already granted; otherwise the dump runs from
                    // onRequestPermissionsResult once the user answers.
                    String path = Utils.dumpLog();
                    Utils.snackLong(getActivity().getString(R.string.messageLogDumped) + " " + path, getActivity().findViewById(android.R.id.content));
                }

            } else if ("version".equals(preference.getKey())) {
                // the version entry has no click action
            } else if ("login".equals(preference.getKey())) {
                // The title and icon are updated here because onResume does not run again while
                // the screen stays open.
                if (SessionModel.INSTANCE.isLogged()) {
                    ((BaseActivity) getActivity()).logout();
                    preference.setTitle(getString(R.string.textLogin));
                    preference.setIcon(R.drawable.ic_input_24dp);
                } else {
                    ((BaseActivity) getActivity()).startLoginActivity();
                }
            }

            // Returning false lets the default click handling continue.
            return false;
        }

        /**
         * Method is called when DevPasswordChecker returned a valid password OK signal (e.g. user entered the right password or decided to change the settings).
         * The Method toggles the setting designated by @param settingKey.
         *
         * @param settingKey name of the preference to change
         */
        @Override
        public final void handleDevOptionChange(String settingKey) {
            // settingKey must name a CheckBoxPreference or the cast fails. setChecked persists the
            // value without calling the change listener, so the veto in onPreferenceChange is not
            // hit again, while onSharedPreferenceChanged still fires.
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(settingKey);
            checkBoxPreference.setChecked(!checkBoxPreference.isChecked());
        }
    }

    /**
     * This method sets all the needed attributes.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every onCreate, including after recreate(), replaces any restored fragment with a fresh
        // PrefsFragment. A password dialog kept over the recreation reports to the fresh one.
        setContentView(R.layout.activity_preferences);

        // display fragment with preferences
        PrefsFragment prefsFragment = new PrefsFragment();
        getFragmentManager().beginTransaction().replace(R.id.prefsContent, prefsFragment).commit();
        Fragment passwordDialog = getFragmentManager().findFragmentByTag("DevPasswordCheckerFragment");
        if (passwordDialog != null) {
            passwordDialog.setTargetFragment(prefsFragment, 0);
        }
    }

    /**
     * This method registers the Listener for Preference changes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Preference changes are only observed between onResume and onPause.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * This method unregisters the Listener for Preference changes.
     */
    @Override
    protected void onPause() {
        super.onPause();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * This method checks if language resource changed before going back.
     */
    @Override
    public void onBackPressed() {
        // check if language has changed and this Activity is a Recreate
        if (languageChanged && afterRecreate) {
            // go back to directAccessActivity
            startDirectAccessActivity();
        }

        // super still runs after startDirectAccessActivity, so this activity finishes in both
        // cases.
        super.onBackPressed();
    }

    /**
     * This method handles update of Theme.
     */
    @Override
    protected final void updateTheme(boolean isDarkTheme) {
        // Set Background that is hidden by Layout
        getWindow().setBackgroundDrawable(new ColorDrawable(isDarkTheme ? getResources().getColor(R.color.background_material_dark) : getResources().getColor(R.color.background_material_light)));

        // invoke super method
        super.updateTheme(isDarkTheme);
    }

    /**
     * This method updates the ActionBar title.
     */
    @Override
    protected final void updateTitle() {
        // Catches the case where no support action bar exists.
        try {
            getSupportActionBar().setTitle(R.string.titleAppPreferences);
        } catch (NullPointerException e) {
            if (Utils.isLoggingActive(this))
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#updateTitle(): " + e.getMessage());
        }
    }

    /**
     * This method handles state restoring for the Activity when it was not destroyed by user.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // restore if language has changed
        if ((languageChanged = savedInstanceState.getBoolean("languageChanged")) == true)
            afterRecreate = true;

        // afterRecreate becomes true only if the recreated activity had a pending language change.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * This method saves the current instance when the Activity will be destroyed by android.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // take care about language change
        outState.putBoolean("languageChanged", languageChanged);

        // Carries languageChanged across recreate() so onBackPressed can still see it.
        super.onSaveInstanceState(outState);
    }

    /**
     * This screen has no drawer actions, no cleanup and no login check.
     */
    @Override
    protected void selectDrawerItem(int position) {

    }

    @Override
    protected void cleanUp() {

    }

    @Override
    protected void checkLogin() {

    }

    /**
     * This method is called when method 'ActivityCompat.requestPermissions' returns the user response.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty permissions array means the request was interrupted, with no user answer to
        // handle.
        if (permissions.length == 0) {
            return;
        }
        // check user response
        if (requestCode == Utils.REQUEST_CODE_STORAGE_PERMISSIONS && Utils.handleUserPermissionInput(permissions, grantResults, this)) {

            // dump log
            String path = Utils.dumpLog();
            Utils.snackLong(getString(R.string.messageLogDumped) + " " + path, findViewById(android.R.id.content));
        }
    }

    /**
     * This method is invoked when a setting is changed by user.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // change app language to the one selected. App restarts then
        if ("language".equals(key)) {

            // update data
            if (!Language.setFromPreference(this, key)) {

                // language not supported, display error to user and do nothing
                Utils.displayMessageBox(getString(R.string.messageLangNotSupported), (dialog, which) -> {
                    // restart this Activity to show the default language
                    recreate();
                }, this);
            } else {
                // remember that language was updated
                languageChanged = true;

                // restart this Activity to show the new language
                recreate();
            }
        }
    }
}
