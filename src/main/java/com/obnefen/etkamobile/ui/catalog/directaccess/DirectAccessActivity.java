/*
 * Lets the user enter a VIN by typing, picking from a dropdown of VINs loaded from storage, or
 * speaking, and then starts main navigation with that VIN. Each onResume reloads the stored VIN
 * list into the model and rebuilds the views and listeners. The query and clear buttons follow the
 * field's text length through a TextWatcher. The VIN input follows the session's login state. A
 * "vin" intent extra fills the field and runs the query once. A drawer adapter and
 * selectDrawerItem decide which drawer entries can be used.
 */
package com.obnefen.etkamobile.ui.catalog.directaccess;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.DirectAccessModel;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

public class DirectAccessActivity extends BaseActivity {

    /**
     * Intent extra key read in onResume; the extra is removed after use so a later resume does not
     * query again.
     */
    public static final String EXTRA_VIN = "vin";
    private AutoCompleteTextView vinEditText;
    private TextInputLayout vinInputLayout;
    private Button queryBtn;
    private ImageButton clearBtn;
    private ImageButton speechBtn;
    private TextWatcher vinWatcher;
    /**
     * Installed as the base class's dataModel in onCreate, so the dropdown items set in onResume
     * and read in setupViews come from this one object; cleaned up in onDestroy.
     */
    private DirectAccessModel directAccessModel = new DirectAccessModel();

    /**
     * Disables the query button as well as hiding it, which is what selectDrawerItem checks before
     * querying.
     */
    private void hideButtons() {
        enableButton(false);
        clearBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * The visibility is set whether or not the animation runs, so both paths end hidden; unlike
     * showVinInputLayout there is no visibility check, so the slide-out plays even if already
     * hidden.
     */
    private void hideVinInputLayout() {
        if (Utils.useAnimations(this)) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_left);
            animation.setDuration(300L);
            vinInputLayout.startAnimation(animation);
        }
        vinInputLayout.setVisibility(View.INVISIBLE);
    }

    private void showButtons() {
        enableButton(true);
        clearBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Slides in only when not already visible, so a resume while logged in does not replay the
     * animation.
     */
    private void showVinInputLayout() {
        if (vinInputLayout.getVisibility() != View.VISIBLE && Utils.useAnimations(this)) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_right);
            animation.setDuration(300L);
            vinInputLayout.startAnimation(animation);
        }
        vinInputLayout.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("All")
    public void onQueryButton(View view) {
        // The view argument is not used; the text is read from the field itself, and keyboard,
        // buttons and input are hidden before navigation starts.
        TextView vinTextView = findViewById(R.id.editTextVin);
        if (vinTextView != null) {
            hideSoftKeyBoard();
            hideButtons();
            hideVinInputLayout();
            startMainNavigationActivity(vinTextView.getText().toString());
        }
    }

    /**
     * A successful login reveals the input and both buttons, a failed one hides them, and the base
     * handling runs afterwards.
     */
    public void handleLoginDone(boolean result) {
        if (result) {
            showButtons();
            showVinInputLayout();
        } else {
            hideButtons();
            hideVinInputLayout();
        }
        super.handleLoginDone(result);
    }

    public void logout() {
        hideButtons();
        hideVinInputLayout();
        super.logout();
    }

    /**
     * Setting empty text fires the watcher, which calls setBtnStates(0) and so hides both buttons.
     */
    public void onClearButton(View view) {
        vinEditText.setText("");
    }


    @SuppressWarnings("ConstantConditions")
    private void setupViews() {
        clearBtn = findViewById(R.id.clearButton);
        queryBtn = findViewById(R.id.queryButton);

        enableButton(false);
        queryBtn.setOnLongClickListener(v -> {
            // A long press shows the activity title as a hint.
            Utils.snackLong(getString(R.string.titleDirectAccessActivity), findViewById(android.R.id.content));
            return true;
        });
        queryBtn.setOnClickListener(v -> onQueryButton(null));

        ArrayAdapter<String> adapterVins = new ArrayAdapter<>(this, R.layout.dropdown_item, dataModel.getItems());

        vinInputLayout = findViewById(R.id.inputLayoutVin);
        vinEditText = findViewById(R.id.editTextVin);

        // GO submits only non-empty text; returning true consumes every editor action, including
        // empty GO.
        vinEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (v.getText().length() > 0 && actionId == EditorInfo.IME_ACTION_GO) {
                onQueryButton(v);
            }
            return true;
        });

        if (SessionModel.INSTANCE.isLogged()) {
            showVinInputLayout();
        } else {
            hideVinInputLayout();
        }
        vinEditText.setAdapter(adapterVins);
        // Threshold 0 together with the click listener shows the full VIN list without typing.
        vinEditText.setThreshold(0);
        vinEditText.setOnClickListener(v -> vinEditText.showDropDown());

        // The watcher of an earlier resume is replaced, so each edit runs it once.
        vinEditText.removeTextChangedListener(vinWatcher);
        vinWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit re-evaluates the buttons from the new length.
                setBtnStates(s.length());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        };
        vinEditText.addTextChangedListener(vinWatcher);

        speechBtn = findViewById(R.id.button_speech);
        speechBtn.setOnLongClickListener(v -> {
            Utils.snackLong("Say something!", findViewById(android.R.id.content));
            return true;
        });
        speechBtn.setOnClickListener(v -> {
            // Without the permission this asks the user, and onRequestPermissionsResult opens the
            // prompt once it is granted.
            if (Utils.hasVoicePermissionElseAskUser(DirectAccessActivity.this)) {
                promptSpeechInput(vinEditText);
            }
        });

        // Aligns the buttons with text that is already in the field when the views are rebuilt.
        setBtnStates(vinEditText.getText().length());

        TextView txtViewFooter = findViewById(R.id.textViewFooter);
        // If the package lookup fails, appVersion stays null and that null is passed to the
        // footer.
        String appVersion = null;
        try {
            appVersion = "ETKA Mobile " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        txtViewFooter.setText(appVersion);

    }

    /**
     * Enabled state and visibility always change together.
     */
    private void enableButton(boolean enabled) {
        queryBtn.setEnabled(enabled);
        if (enabled) {
            queryBtn.setVisibility(View.VISIBLE);
        } else {
            queryBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Non-empty text shows the buttons only if the query button is disabled; empty text hides
     * them. Example: typing "W" gives length 1 with the button disabled, so the buttons are shown;
     * "WV" changes nothing; deleting both gives 0, so they are hidden.
     */
    private void setBtnStates(int charSequenceLength) {
        if (charSequenceLength != 0) {
            if (!queryBtn.isEnabled()) {
                showButtons();
            }
        } else {
            hideButtons();
        }
    }

    @Override
    protected void setDrawerAdapter() {
        // Rebuilt on every resume, so the adapter's isEnabled checks reflect the current login and
        // cart state.
        drawerListView.setAdapter(new DirectAccessDrawerListAdapter(getLayoutInflater()));
    }

    @Override
    protected void selectDrawerItem(int position) {
        // Position 1 queries only when the query button is enabled, 5 opens the cart, 6 opens
        // preferences; the drawer closes for every position.
        switch (position) {
            case 1:
                if (findViewById(R.id.queryButton).isEnabled()) {
                    onQueryButton(null);
                }
                break;
            case 5:
                startShoppingCartActivity(this.toString(), false, null);
                break;
            case 6:
                startAppPreferencesActivity();
                break;
        }
        drawerLayout.closeDrawer(drawerPane);
    }

    @SuppressWarnings("All")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_direct_access, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // The cart menu item is refreshed only for a drawer activity whose drawer is closed.
        if (dataModel.hasDrawer && !drawerLayout.isDrawerOpen(drawerPane)) {
            setShoppingCartMenuItem("");
        }
        return result;
    }

    @SuppressWarnings("All")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base handler runs first but its result is ignored; only the cart action returns true
        // here.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_cart:
                startShoppingCartActivity(this.toString(), false, null);
                return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is swapped in before the layout is set, and hasDrawer enables the cart refresh
        // in onPrepareOptionsMenu.
        dataModel = directAccessModel;
        dataModel.hasDrawer = true;
        SessionModel.INSTANCE.setMainContext(DirectAccessActivity.this);
        setContentView(R.layout.activity_direct_access);
        setTitle(R.string.titleDirectAccessActivity);
    }

    @Override
    public void onDestroy() {
        directAccessModel.cleanUp();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Order matters: the VIN list must be loaded before setupViews builds the adapter, and the
        // extras are handled last because they need vinEditText.
        super.onResume();
        setDrawerAdapter();
        cleanUp();
        invalidateOptionsMenu();
        directAccessModel.setItems(Utils.readVinListFromStorage(this));
        setupViews();
        if (vinEditText != null) {
            Utils.setScaledTextSize(vinEditText, this);
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().get(EXTRA_VIN) != null) {
            String vin = (String) getIntent().getExtras().get(EXTRA_VIN);
            // Setting the text fires the watcher, which enables the query button before
            // onQueryButton runs.
            directAccessModel.cleanUp();
            vinEditText.setText(vin);
            getIntent().removeExtra(EXTRA_VIN);
            onQueryButton(null);
        }
        if (getIntent().hasExtra("errorReport")) {
            getIntent().removeExtra("errorReport");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result with no permissions is ignored.
        if (permissions.length == 0) {
            return;
        }
        if (requestCode == Utils.REQUEST_CODE_VOICE_PERMISSIONS) {
            if (Utils.handleUserPermissionInput(permissions, grantResults, this)) {
                promptSpeechInput(vinEditText);
            }
        }
    }

    @Override
    protected void cleanUp() {

    }

    @Override
    protected void updateTitle() {
        // Failures while setting the title are only logged, and only when logging is active.
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.titleDirectAccessActivity);
            }
        } catch (Exception ex) {
            if (Utils.isLoggingActive(this)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#" + "updateTitle(): " + ex.getMessage());
            }
        }
    }

    /**
     * Adapter that disallows the selection of certain items
     */
    private class DirectAccessDrawerListAdapter extends DrawerListAdapter {

        DirectAccessDrawerListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        @Override
        public boolean isEnabled(int position) {
            if (position == 1 || position == 2 || position == 3 || position == 4) {
                return false;
            }
            if (position == 5) {
                return SessionModel.INSTANCE.isLogged() && !ShoppingCartModel.INSTANCE.isEmpty();
            }
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

}
