/*
 * Shows the parts that fit a part number, lets the user tick parts and set quantities, and adds
 * the ticked ones to the shopping cart. The parts sit in FittingPartsModel's map of lists keyed by
 * group index (original, replacement, optional, proposed). The adapter reads groups and rows
 * straight from that map, so ticks and quantities change the model's own position objects.
 * onCreate restores the lists from saved state or takes the model from the Intent. onResume then
 * shows the list at once or first runs SupersessionTask, which inserts a single server-supplied
 * replacement after each superseded part not yet replaced; onPause cancels a running check, and
 * adding to the cart finishes with RESULT_OK.
 */
package com.obnefen.etkamobile.ui.catalog;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.fittingparts.FittingPartsModel;
import com.obnefen.etkamobile.data.model.catalog.fittingparts.FittingPartsPosition;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.data.model.settings.Language;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.SupersessionRequest;
import com.obnefen.etkamobile.data.model.web.SupersessionResponse;
import com.obnefen.etkamobile.data.webbackend.BaseHttpTask;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.ui.cart.ItemNumberSelectDialogFragment;
import com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerActivity;
import com.obnefen.etkamobile.ui.catalog.illustrationlist.IllustrationListActivity;
import com.obnefen.etkamobile.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Diese Activity zeigt die Liste der passenden Teile
 * zu einer Teilenummer an und bietet den Zugriff auf die Details
 * über die jeweiligen Teile.
 */
public class FittingPartsActivity extends BaseActivity implements ItemNumberSelectDialogFragment.UpdateNumberListener {

    /**
     * Created with the activity so onCreate can test whether its map already holds lists; onCreate
     * may replace it with the model passed in the Intent.
     */
    private FittingPartsModel fittingPartsModel = new FittingPartsModel();
    private ExpandableListView listView;
    /**
     * Rebuilt by every showPartsList call and null until the list is first shown, which is why
     * updateAdapter checks it.
     */
    private ExpandableListAdapter partsArrayAdapter;
    /**
     * Set once the list has been shown; onPrepareOptionsMenu shows the add button only after that.
     */
    private boolean partsListPresent;
    /**
     * Kept dimmed and disabled while no part in any list is ticked, and opaque and enabled
     * otherwise.
     */
    private Button buttonAdd;
    /**
     * Holds the supersession check so onPause can cancel it while it runs.
     */
    private BaseHttpTask dataTask;

    @Override
    protected void cleanUp() {
    }

    @Override
    protected void updateTitle() {
    }

    @Override
    protected void setDrawerAdapter() {
        // The adapter's isEnabled decides which drawer entries can be picked, based on this
        // screen's vehicle and the cart contents.
        drawerListView.setAdapter(new FittingPartsDrawerListAdapter(getLayoutInflater()));
    }

    /**
     * Adapter für das Navigation Drawer.
     */
    private class FittingPartsDrawerListAdapter extends BaseActivity.DrawerListAdapter {

        private FittingPartsDrawerListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        @Override
        public boolean isEnabled(int pos) {
            // Positions match the targets in selectDrawerItem: 2 and 3 are enabled only after the
            // illustration list or pager activity has been created (static flags of those
            // classes), 4 only with an identified vehicle, and 5 only when the cart holds entries
            // of that vehicle's brand; 0, 1, 6 and any other position stay enabled.
            switch (pos) {
                case 0:
                    return true;
                case 1:
                    return true;
                case 2:
                    return IllustrationListActivity.wasCreated;
                case 3:
                    return IllustrationPagerActivity.wasCreated;
                case 4:
                    return dataModel.identifiedVehicle == null ? false : true;
                case 5:
                    return ShoppingCartModel.INSTANCE.hasEntriesOfBrand(dataModel.identifiedVehicle.getBrandCode());
                case 6:
                    return true;
                default:
                    return true;
            }
        }

        /**
         * Returning false makes the list ask isEnabled for every row, so the conditions above take
         * effect.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    /**
     * Wählt den in der Navigation übergebenen Eintrag aus.
     *
     * @param position ID des Navigationsitems.
     */
    @Override
    protected void selectDrawerItem(int position) {
        // Item als 'checked' markieren
        drawerListView.setItemChecked(position, true);

        // Activity starten
        switch (position) {
            // Positions are the same as in FittingPartsDrawerListAdapter.isEnabled; the cart entry
            // passes this activity's toString() together with the identified vehicle.
            case 0:
                startDirectAccessActivity();
                break;
            case 1:
                startMainNavigationActivityRestored();
                break;
            case 2:
                startIllustrationListActivityRestored();
                break;
            case 3:
                startIllustrationActivityRestored();
                break;
            case 4:
                startFunctionsActivity(dataModel.identifiedVehicle);
                break;
            case 5:
                startShoppingCartActivity(this.toString(), false, dataModel.identifiedVehicle);
                break;
            case 6:
                startAppPreferencesActivity();
                break;
        }
        // The drawer closes after any choice, also for a position with no target.
        drawerLayout.closeDrawer(drawerPane);
    }

    /**
     * Lists are stored through a cast to Serializable, so the model's list objects must be
     * serializable at runtime or the cast fails.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Angezeigte Daten in das Bundle speichern
        outState.putSerializable("originalPartsList", (Serializable) fittingPartsModel.getOriginalParts());
        outState.putSerializable("replacementPartsList", (Serializable) fittingPartsModel.getReplacementParts());

        // Gruppen speichern falls vorhanden
        if (!fittingPartsModel.getOptionalParts().isEmpty()) {
            // Optional and proposed lists are stored only when non-empty; on restore a missing
            // optional list becomes an empty list, while a missing proposed list gets no map
            // entry.
            outState.putSerializable("optionalPartsList", (Serializable) fittingPartsModel.getOptionalParts());
        }

        if (!fittingPartsModel.getProposedParts().isEmpty()) {
            outState.putSerializable("proposedPartsList", (Serializable) fittingPartsModel.getProposedParts());
        }

        // Gruppenindexe speichern
        outState.putInt("originalIndex", fittingPartsModel.getIndexOriginal());
        // All four indexes are stored every time, because on restore they are the keys the lists
        // are put back under.
        outState.putInt("replacementIndex", fittingPartsModel.getIndexReplacement());
        outState.putInt("optionalIndex", fittingPartsModel.getIndexOptional());
        outState.putInt("proposedIndex", fittingPartsModel.getIndexProposed());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // dataModel is the base-class reference that the drawer, menu and cart code read the
        // vehicle from; it is bound here, before the Intent branch below may point
        // fittingPartsModel at another object.
        dataModel = fittingPartsModel;
        dataModel.hasDrawer = true;

        setContentView(R.layout.activity_fitting_parts);

        // The loading animation stays until showPartsList hides it; if the map stays empty,
        // nothing hides it.
        showLoadingAnimation();

        // Saved state is used only while the model's map holds no lists yet, so lists already
        // present are not overwritten.
        if (savedInstanceState != null && fittingPartsModel.getFittingPartsMap().isEmpty()) {
            // Gruppenindexe wiederherstellen
            fittingPartsModel.setIndexOriginal(savedInstanceState.getInt("originalIndex"));
            fittingPartsModel.setIndexReplacement(savedInstanceState.getInt("replacementIndex"));
            fittingPartsModel.setIndexOptional(savedInstanceState.getInt("optionalIndex"));
            fittingPartsModel.setIndexProposedParts(savedInstanceState.getInt("proposedIndex"));

            // Kindelemente der Gruppen wiederherstellen
            List<FittingPartsPosition> fittingPartsOriginal = (List<FittingPartsPosition>) savedInstanceState.getSerializable("originalPartsList");
            List<FittingPartsPosition> fittingPartsReplacement = (List<FittingPartsPosition>) savedInstanceState.getSerializable("replacementPartsList");
            List<FittingPartsPosition> fittingPartsOptional = (List<FittingPartsPosition>) savedInstanceState.getSerializable("optionalPartsList");
            List<FittingPartsPosition> fittingPartsProposed = (List<FittingPartsPosition>) savedInstanceState.getSerializable("proposedPartsList");

            // Each list goes under its group index, the same number the adapter uses as the group
            // position.
            fittingPartsModel.getFittingPartsMap().put(fittingPartsModel.getIndexOriginal(), fittingPartsOriginal);
            fittingPartsModel.getFittingPartsMap().put(fittingPartsModel.getIndexReplacement(), fittingPartsReplacement);

            // Weitere Gruppen, falls diese auch vorhanden sind
            if (fittingPartsOptional != null) {
                fittingPartsModel.getFittingPartsMap().put(fittingPartsModel.getIndexOptional(), fittingPartsOptional);
            }
            else {
                // Leere Liste für die optionalen Teile erzeugen
                fittingPartsModel.getFittingPartsMap().put(fittingPartsModel.getIndexOptional(), new ArrayList<>());
            }

            // Proposed parts are put back only if they were saved.
            if (fittingPartsProposed != null) {
                fittingPartsModel.getFittingPartsMap().put(fittingPartsModel.getIndexProposed(), fittingPartsProposed);
            }
        } else if (fittingPartsModel.getFittingPartsMap().isEmpty()) {
            // Without saved state, the caller passes the whole model as a serializable Intent
            // extra, and setupPartsMap builds the index-keyed map the adapter reads.
            fittingPartsModel = (FittingPartsModel) getIntent().getSerializableExtra("fittingPartsModel");
            fittingPartsModel.setupPartsMap();
        }

        // The vehicle comes from the Intent when given, otherwise from the cart when the screen
        // was opened from there; menu, drawer and cart code later read its brand code and VIN.
        if (getIntent().hasExtra("identifiedVehicle")) {
            dataModel.identifiedVehicle = (Vehicle) getIntent().getSerializableExtra("identifiedVehicle");
        } else if (getIntent().hasExtra("calledFromCart")) {
            dataModel.identifiedVehicle = ShoppingCartModel.INSTANCE.identifiedVehicle;
        }

        setupViews();

    }

    /**
     * Setup der Views in der Activity.
     */
    private void setupViews() {
        // Single-choice mode is set on the list, but selection is really kept on the part objects:
        // a child click toggles the part through setChecked and consumes the event.
        listView = findViewById(R.id.listViewFittingParts);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
            setChecked(groupPosition, childPosition);
            return true;
        });

        buttonAdd = findViewById(R.id.assumeButton);
        // The add button starts dimmed and disabled; showPartsList or a toggle enables it once a
        // part is ticked.
        buttonAdd.setAlpha(0.2f);
        buttonAdd.setEnabled(false);

        if (buttonAdd != null) {
            buttonAdd.setOnClickListener(v -> addFittingPartsToCart());

            // A long press shows an explanatory snackbar instead of adding anything.
            buttonAdd.setOnLongClickListener(v -> {
                Utils.snackLong(getString(R.string.textAddToCart), findViewById(android.R.id.content));
                return true;
            });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Nothing is shown while the map is empty. When supersessions are pending, the task shows
        // the list after the check; otherwise it is shown at once.
        if (!fittingPartsModel.getFittingPartsMap().isEmpty()) {
            // shouldRequestSupersessions is reset only after a check finishes, so a check
            // cancelled in onPause runs again on the next resume.
            if (fittingPartsModel.shouldRequestSupersessions()) {
                dispatchSupersessionTask();
            } else {
                showPartsList();
            }
        }
    }


    @Override
    public void onPause() {
        // Leaving the screen cancels a running check; replacements it already inserted stay in the
        // lists, and their superseded items are skipped next time.
        if (dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
            dataTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fitting_parts, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Anzeige stets aktuell halten; 'Übernehmen' nur anzeigen, wenn die Hauptnavigation nicht offen ist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The base result is kept and returned after the add button and cart item have been
        // adjusted.
        final boolean onPrepareOptionsMenu = super.onPrepareOptionsMenu(menu);

        // With the drawer closed, the cart item is refreshed for the vehicle's brand and the add
        // button is shown once the list exists; with the drawer open, the button is hidden.
        if (!drawerLayout.isDrawerOpen(drawerPane)) {
            setShoppingCartMenuItem(dataModel.identifiedVehicle.getBrandCode());
            if (partsListPresent) {
                buttonAdd.setVisibility(View.VISIBLE);
            }
        } else {
            buttonAdd.setVisibility(View.GONE);
        }
        return onPrepareOptionsMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Utils.isLoggingActive(this)) {
            Log.i("com.obnefen.etkamobile", CLASS_LOG_TAG + "#onOptionsItemSelected()");
        }
        final int id = item.getItemId();

        // The cart opens only when it holds entries of this vehicle's brand; otherwise a short
        // message says it is empty. Every item still goes on to the base handling.
        if (id == R.id.action_cart) {
            if (!ShoppingCartModel.INSTANCE.hasEntriesOfBrand(dataModel.identifiedVehicle.getBrandCode())) {
                Utils.snackShort(getString(R.string.textCartEmpty), findViewById(android.R.id.content));
            } else {
                startShoppingCartActivity(this.toString(), false, dataModel.identifiedVehicle);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the details screen for the part at these positions with the identified vehicle; the
     * info button uses it outside the original group.
     */
    private void showPartDetails(int groupPosition, int childPosition) {
        startPartDetailsActivityFromFittingParts(fittingPartsModel.getFittingPartsMap().get(groupPosition).get(childPosition), dataModel.identifiedVehicle);
    }

    /**
     * Zeigt die Liste mit den passenden Teilen an.
     */
    private void showPartsList() {
        // Builds a new adapter on each call, for example after the check has inserted
        // replacements, and marks the list as present so onPrepareOptionsMenu may show the add
        // button.
        partsListPresent = true;
        partsArrayAdapter = new ExpandableListAdapter(this);
        partsArrayAdapter.notifyDataSetChanged();
        listView.setEnabled(true);
        // Consuming group clicks stops groups from collapsing, so groups expanded below stay open.
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            // Gruppen sind nicht anklickbar
            return true;
        });

        // Dadurch werden keine Gruppenindikatoren angezeigt
        listView.setGroupIndicator(null);

        listView.setAdapter(partsArrayAdapter);

        // Gruppen mit Inhalt expandieren
        if (!fittingPartsModel.getOptionalParts().isEmpty()) {
            listView.expandGroup(fittingPartsModel.getIndexOptional(), true);
        }

        if (!fittingPartsModel.getProposedParts().isEmpty()) {
            listView.expandGroup(fittingPartsModel.getIndexProposed(), true);
        }

        if (!fittingPartsModel.getReplacementParts().isEmpty()) {
            listView.expandGroup(fittingPartsModel.getIndexReplacement(), true);
        }

        // The original group is expanded even when empty; the other groups only when they have
        // entries.
        listView.expandGroup(fittingPartsModel.getIndexOriginal(), true);
        // This only enables the button; when nothing is ticked, the button keeps the dimmed state
        // set by setupViews or the last toggle.
        if (isAnyPartSelected()) {
            buttonAdd.setAlpha(1.0f);
            buttonAdd.setEnabled(true);
        }
        hideLoadingAnimation();
    }

    /**
     * True when at least one position in any of the four lists is ticked; this decides the add
     * button's state.
     */
    private Boolean isAnyPartSelected() {
        return isOriginalPartSelected() || isOptionalPartSelected() || isReplacementPartSelected();
    }

    private Boolean isOriginalPartSelected() {
        for (FittingPartsPosition fittingPartsPosition : fittingPartsModel.getOriginalParts()) {
            if (fittingPartsPosition.isSelected())
                return true;
        }
        return false;
    }

    private Boolean isReplacementPartSelected() {
        for (FittingPartsPosition fittingPartsPosition : fittingPartsModel.getReplacementParts()) {
            if (fittingPartsPosition.isSelected())
                return true;
        }
        return false;
    }

    /**
     * Covers both the optional and the proposed lists, so isAnyPartSelected includes proposed
     * parts without a separate check.
     */
    private Boolean isOptionalPartSelected() {
        if (!fittingPartsModel.getOptionalParts().isEmpty()) {
            for (FittingPartsPosition fittingPartsPosition : fittingPartsModel.getOptionalParts()) {
                if (fittingPartsPosition.isSelected())
                    return true;
            }
        }
        if (!fittingPartsModel.getProposedParts().isEmpty()) {
            for (FittingPartsPosition fittingPartsPosition : fittingPartsModel.getProposedParts()) {
                if (fittingPartsPosition.isSelected())
                    return true;
            }
        }
        return false;
    }

    /**
     * Toggles the part at these positions, so an unticked part becomes ticked and the reverse. The
     * button then goes to alpha 1.0 and enabled if any list has a ticked part, else to 0.2 and
     * disabled, and rows are redrawn so the checkbox follows.
     */
    public void setChecked(int groupPosition, int childPosition) {
        boolean selected = fittingPartsModel.getFittingPartsMap().get(groupPosition).get(childPosition).getSelected();
        fittingPartsModel.getFittingPartsMap().get(groupPosition).get(childPosition).setSelected(!selected);
        if (!isAnyPartSelected()) {
            buttonAdd.setAlpha(0.2f);
            buttonAdd.setEnabled(false);
        } else {
            buttonAdd.setAlpha(1.0f);
            buttonAdd.setEnabled(true);
        }
        partsArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes rows only after showPartsList has created the adapter; before that it does
     * nothing.
     */
    private void updateAdapter() {
        if (partsArrayAdapter != null) {
            partsArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fügt die gewählten Teile in den Warenkorb hinzu und schließt
     * die Activity.
     */
    private void addFittingPartsToCart() {

        // List and button are dimmed and the list is disabled before adding, so further taps
        // cannot change selections while entries are written.
        buttonAdd.setAlpha(0.5f);
        listView.setEnabled(false);
        listView.setAlpha(0.5f);

        // Ticked parts are added group by group: original, replacement, optional, proposed. The
        // check deselected superseded items, so unless they are ticked again, only their
        // replacements are added.
        for (FittingPartsPosition part : fittingPartsModel.getOriginalParts()
        ) {
            if (part.isSelected()) {
                addToCart(part);
            }
        }
        for (FittingPartsPosition part : fittingPartsModel.getReplacementParts()
        ) {
            if (part.isSelected()) {
                addToCart(part);
            }
        }
        for (FittingPartsPosition part : fittingPartsModel.getOptionalParts()
        ) {
            if (part.isSelected()) {
                addToCart(part);
            }
        }
        for (FittingPartsPosition part : fittingPartsModel.getProposedParts()
        ) {
            if (part.isSelected()) {
                addToCart(part);
            }
        }

        // RESULT_OK is set after the loops, whatever each single add returned, and the screen then
        // closes.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Builds one cart entry with the identified vehicle's VIN. Fitting-parts positions carry their
     * chosen quantity, and any other position gets quantity 1.
     */
    private void addToCart(Position position) {
        // The vehicle's brand code is written onto the given position object itself before the
        // entry is built.
        position.setBrandCode(dataModel.identifiedVehicle.getBrandCode());
        long addResult;
        if (position instanceof FittingPartsPosition) {
            // Gewählte Stückzahl übernehmen
            ShoppingCartEntry entry = new ShoppingCartEntry(
                    position,
                    dataModel.identifiedVehicle.getVin(),
                    ((FittingPartsPosition) position).getChosenQuantity(),
                    ""
            );
            addResult = ShoppingCartModel.INSTANCE.addPartToCart(entry, dataModel.identifiedVehicle);
        } else {
            ShoppingCartEntry entry = new ShoppingCartEntry(
                    position,
                    dataModel.identifiedVehicle.getVin(),
                    1,
                    ""
            );
            addResult = ShoppingCartModel.INSTANCE.addPartToCart(entry, dataModel.identifiedVehicle);
        }
        // Kein positives Ergebnis: ungenutzte Fahrzeuge aus dem Warenkorb entfernen
        if (addResult <= 0) {
            ShoppingCartModel.INSTANCE.clearUnusedVehicles();
        }
    }

    @Override
    public void updateNumber(int groupPosition, int childPosition, int number) {
        // Receives the positions that were handed to the number dialog, stores the number on the
        // model's part object and redraws the rows; the adapter must already exist.
        FittingPartsPosition part = (FittingPartsPosition) partsArrayAdapter.getChild(groupPosition, childPosition);
        part.setChosenQuantity(number);
        updateAdapter();
    }

    /**
     * Shows the loading animation and starts the check, keeping the task in dataTask so onPause
     * can cancel it.
     */
    private void dispatchSupersessionTask() {
        showLoadingAnimation();
        dataTask = new SupersessionTask();
        // The serial executor runs such tasks one after another, so a second dispatch waits for a
        // running check instead of walking the same lists in parallel.
        dataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    @Override
    public void updateNumber(int groupPosition, int childPosition) {
        // No-op
    }

    /**
     * Adapter zur Befüllung der Kinder der Gruppen in der Expandable List.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {
        private final Context context;

        /**
         * One header per group position. Index 0 has a blank title, and the others are appended
         * only for groups whose model index is non-negative, in the order replacement, optional,
         * proposed.
         */
        private List<String> listDataHeader = new ArrayList<>();

        public ExpandableListAdapter(Context context) {
            this.context = context;

            // Gruppe 0 hat keinen sichtbaren Titel
            listDataHeader.add(" ");

            if (fittingPartsModel.getIndexReplacement() >= 0) {
                listDataHeader.add(getString(R.string.textReplacementFittingPart));
            }

            if (fittingPartsModel.getIndexOptional() >= 0) {
                listDataHeader.add(getString(R.string.textOptionalFittingParts));
            }

            if (fittingPartsModel.getIndexProposed() >= 0) {
                listDataHeader.add(getString(R.string.textProposedFittingParts));
            }

        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Rows are read straight from the model's map, so toggling or changing the quantity on
            // the returned object changes the model itself.
            return fittingPartsModel.getFittingPartsMap().get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions; they shift when replacements are inserted, which is why
            // hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Rows are recycled. The holder caches the child views once per inflated row, and
            // every bind below rewrites texts, paint flags and listeners, so nothing from the part
            // shown before remains. The listeners capture childPart and the positions of this
            // bind.
            final FittingPartsPosition childPart = (FittingPartsPosition) getChild(groupPosition, childPosition);
            final ViewHolder holder;

            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.rowlayout_fitting_parts, parent, false);

                // Create a view Holder
                holder = new ViewHolder();
                holder.textViewPieces = convertView.findViewById(R.id.textViewPartPiecesFitting);
                holder.textViewPartNumber = convertView.findViewById(R.id.textViewPartNumberFitting);
                holder.textViewDescription = convertView.findViewById(R.id.textViewDescriptionFitting);
                holder.textViewPrice = convertView.findViewById(R.id.textViewPartPriceFitting);
                holder.textViewPartIllustration = convertView.findViewById(R.id.textViewPartIllustration);
                holder.numberPickerLayout = convertView.findViewById(R.id.numberPickerQuantityFitting);
                holder.textViewAmount = convertView.findViewById(R.id.display);
                // This sets the per-piece text only on first inflation; the quantity assignment
                // further down overwrites it on every bind.
                holder.textViewAmount.setText(childPart.getBtStk());
                holder.incrementAmountButton = convertView.findViewById(R.id.increment);
                holder.decrementAmountButton = convertView.findViewById(R.id.decrement);
                holder.partImage = convertView.findViewById(R.id.imageViewFitting);
                holder.checkBox = convertView.findViewById(R.id.checkboxFittingParts);
                holder.showPartInfoButton = convertView.findViewById(R.id.buttonEnterCategory);

                // store the holder with the view.
                convertView.setTag(holder);

            } else {
                // view already defined, retrieve view holder
                holder = (ViewHolder) convertView.getTag();
            }
            // Ticking the box flips the same flag as a row click and applies the same button rule,
            // without going through setChecked.
            if (holder.checkBox != null) {
                holder.checkBox.setChecked(childPart.isSelected());
                holder.checkBox.setOnClickListener(v -> {
                    childPart.setSelected(!childPart.isSelected());
                    if (!isAnyPartSelected()) {
                        buttonAdd.setAlpha(0.2f);
                        buttonAdd.setEnabled(false);
                    } else {
                        buttonAdd.setAlpha(1.0f);
                        buttonAdd.setEnabled(true);
                    }
                    notifyDataSetChanged();
                });
            }
            if (holder.textViewPieces != null) {
                if (!(childPart.getBtStk().isEmpty())) {
                    holder.textViewPieces.setText(getString(R.string.textPieces) + ": " + childPart.getBtStk());
                } else {
                    holder.textViewPieces.setText("");
                }
            }

            if (holder.textViewDescription != null) {
                holder.textViewDescription.setText(childPart.getNameJoined());
                // Strike-through marks a part that has a supersession and was marked invalid by
                // the check, that is, one that got a replacement row after it; otherwise flags
                // without the strike-through bit are set.
                if (childPart.hasSupersession() && childPart.isInvalid()) {
                    holder.textViewDescription.setPaintFlags(holder.textViewDescription.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.textViewDescription.setPaintFlags(holder.textViewPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
            }

            String displayedTnr = childPart.getActualFormattedTnr();

            // Ersatzweise die formatierte Teilenummer verwenden
            if (displayedTnr == null || displayedTnr.isEmpty()) {
                displayedTnr = childPart.getFormattedPartnumber();
            }

            // Wenn auch keine formatierte Teilenummer vorhanden ist, dann greife auf die Rohdaten-Nummer zurueck
            if (displayedTnr == null || displayedTnr.isEmpty()) {
                displayedTnr = childPart.getPartNumber();
            }

            // The prefix goes in front of whichever number was chosen; the result is trimmed where
            // it is shown, so blanks at either end are dropped.
            final String partNumberWithPrefix = childPart.getPrefix() + displayedTnr;

            if (holder.textViewPartNumber != null) {
                holder.textViewPartNumber.setText(partNumberWithPrefix.trim());
                if (childPart.hasSupersession() && childPart.isInvalid()) {
                    holder.textViewPartNumber.setPaintFlags(holder.textViewPartNumber.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.textViewPartNumber.setPaintFlags(holder.textViewPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
            } else {
                // Rows without a separate part-number view show the number as the checkbox text,
                // with the same strike-through rule.
                holder.checkBox.setText(partNumberWithPrefix.trim());
                if (childPart.hasSupersession() && childPart.isInvalid()) {
                    holder.checkBox.setPaintFlags(holder.checkBox.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.checkBox.setPaintFlags(holder.checkBox.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
            }

            if (holder.textViewPrice != null) {
                // Price and currency are joined with one space; for example, "12.50" and "EUR"
                // give "12.50 EUR".
                holder.textViewPrice.setText(childPart.getPrice() + " " + childPart.getCurrency());

                if (childPart.hasSupersession() && childPart.isInvalid()) {
                    holder.textViewPrice.setPaintFlags(holder.textViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.textViewPrice.setPaintFlags(holder.textViewPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
            }
            // Quantity controls show on every row, and the field always shows the chosen quantity.
            holder.numberPickerLayout.setVisibility(View.VISIBLE);
            holder.textViewAmount.setText(String.valueOf(childPart.getChosenQuantity()));

            // Tapping the amount opens the number dialog with this row's group, child and current
            // quantity. The activity implements the dialog's UpdateNumberListener, whose
            // three-argument updateNumber stores a number on the part at those positions.
            holder.textViewAmount.setOnClickListener(v -> {
                ItemNumberSelectDialogFragment dialog = new ItemNumberSelectDialogFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("childPosition", childPosition);
                arguments.putInt("groupPosition", groupPosition);
                arguments.putInt("currentNumber", childPart.getChosenQuantity());
                dialog.setArguments(arguments);
                dialog.show(getSupportFragmentManager(), "ItemNumberSelectDialog");
            });
            // Bindet den final Holder in das anonyme Objekt
            ViewHolder finalHolder = holder;
            // Increment has no upper bound. The field is updated at once, and the adapter refresh
            // rebinds the rows.
            holder.incrementAmountButton.setOnClickListener(v -> {
                childPart.setChosenQuantity(childPart.getChosenQuantity() + 1);
                finalHolder.textViewAmount.setText(String.valueOf(childPart.getChosenQuantity()));
                notifyDataSetChanged();
            });

            // Decrement stops at 1. For example, at quantity 2 a tap sets 1 and the rebind dims
            // the button to alpha 0.2; at 1 a tap changes nothing, and the button stays dimmed but
            // clickable.
            holder.decrementAmountButton.setOnClickListener(v -> {
                // Mindestmenge 1 nicht unterschreiten
                if (childPart.getChosenQuantity() > 1) {
                    childPart.setChosenQuantity(childPart.getChosenQuantity() - 1);
                }
                finalHolder.textViewAmount.setText(String.valueOf(childPart.getChosenQuantity()));
                notifyDataSetChanged();
            });

            // Graue UI-Element, wenn Minimum an gewaehlten Teilen erreicht ist
            if (childPart.getChosenQuantity() <= 1) {
                holder.decrementAmountButton.setAlpha(0.2f);
            } else {
                holder.decrementAmountButton.setAlpha(1.0f);
            }

            if (holder.textViewPartIllustration != null) {
                // The illustration reference follows the same strike-through rule as the other
                // texts.
                holder.textViewPartIllustration.setText(childPart.getIllustrationReference());
                if (childPart.hasSupersession() && childPart.isInvalid()) {
                    holder.textViewPartIllustration.setPaintFlags(holder.textViewPartIllustration.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.textViewPartIllustration.setPaintFlags(holder.textViewPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
            }

            /*
             * Bild in der Zell-Ansicht
             */
            if (holder.partImage != null) {
                String consolidatedUrl;
                // A URL containing "http" is used as it is; any other value is treated as a path
                // under the session's base URL.
                if (childPart.getImageUrl().contains("http")) {
                    consolidatedUrl = childPart.getImageUrl();
                } else {
                    consolidatedUrl = SessionModel.INSTANCE.getCompleteBaseUrl() + childPart.getImageUrl();
                }
                // The URL in the tag lets a row bound again meanwhile keep its newer image.
                finalHolder.partImage.setTag(consolidatedUrl);
                Utils.loadBitmapAsync(FittingPartsActivity.this, consolidatedUrl, bitmap -> {
                    if (consolidatedUrl.equals(finalHolder.partImage.getTag())) {
                        Utils.setImageOrPlaceholder(bitmap, finalHolder.partImage, FittingPartsActivity.this);
                    }
                });
            }

            /*
             * 'Show Illustration'-Button (mit Long Click)
             */
            if (holder.buttonIllustration != null) {
                holder.buttonIllustration.setOnLongClickListener(v -> {
                    Utils.snackLong(getString(R.string.titleIllustrationActivity), findViewById(android.R.id.content));
                    return true;
                });
                holder.buttonIllustration.show();
            }

            /*
             * 'Show part info'-Button
             */
            if (holder.showPartInfoButton != null) {
                // In the original group this button only closes the screen and returns to the
                // caller; in other groups it opens the details of that part.
                holder.showPartInfoButton.setOnClickListener(v -> {
                    if (groupPosition == fittingPartsModel.getIndexOriginal()) {
                        FittingPartsActivity.this.finish();
                    } else {
                        showPartDetails(groupPosition, childPosition);
                    }
                });
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Looks up the list stored under groupPosition, so every group the adapter reports
            // needs a map entry.
            return fittingPartsModel.getFittingPartsMap().get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // One group per header: the blank group 0, plus one each for replacement, optional and
            // proposed when their index is non-negative.
            return listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            // Group 0 gets a fresh, empty FrameLayout without a tag, so no header row is visible
            // for it.
            if (groupPosition == 0) {
                return new FrameLayout(context);
            } // Leere Gruppe

            String headerTitleGroup = (String) getGroup(groupPosition);
            final ViewHolderGroup holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.rowlayout_fitting_parts_group, null);
                holder = new ViewHolderGroup();
                holder.textViewTitleGroup = convertView.findViewById(R.id.textViewTitleGroup);

                //Cache the viewHolder object inside the fresh view.
                convertView.setTag(holder);

            } else if (convertView.getTag() == null) // Check, ob der ViewHolder null ist
            {
                // A FrameLayout made for group 0 may come back here recycled as convertView for
                // another group. Since it has no tag, a header row is inflated in its place
                // instead of casting a missing holder.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.rowlayout_fitting_parts_group, null);
                holder = new ViewHolderGroup();
                holder.textViewTitleGroup = convertView.findViewById(R.id.textViewTitleGroup);

                //Cache the viewHolder object inside the fresh view.
                convertView.setTag(holder);
            } else {
                // View exists already, just get the ViewHolder.
                holder = (ViewHolderGroup) convertView.getTag();
            }

            if (holder != null && holder.textViewTitleGroup != null) {
                // Ersatzteile-Titel ausblenden, wenn keine Ersatzteile vorhanden sind
                if (groupPosition == fittingPartsModel.getIndexReplacement() && fittingPartsModel.getReplacementParts().isEmpty()) {
                    holder.textViewTitleGroup.setText("");
                } else {
                    holder.textViewTitleGroup.setText(headerTitleGroup);
                }
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Group and child ids are positions that move when rows are inserted, so they are
            // reported as not stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Innere Klasse, welche alle benötigten View-Elemente einer Zelle kapselt.
         */
        private class ViewHolder {
            TextView textViewPartNumber;
            TextView textViewPartIllustration;
            TextView textViewDescription;
            TextView textViewPrice;
            TextView textViewPieces;
            EditText textViewAmount;
            FloatingActionButton buttonIllustration;
            android.view.View numberPickerLayout;
            ImageButton decrementAmountButton;
            ImageButton incrementAmountButton;
            ImageView partImage;
            CheckBox checkBox;
            ImageButton showPartInfoButton;
        }

        private class ViewHolderGroup {
            TextView textViewTitleGroup;
            CheckBox checkBox;
        }

    }

    /**
     * Die Hintergrundaufgabe, die die in der Liste vorliegenden Teile auf eventuelle Supersessions prueft.
     */
    private class SupersessionTask extends BaseHttpTask {

        /**
         * No request is passed here; doInBackground builds one for each item it checks.
         */
        public SupersessionTask() {
            super(null, FittingPartsActivity.this);
        }

        @Override
        protected void onPreExecute() {
            // The list stays disabled during the check, so rows cannot be toggled while the
            // background work inserts replacements into the same lists.
            super.onPreExecute();
            listView.setEnabled(false);
            showLoadingAnimation();
        }

        @Override
        protected BaseResponse doInBackground(Void... aVoid) {
            BaseResponse response = null;

            // Durchlaufe alle Listen der Teile-Gruppen
            for (int i = 0; i < fittingPartsModel.getFittingPartsMap().size(); i++) {
                // Mit Iterator nach Bedarf Ersatzteile zu Elementen mit Supersessions einfuegen
                ListIterator<FittingPartsPosition> iterator = fittingPartsModel.getFittingPartsMap().get(i).listIterator();
                // Group lists are fetched by index 0 to size-1, so the loop relies on the map keys
                // being exactly these numbers. ListIterator.add puts a replacement right after the
                // current item and before the cursor, so next() skips it and it is not checked in
                // this run. For example, [A, B] with A superseded by A' becomes [A, A', B], and
                // the loop goes on with B.
                while (iterator.hasNext()) {
                    FittingPartsPosition item = iterator.next();
                    // An item already marked invalid was checked before, e.g. by a check that was
                    // cancelled when the screen was left, and already has its replacement.
                    if (item.hasSupersession() && !item.isInvalid()) {
                        // URL and tokens are read from the session for every item, so each request
                        // uses the values current at that moment.
                        String url = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.supersession_url);

                        SupersessionRequest request = new SupersessionRequest(
                                url,
                                SessionModel.INSTANCE.getCurrentJsonWebToken(),
                                SessionModel.INSTANCE.getCurrentSessionToken(),
                                Language.getCurrentLocale().getLanguage(),
                                Utils.getUniqueDeviceId(FittingPartsActivity.this));

                        // Restliche Parameter aus Fahrzeug ableiten
                        if (dataModel.identifiedVehicle != null) {
                            // Vehicle fields and the part number are set only when a vehicle is
                            // identified.
                            request.setVin(dataModel.identifiedVehicle.getVin());
                            request.setMarket(dataModel.identifiedVehicle.getMarket());
                            request.setModelId(String.valueOf(dataModel.identifiedVehicle.getModelId()));
                            request.setEpis(String.valueOf(dataModel.identifiedVehicle.getEpis()));
                            request.setTnr(item.getPartNumber());
                        }

                        // The request goes into the inherited field right before requestData() is
                        // called, so each call carries this item's part number.
                        this.request = request;
                        // Anfrage an den Server senden
                        response = requestData();
                        // A missing response or a status other than SUCCESS leaves the item valid
                        // and unchanged, so a later run asks again; response still keeps this
                        // value.
                        if (response == null || !"SUCCESS".equals(response.getStatus())) {
                            continue;
                        }

                        SupersessionResponse supersessionResponse = (SupersessionResponse) response;
                        if (supersessionResponse.getPositions() == null) {
                            continue;
                        }

                        List<Position> replacementPositions = supersessionResponse.getPositions();
                        // Nur genau ein Ersatzteil wird uebernommen
                        if (replacementPositions.isEmpty() || replacementPositions.size() != 1) {
                            // Zero or several replacement positions are ignored, so only an
                            // unambiguous supersession changes the list.
                            continue;
                        }

                        // A new position object is built from the server's position, so the
                        // fitting-parts flags below can be set on it.
                        FittingPartsPosition replacement = new FittingPartsPosition(replacementPositions.get(0));
                        // The superseded item is deselected and marked invalid: it goes into the
                        // cart only if ticked again, rows draw it struck through, and later runs
                        // skip it.
                        item.setSelected(false);
                        item.setInvalid(true);
                        // The replacement is preselected unless the item was optional, and it
                        // takes over the item's per-piece text and chosen quantity.
                        replacement.setSelected(!item.isOptional());
                        replacement.setBtStk(item.getBtStk());
                        replacement.setChosenQuantity(item.getChosenQuantity());

                        // Outside the original group, the quantity comes from the needed-quantity
                        // text instead. For example, " 2 " gives 2, while a text such as "1-2"
                        // does not parse and falls back to 1.
                        if (fittingPartsModel.getIndexOriginal() != i) {
                            try {
                                replacement.setChosenQuantity(Integer.parseInt(item.getQuantityNeededJoined().trim()));
                            } catch (NumberFormatException e) {
                                replacement.setChosenQuantity(1);
                            }

                        }

                        iterator.add(replacement);
                    }
                }


            }
            // Returns only the last request's response, or null when no item was checked; earlier
            // successful requests do not affect the result.
            return response;
        }

        @Override
        protected void additionalPostExecute(BaseResponse response) {
            // The list is shown whatever the last response was: an item whose check failed stays
            // as it came.
            listView.setEnabled(true);
            showPartsList();

            // Supersession-Status zuruecksetzen
            fittingPartsModel.setShouldRequestSupersessions(false);
            hideLoadingAnimation();
        }

        @Override
        protected void onError() {
            // Only an HTTP error that came with a response goes to the base handling; other errors
            // are only logged, and only while logging is active.
            if (this.errorType == EtkaErrorType.ERROR_HTTP_WITH_RESPONSE) {
                super.onError();
            }
            if (Utils.isLoggingActive(FittingPartsActivity.this)) {
                Log.e("com.obnefen.etkamobile", FittingPartsActivity.this.CLASS_LOG_TAG + "#SupersessionTask(): " + errorMessage);
            }

        }
    }
}
