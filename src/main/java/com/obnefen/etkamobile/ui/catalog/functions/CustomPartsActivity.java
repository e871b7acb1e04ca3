/*
 * Lets the user type a part number, sends it to the catalog service over the socket as a
 * GetTnrStockOnly request together with the identified vehicle's VIN and brand, and opens the part
 * details screen for the answer. onCreate installs customPartsModel as the shared dataModel and
 * takes the vehicle from the intent. onResume asks for a background connection, loads the stored
 * custom part list as dropdown suggestions and rebuilds the views. A query hides the input and
 * buttons and runs a CustomPartPuller on the serial executor. The puller either stores the part
 * number and starts the details screen, or restores the input when the request fails. The activity
 * finishes when the background connection cannot be started or reports failure, and when a request
 * reports that no default service exists.
 */
package com.obnefen.etkamobile.ui.catalog.functions;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.functions.CustomPartsModel;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.data.socketservice.BaseSocketDataPuller;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class provides custom parts retrieval
 */
public class CustomPartsActivity extends BaseActivity implements EtkaServicesModel.ConnectDoneListener
{

    // Model
    private CustomPartsModel customPartsModel = new CustomPartsModel();

    /**
     * Title image, hidden and shown together with the input layout.
     */
    private ImageView titleImage;
    // Input field belonging to custom parts input layout
    private AutoCompleteTextView partNrEditText;
    /**
     * Layout wrapping partNrEditText; it slides out while a request runs and slides back in when
     * the request fails.
     */
    private TextInputLayout partNrInputLayout;
    // Button which clears input text field of part number
    private ImageButton clearBtn;
    /**
     * Floating button that starts the request; setQueryBtnState keeps it visible only while the
     * field has text and a session is logged in.
     */
    private FloatingActionButton queryBtn;
    /**
     * Most recently started request, kept so that onPause can cancel it while it has not finished.
     */
    private CustomPartPuller dataPuller;

    @Override
    protected void updateTitle()
    {
        setTitle(getString(R.string.textCustomParts));
    }

    @Override
    protected void cleanUp()
    {
        // not used
    }

    @Override
    public void onPause()
    {
        // Cancel running GetTnrStockOnly request on leaving the activity
        if ( (dataPuller != null) && (dataPuller.getStatus() != AsyncTask.Status.FINISHED) )
        {
            // cancel(true) also interrupts the worker thread if the request is already running.
            dataPuller.cancel(true);
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Installs this screen's model as the shared BaseActivity model, so later reads of
        // dataModel.identifiedVehicle, here and in the puller, refer to customPartsModel.
        dataModel = customPartsModel;
        dataModel.hasDrawer = true;

        // Store initially given data
        if(getIntent().hasExtra("identifiedVehicle")) {
            // The request, the drawer adapter and the cart menu all read this vehicle's VIN or
            // brand code, so they depend on the extra being present.
            dataModel.identifiedVehicle =
                    (Vehicle ) getIntent().getSerializableExtra("identifiedVehicle");
        }

        setContentView(R.layout.activity_custom_parts);

        // setupViews runs here and again on each onResume, so views are looked up and listeners
        // attached anew each time.
        setupViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Activity needs a connection to be present as result of the request here
        if( !EtkaServicesModel.INSTANCE.connectToDefaultServiceInBackground(this) )
        {
            finish();
        }

        // The stored list is loaded before setupViews, so that the dropdown adapter built there
        // uses the fresh items.
        customPartsModel.setItems(Utils.readCustomPartListFromStorage(this));
        setupViews();

        if( partNrEditText != null )
        {
            Utils.setScaledTextSize(partNrEditText, this);
        }
    }

    /**
     * Method hides all buttons inside activity
     */
    private void hideButtons()
    {
    	// With animations enabled, the query button slides out to the right over 250 ms before
    	// hide(); the clear button is hidden without animation.
    	if ( Utils.useAnimations(this) )
        {
            Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_right);
            slideOutAnimation.setDuration(250);
            queryBtn.startAnimation(slideOutAnimation);
        }

        queryBtn.hide();

        // INVISIBLE keeps the clear button's space in the layout, so the input field does not
        // shift.
        clearBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Method hides the input layout of part number
     */
    private void hideInputLayout()
    {
        // Slides the input layout out to the left, opposite to the buttons, then hides both the
        // layout and the title image.
        if ( Utils.useAnimations(this) )
        {
            Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_left);
            slideOutAnimation.setDuration(250);
            partNrInputLayout.startAnimation(slideOutAnimation);
        }
        partNrInputLayout.setVisibility(View.INVISIBLE);
        titleImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Counterpart of hideButtons: slides the query button in from the left and shows the clear
     * button again. Only setQueryBtnState calls it, and only when the button is not already shown.
     */
    private void showButtons()
    {
        if ( Utils.useAnimations(this) )
        {
            Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left);
            slideInAnimation.setDuration(250);
            queryBtn.startAnimation(slideInAnimation);
        }

        queryBtn.show();

        clearBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Method shows the input layout of part number
     */
    private void showInputLayout()
    {
        // Slides the input in from the right and shows the title image; used on every setup and
        // after a failed request.
        if ( Utils.useAnimations(this) )
        {
            Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_right);
            slideInAnimation.setDuration(250);
            partNrInputLayout.startAnimation(slideInAnimation);
        }
        partNrInputLayout.setVisibility(View.VISIBLE);
        titleImage.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by the query button's click listener and the keyboard's Go action. Inputs are hidden
     * and the keyboard is closed before the request starts; nothing happens if the layout lacks
     * the part number field.
     */
    public void onQueryButton(View v)
    {
        TextView partNrTextView = findViewById(R.id.editTextCustomPart);

        if ( partNrTextView != null )
        {
            hideButtons();
            hideInputLayout();
            hideSoftKeyBoard();

            // The text is sent exactly as typed, without trimming.
            pullCustomPartFromEtka(partNrTextView.getText().toString());
        }
    }

    /**
     * Method creating and executing AsyncTask to retrieve a custom part from Etka
     * @param partNr - Identifier to use in the XML request
     */
    private void pullCustomPartFromEtka(String partNr)
    {
        // Replaces the earlier puller reference; the serial executor runs requests one at a time
        // in the order they were submitted.
        dataPuller = new CustomPartPuller(this, partNr);
        dataPuller.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void onClearButton(View v)
    {
        // Clearing the text fires the TextWatcher, which calls setQueryBtnState(0) and so hides
        // both buttons.
        partNrEditText.setText("");
    }

    /**
     * Method enabling or disabling the query button depending on length of given part number
     * @param partNrLength - Length of the part number
     */
    private void setQueryBtnState(final int partNrLength)
    {
        // The buttons are hidden when the field is empty or no session is logged in. Otherwise
        // they are shown, but only if the query button is not already on screen, so the slide-in
        // does not replay on every keystroke. Example: typing the first character into an empty
        // field while logged in shows the buttons once; the second character finds queryBtn shown
        // and changes nothing.
        if( (partNrLength == 0) || !SessionModel.INSTANCE.isLogged() )
        {
        	hideButtons();
        }
        else if( !queryBtn.isShown() )
        {
        	showButtons();
        }
    }

    @Override
    protected void setDrawerAdapter()
    {
        // Uses the adapter below, which disables the drawer entries this screen does not serve.
        drawerListView.setAdapter(new CustomPartsDrawerListAdapter(getLayoutInflater()));
    }

    @Override
    protected void selectDrawerItem(int position)
    {
        // Only direct access (0), the shopping cart (5) and settings (6) navigate. Positions 1 to
        // 4 fall through to default and only close the drawer.
        switch ( position )
        {
            case 0:
                startDirectAccessActivity();
                break;

            case 5:
                // Shopping cart
            	startShoppingCartActivity(toString(), false, dataModel.identifiedVehicle);
                break;

            case 6:
                // User settings
            	startAppPreferencesActivity();
                break;

            default:
                break;
        }

        drawerLayout.closeDrawer(drawerPane);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_custom_parts, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        // The cart item is updated for the vehicle's brand only while the drawer is closed;
        // identifiedVehicle must be set here.
        if (!drawerLayout.isDrawerOpen(drawerPane))
        {
            setShoppingCartMenuItem(dataModel.identifiedVehicle.getBrandCode());
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass result is ignored, so any item other than the cart returns false.
        super.onOptionsItemSelected(item);

        switch ( item.getItemId() )
        {
            case R.id.action_cart:
                // With no cart entries for this vehicle's brand, a short snackbar is shown instead
                // of opening the cart. The item counts as handled either way.
                if( !ShoppingCartModel.INSTANCE.hasEntriesOfBrand(dataModel.identifiedVehicle.getBrandCode()) )
                {
                    Utils.snackShort(getString(R.string.textCartEmpty), findViewById(android.R.id.content));
                }
                else
                {
                	startShoppingCartActivity(toString(), false, dataModel.identifiedVehicle);
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Method initialises the views of the activity
     */
    private void setupViews()
    {
        // Runs on create and on each resume; every run looks the views up again and replaces their
        // listeners and the dropdown adapter.
        clearBtn = findViewById(R.id.clearButton);

        queryBtn = findViewById(R.id.queryButton);
        // A long press shows the search action's label as a snackbar and returns true, which
        // consumes the event so no click follows.
        queryBtn.setOnLongClickListener(view -> {
            Utils.snackLong(getString(R.string.action_search), findViewById(android.R.id.content));
            return true;
        });

        queryBtn.setOnClickListener(view -> {
            onQueryButton(null);
        });

        // Suggestions come from the model's item list, which onResume fills from storage.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.dropdown_item, customPartsModel.getItems());

        partNrInputLayout = findViewById(R.id.inputLayoutCustomPart);
        partNrEditText = findViewById(R.id.editTextCustomPart);
        // Only the Go action with non-empty text starts a query. Other actions, and Go on an empty
        // field, are swallowed as well, so the keyboard's default action for them never runs.
        partNrEditText.setOnEditorActionListener((v, actionID, event) ->
        {
            if ( (v.getText().length() > 0) && (actionID == EditorInfo.IME_ACTION_GO) )
            {
                onQueryButton(v);
            }
            // Always consume the editor action
            return true;
        });
        titleImage = findViewById(R.id.titleImageCustomPart);

        // Shows the input on every setup, which also brings it back after returning from the
        // details screen, since a query had hidden it.
        showInputLayout();

        partNrEditText.setAdapter(adapter);
        partNrEditText.setThreshold(0);
        // A tap opens the suggestion list through showDropDown, whatever the typed length.
        partNrEditText.setOnClickListener(view -> {
            partNrEditText.showDropDown();
        });

        partNrEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Every edit, including the programmatic clear, re-evaluates the buttons from the
                // new length.
                setQueryBtnState(s.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        // Sets the starting button state for text already in the field, because the watcher only
        // reacts to later changes.
        setQueryBtnState(partNrEditText.getText().length());
    }

    /**
     * Callback which finishes this activity if connecting to etka was not successful. Activity cannot
     * run correctly without a connection
     */
    @Override
    public void handleSocketConnectDone(boolean connected)
    {
        if( !connected )
        {
            finish();
        }
    }

    /**
     * Class used to retrieve a custom part from Etka
     */
    public class CustomPartPuller extends BaseSocketDataPuller
    {
        /**
         * parseDataSection fills these fields from the response. Location, stock state and dealer
         * price start empty, so a response without those tags leaves empty strings, while
         * description and currency stay null.
         */
        private String location = "";
        private String partNumber;
        private String stockState = "";
        private String dealerPrice = "";
        private String description;
        private String currency;
        /**
         * Built only on success, in additionalPostExecute.
         */
        private Position customPart;
        /**
         * Decides whether stockState is shown; it stays false unless a DMSActive tag parses as
         * true.
         */
        private boolean dmsActive = false;

        public CustomPartPuller(Activity callingActivity, String partNr)
        {
            super(callingActivity);
            this.partNumber = partNr;
            // Needed to get part's information back
            this.requestType = "GetTnrStockOnly";
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Runs on the UI thread before the background work. The input is usually already
            // hidden by onQueryButton; the loading animation started here is stopped in
            // additionalPostExecute.
            hideInputLayout();
            showLoadingAnimation();
        }

        @Override
        protected void completeXmlCommand(Document doc, Element command)
        {
            // Adds a Vehicle child to the command with Vin, Tnr and Brand, in that order. Tnr
            // carries the typed part number, while Vin and Brand come from the identified vehicle,
            // which must be set.
            final Element vehicle = doc.createElement("Vehicle");

            final Element vin = doc.createElement("Vin");
            vin.setTextContent(dataModel.identifiedVehicle.getVin());
            vehicle.appendChild(vin);

            final Element tnr = doc.createElement("Tnr");
            tnr.setTextContent(this.partNumber);
            vehicle.appendChild(tnr);

            final Element brand = doc.createElement("Brand");
            brand.setTextContent(dataModel.identifiedVehicle.getBrandCode());
            vehicle.appendChild(brand);

            command.appendChild(vehicle);
        }

        @Override
        protected EtkaErrorType processInputMessageXML(Element toProcess)
        {
            // Only a Response element whose command attribute equals the request type,
            // GetTnrStockOnly here, is accepted; anything else is a parse error. Every direct Data
            // child is parsed. A matching Response without Data still counts as success and leaves
            // the fields at their defaults.
            if ( "Response".equals(toProcess.getTagName()) && requestType.equals(toProcess.getAttribute("command")) )
            {
            	NodeList children = toProcess.getChildNodes();
                for (int i = 0; i < children.getLength(); i++)
                {
                    Node child = children.item(i);
                    // do init only for Elements
                    if (child instanceof Element) {

                        Element childElement = (Element) child;
                        if ("Data".equals(childElement.getTagName())) {
                            parseDataSection(childElement);
                        }
                    }

                }

                return EtkaErrorType.ERROR_NONE;
            }

            return EtkaErrorType.ERROR_PARSE;
        }

        /**
         * Method parses the data section of a given etka response
         * @param data - Element representing the data section
         */
        private void parseDataSection(Element data)
        {
            // getElementsByTagName searches all descendants, so nested tags are found too. When a
            // tag appears more than once, the last one wins. Example: two Stock tags holding 3 and
            // 5 leave stockState at 5.
            NodeList nodes = data.getElementsByTagName("Description");
            for( int i = 0; i < nodes.getLength(); i ++)
            {
                Node node = nodes.item(i);
                if( node.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element element = (Element) node;

                    // An empty description falls back to the part number, which then becomes the
                    // part's only name.
                    if ( element.getTextContent().isEmpty() )
                    {
                        description = partNumber;
                    } else {
                        description = element.getTextContent();
                    }
                }
            }

            nodes = data.getElementsByTagName("Stock");
            for( int i = 0; i < nodes.getLength(); i ++)
            {
                Node node = nodes.item(i);
                if( node.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element element = (Element) node;

                    // An empty stock value becomes the localized unknown text.
                    if( element.getTextContent().isEmpty() )
                    {
                        stockState = getResources().getString(R.string.textUnknown);
                    }
                    else
                    {
                        stockState = element.getTextContent();
                    }
                }
            }

            nodes = data.getElementsByTagName("Location");
            for( int i = 0; i < nodes.getLength(); i ++)
            {
                Node node = nodes.item(i);
                if( node.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element element = (Element) node;

                    // Empty Location tags are skipped, keeping the previous value or the empty
                    // default.
                    if( !element.getTextContent().isEmpty() )
                    {
                        location = element.getTextContent();

                    }
                }
            }

            nodes = data.getElementsByTagName("DealerPrice");
            for( int i = 0; i < nodes.getLength(); i ++)
            {
                Node node = nodes.item(i);
                if( node.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element element = (Element) node;

                    // An empty price becomes the localized no-valid-value text.
                    if( element.getTextContent().isEmpty() )
                    {
                        dealerPrice = getResources().getString(R.string.textNoValidValue);
                    } else {
                        dealerPrice = element.getTextContent();
                    }
                }
            }

            nodes = data.getElementsByTagName("DMSActive");
            for( int i = 0; i < nodes.getLength(); i ++)
            {
                Node node = nodes.item(i);
                if( node.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element element = (Element) node;
                    // parseBoolean gives true only for the text "true" in any letter case;
                    // anything else, including empty text, gives false.
                    dmsActive = Boolean.parseBoolean(element.getTextContent());
                }
            }

            nodes = data.getElementsByTagName("Currency");
            for( int i = 0; i < nodes.getLength(); i ++)
            {
                Node node = nodes.item(i);
                if( node.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element element = (Element) node;
                    // Currency is taken as it stands, even when empty; without the tag it stays
                    // null.
                    currency = element.getTextContent();
                }
            }


        }

        @Override
        protected void additionalPostExecute( EtkaErrorType error )
        {
            // On success, builds a Position for the vehicle's brand with the description as its
            // only name and the typed part number. The parsed stock, price, location and currency
            // are then set on it.
            if ( error == EtkaErrorType.ERROR_NONE )
            {
                customPart = new Position(dataModel.identifiedVehicle.getBrandCode(), "",
                        Collections.singletonList(description), this.partNumber, "", "",
                        new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                        "", "", "", true, false,"", currency, "");
                customPart.setDepotState(Position.PartDepotState.FUNCTION_NOT_AVAILABLE);

                // The stock state is shown only when the response reports DMS as active; otherwise
                // it is blanked.
                if( !dmsActive )
                {
                    customPart.setStockState("");
                } else {
                    customPart.setStockState(stockState);
                }

                customPart.setDealerPrice(dealerPrice);

                customPart.setLocation(location);

                customPart.setCurrency(currency);

                // Stores the part number in the list that onResume later loads as dropdown
                // suggestions.
                Utils.updateCustomPartListOnStorage(customPart.getPartNumber(), CustomPartsActivity.this);

                // Show the details of the retrieved part
                startPartDetailsActivityFromCustomParts(customPart, dataModel.identifiedVehicle);
            }
            else
            {
                // On any error, the input comes back and the button state is recomputed from the
                // text still in the field.
                showInputLayout();
                setQueryBtnState(partNrEditText.getText().length());
            }

            // If error occurred regarding the active default service finish this activity. This activity is
            // useless without an access to Etka.
            if( error == EtkaErrorType.ERROR_NO_DEFAULT_SERVICE )
            {
                finish();
            }

            // The loading animation is stopped in every case, including after finish().
            hideLoadingAnimation();
        }

        /**
         * Callback which was implemented as result of an error during the request to Etka. Error is
         * handled by class {@link Utils}
         * @param errorType - Type of error which occurred
         */
        @Override
        protected void onError(EtkaErrorType errorType)
        {
            Utils.handleError(callingActivity, errorType, "", false);
        }
    }

    /**
     * Adapter for custom parts drawer
     */
    private class CustomPartsDrawerListAdapter extends DrawerListAdapter
    {
        CustomPartsDrawerListAdapter( LayoutInflater inflater )
        {
            super(inflater);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            // Returning false makes the list ask isEnabled for each position.
            return false;
        }

        @Override
        public boolean isEnabled( int position )
        {
            // Positions 1 to 3 are always disabled here. Flagged parts need an identified vehicle,
            // and the cart needs a logged-in session and a cart that is not empty, whatever the
            // brand. Position 0, 6 and any higher position stay enabled.
            switch ( position )
            {
                case 1: // Application search
                case 2: // Conventional parts
                case 3: // Illustrated parts
                    return false;

                case 4: // Flagged parts
               		return !(dataModel.identifiedVehicle == null);

                case 5: // Shopping cart
                    return SessionModel.INSTANCE.isLogged() && !ShoppingCartModel.INSTANCE.isEmpty();

                default:
                    // User preferences and direct access always enabled
                    return true;
            }
        }
    }
}
