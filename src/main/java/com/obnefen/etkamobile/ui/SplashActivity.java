package com.obnefen.etkamobile.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessActivity;
import com.obnefen.etkamobile.util.Utils;

public
class SplashActivity
        extends BaseActivity {
    private static final String CLASS_LOG_TAG = "SplashActivity";
    /**
     * Minimum time in milliseconds the splash stays visible.
     */
    private int SPLASH_TIME = 700;
    /**
     * The main screen opens only once both timerDone and loginDone are true. Whichever of the
     * timer thread and the login path finishes second starts it.
     */
    private boolean timerDone = false;
    private boolean loginDone = false;
    /** The timer thread of the last resume; onPause stops it. */
    private Thread timer;


    @Override
    protected
    void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // handle being called from share intent
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();

        // Only a plain-text ACTION_SEND is handled. Other intents simply show the splash.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            }
        }
    }

    void handleSendText(final Intent intent) {
        final String settingsText = intent.getStringExtra(Intent.EXTRA_TEXT);

        // The text must contain both "Settings" and "backendEnv". Keywords are plain substring
        // matches tried in the order qs, dev, demo, www, so text containing both "dev" and "qs"
        // selects qs. If none matches, nothing is stored, but the user is still logged out.
        if (settingsText != null && settingsText.contains("Settings")) {
            // check environment to work with
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final SharedPreferences.Editor preferencesEditor = prefs.edit();

            if (settingsText.contains("backendEnv")) {
                if (settingsText.contains("qs")) {
                    preferencesEditor.putString("backendEnv", "qs");
                } else if (settingsText.contains("dev")) {
                    preferencesEditor.putString("backendEnv", "dev");
                } else if (settingsText.contains("demo")) {
                    preferencesEditor.putString("backendEnv", "demo");
                } else if (settingsText.contains("www")) {
                    preferencesEditor.putString("backendEnv", "www");
                }

                preferencesEditor.apply();

                SessionModel.INSTANCE.setMainContext(getApplicationContext());
                logout();
            }
        }
    }

    /**
     * Defaults to CLEAR_TOP | SINGLE_TOP. A "vin" query parameter replaces those flags with
     * NEW_TASK | CLEAR_TASK and is copied into an extra. The data is then cleared so a later start
     * does not reuse the same VIN.
     */
    private void startMainActivity() {
        Intent myIntent = new Intent(this, DirectAccessActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final Uri data = getIntent().getData();
        if (data != null && data.getQueryParameter("vin") != null) {
            // VIN in "arguments"? Add vin parameter and clear data
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            myIntent.putExtra("vin", data.getQueryParameter("vin"));
            getIntent().setData(null);
        }
        startActivity(myIntent);
    }

    @Override
    protected
    void attemptLogin(final boolean autoLogin) {
        // The splash always passes false, whatever autoLogin the caller asked for.
        super.attemptLogin(false);
    }

    @Override
    protected
    void checkLogin() {
        // Already logged in: only loginDone is set and the timer thread opens the main screen.
        // Stored user data: a login is attempted and handleLoginDone continues. Neither: the app
        // proceeds without logging in.
        if (!SessionModel.INSTANCE.isLogged()) {
            if (SessionModel.INSTANCE.isUserDataPresent()) {
                attemptLogin(true);
            } else {
                loginDone = true;
                if (timerDone) {
                    startMainActivity();
                    finish();
                }
            }
        } else {
            loginDone = true;
        }
    }

    @Override
    protected
    void cleanUp() {
        // nothing to do here
    }

    @Override
    protected
    void onResume() {
        // A new timer thread starts on every resume, and onPause interrupts it, so that an
        // interrupted sleep opens nothing. Its end is handled on the UI thread, where the login
        // path also sets and reads the flags, so exactly one of the two opens the main screen.
        timer = new Thread() {
            @Override
            public
            void run() {
                try {
                    sleep(SPLASH_TIME);

                    runOnUiThread(() -> {
                        //make sure we have a minimum time to visiblity of splash screen
                        timerDone = true;
                        if (loginDone) {
                            startMainActivity();
                            finish();
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        };
        timer.start();

        // Default preferences
        // Check whether we have a new version and reset default preferences in that case
        try {
            int versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // A missing key reads as 0, so a first install counts as an update. Example: stored
            // 41, current 42 means the defaults are re-read and 42 is stored.
            final int lastInstalledVersionCode = prefs.getInt("lastInstalledVersion", 0);

            if (lastInstalledVersionCode < versionCode) {
                // Updated!
                PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, true);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                 .edit()
                                 .putInt("lastInstalledVersion", versionCode)
                                 .apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (Utils.isLoggingActive(getApplicationContext())) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onResume(): " + e.getMessage());
            }
        }
        // Default preferences
        PreferenceManager.setDefaultValues(getApplicationContext(), getString(R.string.preference_file_key), Context.MODE_PRIVATE, R.xml.preferences, false);

        // Services model
        EtkaServicesModel.INSTANCE.init(getApplicationContext());
        // Session model
        SessionModel.INSTANCE.setMainContext(getApplicationContext());

        // Called last so the services and session models are initialised before the base class
        // resumes.
        super.onResume();
    }

    @Override
    protected
    void updateTitle() {
        //Do nothing. There's no title set for this view.
    }

    @Override
    protected
    void onPause() {
        // Fades the splash out when the next screen replaces it.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        timer.interrupt();
        super.onPause();

    }

    @Override
    protected
    void selectDrawerItem(final int position) {
        //Do nothing. There's no drawer layout.
    }

    @Override
    public
    void handleLoginDone(final boolean successful) {
        // RESULT_OK is set only on success. loginDone is set even after a failed login so the
        // splash never blocks.
        if (successful) {
            setResult(RESULT_OK);
        }
        loginDone = true;
        if (timerDone) {
            startMainActivity();
            finish();
        }

        hideLoadingAnimation();
    }
}
