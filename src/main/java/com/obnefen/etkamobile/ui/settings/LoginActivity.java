package com.obnefen.etkamobile.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.web.LoginRequest;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

/**
 * This Activity implements the 'Login' View.
 */
public class LoginActivity extends BaseActivity {

    private EditText account;
    private EditText username;
    private EditText password;
    private Button buttonLogin;
    private CheckBox showPasswordBox;

    /**
     * This method sets all the needed attributes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the fade applies to this activity's entrance.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        super.onCreate(savedInstanceState);

        // enable drawer
        dataModel.hasDrawer = true;

        // set content
        setContentView(R.layout.activity_login);

        // initialize view references
        account = findViewById(R.id.editTextAccount);
        username = findViewById(R.id.editTextUsername);
        password = findViewById(R.id.editTextPassword);
        showPasswordBox = findViewById(R.id.checkShowPassword);
        buttonLogin = findViewById(R.id.buttonLogin);

        // read login data if device was rotated
        if (savedInstanceState != null) {
            // After rotation, all fields and the checkbox are restored from the keys written in
            // onSaveInstanceState.
            account.setText(savedInstanceState.getString("account", ""));
            username.setText(savedInstanceState.getString("user", ""));
            password.setText(savedInstanceState.getString("pw", ""));
            showPasswordBox.setChecked(savedInstanceState.getBoolean("showPW", false));
        } else {
            // read login data if any saved in sharedPreferences, e.g. after app re-startup
            loadDefaultData(account, username);
        }

        // setup view data
        setupViews();
    }

    /**
     * Restores the activity when it comes to foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Overrides the default animation to punch through fading out.
     */
    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        super.onPause();
    }

    /**
     * Overrides the behaviour when the back-button is pressed.
     * Minimizes instead of finishing the app.
     */
    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen; this activity is not finished and stays on its
        // task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public String getAccount() {
        return account.getText().toString();
    }

    public String getUsername() {
        return username.getText().toString();
    }

    public String getPassword() {
        return password.getText().toString();
    }

    /**
     * Callback when the Login has been processed.
     *
     * @param result true/false if Login succeeded/failed.
     */
    @Override
    public void handleLoginDone(boolean result) {
        // The loading view is hidden in both cases; on failure the fields stay editable for
        // another attempt.
        hideLoadingAnimation();

        if (result) {
            // disable views
            account.setEnabled(false);
            username.setEnabled(false);
            password.setEnabled(false);
            showPasswordBox.setEnabled(false);
            enableButton(false);

            // save values as default values
            SessionModel.INSTANCE.saveDefaultLogin(getAccount(), getUsername(), getPassword());

            // set activity result to signal success
            this.setResult(RESULT_OK);
            // go back to calling Activity
            this.finish();
        }
    }

    /**
     * This method initializes all necessary views and their data. Encapsulates all listeners etc.
     */
    private void setupViews() {

        // initialize custom views
        TextView textViewDomain = findViewById(R.id.textViewDomain);
        // Shows which backend the login will go to.
        textViewDomain.setText(SessionModel.INSTANCE.getCompleteBackendUrl());

        showPasswordBox.setOnCheckedChangeListener((compoundButton, b) -> showPassword(b));
        showPassword(showPasswordBox.isChecked());

        // check if 'Account' field is set - otherwise disable username / pw fields
        if (account.getText().length() == 0) {
            // The fields unlock in order: account first, then username, then password.
            username.setEnabled(false);
            password.setEnabled(false);
        } else if (username.getText().length() == 0) {
            password.setEnabled(false);
        }

        // add listener that enables the other fields after each other (logics: account -> username -> password)
        account.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The cascade runs only while the account field is enabled, so a locked, logged-in
                // screen stays locked.
                if (s.length() != 0) {
                    if (account.isEnabled()) {
                        username.setEnabled(true);
                        if (username.getText().length() != 0) {
                            password.setEnabled(true);
                            if (password.getText().length() != 0) {

                                // enable Button
                                enableButton(true);
                            }
                        }
                    }
                } else {
                    // disable other fields / Button
                    username.setEnabled(false);
                    password.setEnabled(false);
                    enableButton(false);
                }
            }
        });

        // add listener that enables the other field
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the username locks the password field and the button again.
                if (s.length() != 0) {
                    if (username.isEnabled()) {
                        password.setEnabled(true);
                        if (account.getText().length() != 0 && password.getText().length() != 0) {
                            // enable Button
                            enableButton(true);
                        }
                    }
                } else {
                    // disable other field
                    password.setEnabled(false);
                    enableButton(false);
                }
            }
        });

        // add listener that enables the button
        password.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    // enable button
                    enableButton(true);
                } else {
                    // disable button
                    enableButton(false);
                }
            }
        });

        // button should always be disabled when views are initialized
        enableButton(false);

        // when opening Activity and session exists, disable Views + change Button
        if (SessionModel.INSTANCE.isLogged()) {
            // With an active session, the fields are locked and the button turns into a disconnect
            // action.
            enableViews(false);
            enableButton(true);

            buttonLogin.setText(R.string.action_disconnect);
            // After a disconnect, the button is switched to the same login handler used when no
            // session exists.
            buttonLogin.setOnClickListener(v -> {
                // clear the password field
                password.setText("");

                // call logout
                logout();

                // enable views again
                enableViews(true);

                // enable button again
                buttonLogin.setText(R.string.textLogin);
                buttonLogin.setOnClickListener(v1 -> {
                    hideSoftKeyBoard();
                    showLoadingAnimation();
                    attemptLogin(true);
                });
            });

        } else {
            // otherwise, set a click listener on 'Login' Button
            buttonLogin.setText(R.string.textLogin);

            buttonLogin.setOnClickListener(v -> {
                hideSoftKeyBoard();
                showLoadingAnimation();
                attemptLogin(true);
            });

            // OPTIONAL: in case the fields where already filled at start (and button stays disabled), enable button also in this case
            if (account.getText().length() != 0 && username.getText().length() != 0 && password.getText().length() != 0) {
                enableButton(true);
            }
        }
    }

    /**
     * Helper method in order to togle the Button.
     */
    private void enableButton(boolean enable) {
        // Disabled is shown as alpha 0.2; enabled is fully opaque.
        buttonLogin.setEnabled(enable);

        if (enable) {
            buttonLogin.setAlpha(1);
        } else {
            buttonLogin.setAlpha(0.2f);
        }
    }

    private void enableViews(boolean enable) {
        account.setEnabled(enable);
        username.setEnabled(enable);
        password.setEnabled(enable);
        showPasswordBox.setEnabled(enable);
    }

    /**
     * Makes a Login request with the data entered by user.
     */
    @Override
    protected void attemptLogin(boolean needsDialogProgress) {
        // The endpoint is the complete API URL followed by the login_url string resource.
        LoginRequest request = new LoginRequest(SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.login_url));
        request.setAccount(getAccount());
        request.setUser(getUsername());
        request.setPassword(getPassword());
        request.setDevice(Utils.getUniqueDeviceId(this));

        showLoadingAnimation();
        // Cancelling the progress dialog also cancels the running login task.
        setProgressDialogOnCancelListener((dialog) -> {
            // cancel login task
            SessionModel.INSTANCE.cancelLoginTask();
        });

        // send request
        SessionModel.INSTANCE.dispatchLoginTask(request, this, true);
    }

    private void loadDefaultData(EditText accountView, EditText userView) {
        accountView.setText(SessionModel.INSTANCE.getAccount());
        userView.setText(SessionModel.INSTANCE.getUsername());
    }

    /**
     * Same masking toggle as in the password dialog; the cursor position is kept across the input
     * type change.
     */
    private void showPassword(boolean value) {
        int pos = password.getSelectionEnd();
        if (value == false) {
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        password.setSelection(pos);
    }

    /**
     * This method updates the ActionBar title.
     */
    @Override
    protected void updateTitle() {
        try {
            // The null check avoids a crash when there is no action bar.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.textLogin);
            }
        } catch (Exception e) {
            if (Utils.isLoggingActive(this))
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#updateTitle(): " + e.getMessage());
        }
    }

    /**
     * This method is invoked when the Activity is destroyed due to e.g. screen rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate.
        outState.putString("account", account.getText().toString());
        outState.putString("user", username.getText().toString());
        outState.putString("pw", password.getText().toString());
        outState.putBoolean("showPW", showPasswordBox.isChecked());
        super.onSaveInstanceState(outState);
    }

    /**
     * This method sets this Activities' drawer contents.
     */
    @Override
    protected void setDrawerAdapter() {
        drawerListView.setAdapter(new LoginDrawerListAdapter(getLayoutInflater()));
    }

    @Override
    protected void selectDrawerItem(int position) {

        switch (position) {
            // Only position 6 has an action here; the adapter disables positions 0 to 5.
            case 6:
                startAppPreferencesActivity();
                break;
        }
        drawerLayout.closeDrawer(drawerPane);
    }

    @Override
    protected void checkLogin() {
        // NOT implemented
    }

    @Override
    protected void cleanUp() {

    }

    /**
     * This class represents the drawer content.
     */
    private class LoginDrawerListAdapter extends BaseActivity.DrawerListAdapter {

        LoginDrawerListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {

            // Drawer rows 0 to 5 cannot be tapped on this screen; rows from 6 onward can.
            if (position == 0 || position == 1 || position == 2 || position == 3 || position == 4 || position == 5)
                return false;
            else
                return true;
        }
    }
}
