package com.obnefen.etkamobile.ui.cart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.data.model.settings.Language;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.data.model.web.BaseRequest;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.DepotRequest;
import com.obnefen.etkamobile.data.model.web.DepotResponse;
import com.obnefen.etkamobile.data.model.web.OrderLine;
import com.obnefen.etkamobile.data.model.web.OrderSubmitRequest;
import com.obnefen.etkamobile.data.socketservice.BaseSocketDataPuller;
import com.obnefen.etkamobile.data.webbackend.BaseHttpTask;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerActivity;
import com.obnefen.etkamobile.ui.catalog.illustrationlist.IllustrationListActivity;
import com.obnefen.etkamobile.util.EtkaProgressBarDialog;
import com.obnefen.etkamobile.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Activity to display the shopping cart. Extends the BaseActivity class.
 * 
 */
public class ShoppingCartActivity extends BaseActivity implements ShoppingBrandSelectDialogFragment.BrandSelectDialogCloseListener, 
                                                                  ShoppingCartSubmitDialogFragment.SubmitDialogCloseListener, 
                                                                  ItemNumberSelectDialogFragment.UpdateNumberListener,
                                                                  EtkaServicesModel.ConnectDoneListener {

    /**
     * Instance of a SwipeRefreshLayout that enables refresh of items by swiping
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Instance of a SocketDataPuller
     */
    private BaseSocketDataPuller dataPuller;

    /**
     * Instance of an EtkaProgressBarDialog
     */
    private EtkaProgressBarDialog progressBar;

    /**
     * Instance of a ListAdapter
     */
    private ExpandableListAdapter listAdapter;

    /**
     * Instance of an ExpandableListView
     */
    private ExpandableListView listView;

    /**
     * Instance of a Button
     */
    private Button submitButton;

    /**
     * Instance of a Snackbar shown after an item has been removed
     */
    private com.google.android.material.snackbar.Snackbar undoableSnackBar;

    /**
     * field to store the state if the EtkaService is received
     */
    private boolean isEtkaServicePresent;

    /**
     * field to store whether the depotTask is running
     */
    private boolean depotTaskRunning;

    /**
     * instance of a DepotTask
     */
    public BaseHttpTask depotTask;

    /**
     * Static boolean flag to detect, whether a ShoppingCartActivity instance was
     * created
     */
    public static boolean wasCreated = false;

    /**
     * Piece of code that is run, if the BrandSelectDialogFragment was closed
     * 
     * @param selectedItem
     *          the item that was selected by the user
     */
    @Override
    public void handleBrandSelectDialogClose(final String selectedItem) {

        // "cancel", null or an empty selection all close the screen. The literal-first equals also
        // handles null before isEmpty is reached.
        if ("cancel".equals(selectedItem) || (null == selectedItem) || selectedItem.isEmpty()) {
            this.finish();
        } else {
            ShoppingCartModel.INSTANCE.setCurrentBrand(selectedItem);
            this.getIntent().putExtra("brand", selectedItem);
            if (!ShoppingCartModel.INSTANCE.hasEntriesOfBrand (ShoppingCartModel.INSTANCE.getCurrentBrand())) {
                // A brand without entries shows the empty message and finishes instead of building
                // the list.
                Utils.snackLongAndFinish (this.getString (R.string.textCartEmpty), this);
            } else {
                this.createListView();
                // Marks the cart as opened, so onCreate after a recreation builds the list instead
                // of asking for the brand again.
                this.getIntent().putExtra("cartAlreadyOpened", true);
            }

            Utils.showSwipeToRefreshHint (this);
        }
    }


    /**
     * Piece of code that is run, if the SubmitDialogFragment was closed
     * 
     * @param dialog
     *          the dialog that was closed / dismissed
     * @param wasSubmitButtonClicked
     *          whether the dialog was closed with its submit button
     */
    @Override
    public void handleSubmitDialogClose(final ShoppingCartSubmitDialogFragment dialog, final boolean wasSubmitButtonClicked) {
        // Nothing is sent unless the dialog reports a complete submit. dispatchSubmitTask treats
        // an empty vin as the whole current brand.
        if (wasSubmitButtonClicked) {
            this.dispatchSubmitTask (dialog.getSingleVinToSubmit(), dialog.getMessage());
        }
    }

    /**
     * set the logo of the specified brand
     *
     * @param imageViewBrand
     *            image view in which the logo will be placed.
     */
    @Override
    protected void setBrandLogo(final ImageView imageViewBrand) {
        // get the logo
        final int brand = Utils.resolveBrandCode(ShoppingCartModel.INSTANCE.getCurrentBrand());

        // Falls back to the launcher icon when the session has no logo bitmap for the brand.
        if (null != SessionModel.INSTANCE.getLogoBitmap (brand)) {
            imageViewBrand.setImageBitmap (SessionModel.INSTANCE.getLogoBitmap (brand));
        } else {
            imageViewBrand.setImageResource(R.mipmap.ic_launcher_round);
        }
    }

    /**
     * Dispatches a SubmitTask to submit selected items to a specified Vin
     *
     * @param vin
     *          the vin to which the parts shall be submitted to
     * @param message
     *          optional message to attach to the order to submit
     */
    private void dispatchSubmitTask(final String vin, final String message) {
        List<ShoppingCartEntry> orderList;

        this.showLoadingAnimation(); // show loading animation

        Vehicle vehicle = null;
        String brandCode = "";

        // vin must not be null. An empty vin submits every entry of the current brand; otherwise
        // only that vin's entries are submitted.
        if (vin.isEmpty()) {
            orderList = ShoppingCartModel.INSTANCE.getEntriesByCurrentBrand();
        } else {
            orderList = ShoppingCartModel.INSTANCE.getEntriesByVin(vin);
        }

        final List<OrderLine> orderLines = new ArrayList<>();
        int index = 1;

        for (ShoppingCartEntry item : orderList) {
            vehicle = ShoppingCartModel.INSTANCE.getVehicle(item.getVin());
            final OrderLine line = new OrderLine(index, item.getQuantityInCart(), item.getPartNumber(),
                    item.getVin(), vehicle.getMarket(), vehicle.getModelCode(), vehicle.getModel(), vehicle.getYear(),
                    String.valueOf(vehicle.getEpis()), item.getBtref(), item.getPagePosition(),
                    item.getComment());

            orderLines.add(line);
            index++;
            brandCode = item.getBrandCode();
        }

        final String url = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.order_submit_url);
        final OrderSubmitRequest orderSubmitRequest = new OrderSubmitRequest(
                url,
                SessionModel.INSTANCE.getCurrentJsonWebToken(), SessionModel.INSTANCE.getCurrentSessionToken(),
                Language.getCurrentLocale().getLanguage(), Utils.getUniqueDeviceId(this));

        // set values for the submit request fields "brand", "account",
        // "user", "password"

        if (null != vehicle) {
            // The brand comes from the last entry's vehicle. vehicle stays null only when the
            // order list is empty, and brandCode is then still empty as well.
            orderSubmitRequest.setBrand(vehicle.getBrandCode());
        } else {
            orderSubmitRequest.setBrand(brandCode);
        }

        orderSubmitRequest.setAccount(SessionModel.INSTANCE.getAccount());
        orderSubmitRequest.setUser(SessionModel.INSTANCE.getUsername());
        orderSubmitRequest.setPassword(SessionModel.INSTANCE.getPassword());
        orderSubmitRequest.setComment(message);
        orderSubmitRequest.setOrderLines(orderLines);

        final SubmitTask submitTask = new SubmitTask(orderSubmitRequest, orderList);
        // All tasks of this screen use AsyncTask.SERIAL_EXECUTOR, so they run one at a time in the
        // order they were started. A submit waits until a running puller or depot task has ended.
        submitTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * call update when number is decremented/incremented
     *
     * @param index
     *            the position of the item
     * @param newNumber
     *            the number the user has set as new quantity
     */
    @Override
    public void updateNumber(final int index, final int newNumber) {
        // empty dummy method.
    }

    /**
     * call update when number is selected through dialog
     *
     * @param groupPosition
     *            the position of the header item
     * @param childPosition
     *            the position of the child item
     * @param selectedNumber
     *            the number the user has set as new quantity
     */
    @Override
    public void updateNumber(final int groupPosition, final int childPosition, final int selectedNumber) {
        // The positions are looked up in the adapter's lists as they are at this moment.
        final ShoppingCartEntry item = (ShoppingCartEntry) listAdapter.getChild(groupPosition, childPosition);

        // update item
        ShoppingCartModel.INSTANCE.alterQuantity(item, selectedNumber);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * handles the stopping of the socket tasks
     */
    private void cancelDataPuller() {
        if (null != dataPuller) {
            ((CartStockStatePuller) dataPuller).stopPullingData();
            dataPuller.cancel(true);
            this.dataPuller = null;
        }
    }

    /**
     * Refreshes data
     */
    public void refreshData() {
        if (null != dataPuller) {
            this.cancelDataPuller();
            this.dataPuller = null;
        }

        this.dataPuller = new CartStockStatePuller(this);
        dataPuller.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // call depot task
        this.dispatchDepotTask();
    }

    /**
     * Dispatches a DepotTask to get the depot state of parts within the CartItems in the database
     */
    private void dispatchDepotTask() {
        this.depotTaskRunning = true;
        this.showLoadingAnimation(); // show loading animation

        String url = SessionModel.INSTANCE.getCompleteApiUrl() + getString(R.string.stock_url);
        final DepotRequest depotRequest = new DepotRequest(
                url,
                SessionModel.INSTANCE.getCurrentJsonWebToken(), SessionModel.INSTANCE.getCurrentSessionToken(),
                Language.getCurrentLocale().getLanguage(), Utils.getUniqueDeviceId(this));

        // Stays -1 when the current brand has no entries. Otherwise the brand of the last entry's
        // vehicle is sent for all part numbers.
        int brand = -1;

        for (ShoppingCartEntry entry : ShoppingCartModel.INSTANCE.getEntriesByCurrentBrand()) {
            brand = ShoppingCartModel.INSTANCE.getVehicle(entry.getVin()).getBrand();
            depotRequest.addMultiTnr(entry.getPartNumber());
        }

        depotRequest.setBrand(brand);

        depotTask = new DepotTask(depotRequest);
        depotTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Updates the listAdapter list with all items already from the database of cart items
     */
    private void updateListDataFromDatabase() {
        // Does nothing until createListView has made the adapter. Each vin header maps to its
        // entries, and the adapter keeps these lists without copying them.
        if (null != listAdapter) {
            // prepare the list of data
            final List<String> listHeader =
                    ShoppingCartModel.INSTANCE.getVinListByCurrentBrand();

            final Map<String, List<ShoppingCartEntry>> listChild = new HashMap<>();

            for (int i = 0; i < listHeader.size(); i++) {
                final List<ShoppingCartEntry> subList = ShoppingCartModel.INSTANCE.getEntriesByVin(listHeader.get(i));
                listChild.put(listHeader.get(i), subList);
            }

            this.listAdapter.updateLists(listHeader, listChild);
            this.listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Submits the complete cart of the current brand
     */
    public void onSubmit() {
        final ShoppingCartSubmitDialogFragment shoppingCartSubmitDialogFragment = new ShoppingCartSubmitDialogFragment();
        shoppingCartSubmitDialogFragment.setBrandToSubmit(ShoppingCartModel.INSTANCE.getCurrentBrand());
        shoppingCartSubmitDialogFragment.show(this.getSupportFragmentManager(), "ShoppingCartSubmitDialogFragment");
    }

    /**
     * Submits all CartEntries of a specified vin
     *
     * @param vin
     *          vin of which all cartentries will be submitted to the DMS
     */
    public void onSubmit(final String vin) {
        final ShoppingCartSubmitDialogFragment shoppingCartSubmitDialogFragment = new ShoppingCartSubmitDialogFragment();
        shoppingCartSubmitDialogFragment.setSingleVinToSubmit(vin);
        shoppingCartSubmitDialogFragment.setBrandToSubmit(ShoppingCartModel.INSTANCE.getCurrentBrand());
        shoppingCartSubmitDialogFragment.show(this.getSupportFragmentManager(), "ShoppingCartSubmitDialogFragment");
    }

    /**
     * Displays the ShareDialog to share cart content
     *
     * @param vinToShare
     *          the vin to share
     * @param brandToShare
     *          the brand to share
     * @param entryList
     *          the list to share to all existing vins/ brands
     */
    private void displayShareDialog(final String vinToShare, final String brandToShare, final List<ShoppingCartEntry> entryList) {
        final String textMessage = this.createShareTextMessage(brandToShare, entryList, vinToShare);

        final ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
        shareDialogFragment.setOnDismissListener(dialog -> {
            // Close shopping cart activity if no entries left
            if (!ShoppingCartModel.INSTANCE.hasEntriesOfBrand(ShoppingCartModel.INSTANCE.getCurrentBrand())) {
                finish();
            } else {
                createListView();
            }
        });

        shareDialogFragment.setTextMessage(textMessage);
        shareDialogFragment.show(this.getSupportFragmentManager(), "ShareDialogFragment");
    }

    /**
     * Creates a TextMessage string as summary of all CartItems to display for copy or share purpose
     *
     * @param brandToShare
     *          brand to share
     * @param shoppingCartEntries
     *          all CartItems to create the message from
     * @param vinToShare
     *          vin to share
     * @return
     *          returns the summary as formatted string
     */
    private String createShareTextMessage(final String brandToShare, final List<ShoppingCartEntry> shoppingCartEntries, final String vinToShare) {

        return ShoppingCartModel.INSTANCE.createTextMessageFromContent(this, brandToShare,
                ShoppingCartModel.INSTANCE.getCurrentBrand(), shoppingCartEntries, vinToShare);
    }

    /**
     * Shares shopping cart content directly without displaying ShareDialog
     *
     * @param vin
     *          the vin to share
     */
    private void shareDirectly(final String vin) {

        final List<ShoppingCartEntry> entryList = ShoppingCartModel.INSTANCE.getEntriesByVin(vin);
        final String text = this.createShareTextMessage("", entryList, vin);

        openShareOptions(text);
    }

    /**
     * Opens an android app chooser to share the given text
     *
     * @param text
     *          text to share
     */
    private void openShareOptions(final String text) {
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, ""));

    }

    /**
     * Empties the complete cart of the current brand
     */
    private void deleteAll() {
        Utils.displayMessageBox(this.getString(R.string.messageDeleteAllItems),
                this.getString(R.string.textLabelYes),
                this.getString(R.string.textLabelNo),
                (dialog, id) -> {
                    // User wants to delete all items of this brand
                    hideAllMenuItems();

                    // get the number of entries for brand removal
                    final int numberOfEntries = ShoppingCartModel.INSTANCE.getTotalQuantityByCurrentBrand();

                    // delete all cart entries of selected brand
                    ShoppingCartModel.INSTANCE.removeAllFromBrand(ShoppingCartModel.INSTANCE.getCurrentBrand());

                    if (null != listAdapter) {
                        // recreate listadapter and recreate list items
                        updateListDataFromDatabase();
                    }

                    String text;

                    // Counts quantity, not entries, read before removal because the total is zero
                    // afterwards. For example, entries with quantities 2 and 3 give "5 …". Only a
                    // total of exactly 1 uses the singular text.
                    if (numberOfEntries == 1) {
                        text = numberOfEntries + " " + ShoppingCartActivity.this.getString(R.string.messageRemovedItem) + ".";
                    } else {
                        text = numberOfEntries + " " + ShoppingCartActivity.this.getString(R.string.messageRemovedItems) + ".";
                    }

                    // The brand is empty now, so the activity always finishes after the message.
                    Utils.snackLongAndFinish (text, ShoppingCartActivity.this);
                }, null, ShoppingCartActivity.this);
    }

    /**
     * Removes all cart entries of a vin and offers to undo the removal
     *
     * @param vin
     *          vin to remove
     */
    final void deleteVin(final String vin) {
        // get all CartItems with the same VIN
        final List<ShoppingCartEntry> shoppingCartEntryList = ShoppingCartModel.INSTANCE.getEntriesByVin(vin);

        // get Vehicle of deleted CartItems
        final Vehicle deletedVehicle = ShoppingCartModel.INSTANCE.getVehicle(vin);

        // remove the vehicle and all of its CartItems
        ShoppingCartModel.INSTANCE.removeEntireVehicle(vin);

        // The entry list and the vehicle were read before removeEntireVehicle, so the undo action
        // can add them back.
        if (null != listAdapter) {
            // recreate listadapter and recreate list items
            updateListDataFromDatabase();
        }

        // Destroy previous snackbar, to hide last one if still active and prevent ui disturbance
        if ((null != undoableSnackBar) && undoableSnackBar.isShown()) {
            // Dismissing the previous snackbar runs its onDismissed callback, which finishes the
            // activity if the brand is empty by then.
            undoableSnackBar.dismiss();
        }

        String message;

        // The singular branch reads the first entry, so the vin must have had at least one entry.
        if (shoppingCartEntryList.size() > 1) {
            message = getString(R.string.messageRemovedItems);
            message += ": " + shoppingCartEntryList.size() + ".";
        } else {
            message = getString(R.string.messageRemovedItem) + ": ";
            message += shoppingCartEntryList.get(0).getNameJoined() + ".";
        }

        // display a summary about item removal and make them undoable
        undoableSnackBar = com.google.android.material.snackbar.Snackbar.make(listView, message, com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
                .setAction(this.getString(R.string.messageUndo), v -> {

                    // re-insert the removed shoppingcart items
                    for (ShoppingCartEntry entry : shoppingCartEntryList) {
                        // Setting selected makes getChildView play the slide-in animation once for
                        // each restored row.
                        entry.setSelected(true);
                        ShoppingCartModel.INSTANCE.addPartToCart(entry, deletedVehicle);
                    }

                    updateListDataFromDatabase();
                    invalidateOptionsMenu();
                    expandListViewByVin(vin);
                });

        // Runs however the snackbar ends (timeout, swipe or replacement), so the activity closes
        // only when undo is no longer offered and the brand has no entries.
        undoableSnackBar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(final Snackbar snackbar, final int event) {

                // if shopping cart was empty, go back to previous activity
                if (!ShoppingCartModel.INSTANCE.hasEntriesOfBrand(ShoppingCartModel.INSTANCE.getCurrentBrand())) {
                    finish();
                }
            }
        });

        setSnackBarButtonColor();
        undoableSnackBar.show();

        // show the action buttons again if entries of the current brand remain
        if (ShoppingCartModel.INSTANCE.hasEntriesOfBrand(ShoppingCartModel.INSTANCE.getCurrentBrand())) {
            // The remove click hid the menu items; they come back only if the brand still has
            // entries.
            this.showAllMenuItems();
        }
    }

    /**
     * Deletes a single child entry / item from shopping cart
     *
     * @param item  the to delete child entry / item
     * @param groupPosition the group position
     * @param childCount the number of children of the group, used to scroll back after undo
     */
    public void deleteItem(final ShoppingCartEntry item, final int groupPosition, final int childCount) {
        // get CartItem by VIN
        final Vehicle deletedVehicle = ShoppingCartModel.INSTANCE.getVehicle(item.getVin());

        // remove the item from shopping cart
        ShoppingCartModel.INSTANCE.removeItem(item);


        if (null != listAdapter) {
            // recreate listadapter and recreate list items
            updateListDataFromDatabase();
        }

        // Destroy previous snackbar, to hide last one if still active and prevent ui disturbance
        if ((null != undoableSnackBar) && undoableSnackBar.isShown()) {
            undoableSnackBar.dismiss();
        }

        // display a summary about item removal and make them undoable
        undoableSnackBar = com.google.android.material.snackbar.Snackbar.make(listView, ShoppingCartActivity.this
                .getString(R.string.messageRemovedItem)
                + ": " + item.getTitle() + ".", com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
                .setAction(this.getString(R.string.messageUndo), v -> {
                    // undo the item deletion
                    item.setSelected(true);
                    // The value returned by addPartToCart is stored as the item's database id, so
                    // the re-added row is addressed by it from now on.
                    item.setDataBaseID(ShoppingCartModel.INSTANCE.addPartToCart(item, deletedVehicle));
                    updateListDataFromDatabase();
                    expandListViewByVin(item.getVin());
                    // childCount here holds the group's child count passed by the remove click.
                    // For example, group 2 with 4 children scrolls to flat position 6.
                    listView.smoothScrollToPosition(groupPosition + childCount);
                    invalidateOptionsMenu();
                });

        undoableSnackBar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(final Snackbar snackbar, final int event) {
                // if shopping cart was empty, go back to previous activity
                if (!ShoppingCartModel.INSTANCE.hasEntriesOfBrand(ShoppingCartModel.INSTANCE.getCurrentBrand())) {
                    finish();
                }
            }
        });

        setSnackBarButtonColor();
        undoableSnackBar.show();

        // show the action buttons again if entries of the current brand remain
        if (ShoppingCartModel.INSTANCE.hasEntriesOfBrand(ShoppingCartModel.INSTANCE.getCurrentBrand())) {
            this.showAllMenuItems();
        }
    }

    /**
     * Sets the color of the Snackbars' action text
     */
    private void setSnackBarButtonColor() {
        // getColor(int, Theme) exists from API 23 on; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= 23) {
            undoableSnackBar.setActionTextColor(getResources().getColor (R.color.etkatheme_color_light_gray, this.getTheme()));
        } else {
            undoableSnackBar.setActionTextColor(getResources().getColor (R.color.etkatheme_color_light_gray));
        }
    }


    /**
     * creates, fills and displays the listview with all existing cart items
     */
    private void createListView() {
        // get listview
        listView = findViewById(R.id.ListViewCatalog);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // only allow swipe to refresh while the list is scrolled to the top
                if (listView.getChildAt(0) != null) {
                    // Swipe to refresh is enabled only when the first row is at position 0 and
                    // sits flush with the top. With no rows shown, the current state is kept.
                    swipeRefreshLayout.setEnabled(
                            listView.getFirstVisiblePosition() == 0
                                    && listView.getChildAt(0).getTop() == 0
                    );
                }
            }
        });

        // create ListViewAdapter
        listAdapter = new ExpandableListAdapter(this);
        this.updateListDataFromDatabase();

        // Listview Group item click listener
        listView.setAdapter(listAdapter);
        listView.setDividerHeight(0);
        listView.setDivider(null);

        // set onItemLongClick
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // The id passed here is the adapter's combined id, which has the same bit layout as a
            // packed position: a type bit, 31 bits of group and 32 bits of child. Because
            // getGroupId and getChildId return the raw positions, unpacking the id gives the group
            // and child positions back. For example, child 2 of group 1 has the id
            // 0x8000000100000002.
            if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                final int childPosition = ExpandableListView.getPackedPositionChild(id);
                final int groupPosition = ExpandableListView.getPackedPositionGroup(id);

                final ShoppingCartEntry entry = (ShoppingCartEntry) listAdapter.getChild(groupPosition, childPosition);

                if (!entry.getImageUrl().isEmpty()) {

                    String bitmapUrl;

                    // A url containing "http" is used as is; anything else is taken as relative to
                    // the base url.
                    if (entry.getImageUrl().contains("http")) {
                        bitmapUrl = entry.getImageUrl();
                    } else {
                        bitmapUrl = SessionModel.INSTANCE.getCompleteBaseUrl() + entry.getImageUrl();
                    }

                    Utils.loadBitmapAsync(this, bitmapUrl,
                            bitmap -> {
                                // If the bitmap could not be loaded, nothing is shown.
                                if (null != bitmap) {
                                    final ImageView imageView = new ImageView(this);
                                    imageView.setImageBitmap(bitmap);
                                    Utils.showFullscreenImage(imageView, ShoppingCartActivity.this);
                                }
                            });
                }
            }

            // Returning true consumes long presses on group rows too.
            return true;
        });

        // Listview Child item OnChildClickListener
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            final ShoppingCartEntry selectedItem = (ShoppingCartEntry) listAdapter.getChild(groupPosition, childPosition);

            final Vehicle vehicle = ShoppingCartModel.INSTANCE.getVehicle(selectedItem.getVin());

            startPartDetailsActivity (selectedItem, vehicle, "");
            return true;
        });

        // Opens the identified vehicle's group; without one, only the first group is expanded.
        if (null != dataModel.identifiedVehicle) {
            expandListViewByVin(dataModel.identifiedVehicle.getVin());
        } else {
            listView.expandGroup(0, true);
        }

        this.dismissProgressDialog();
    }

    /**
     * Sets up the activity: shows the cart list or asks for the brand to display.
     * 
     * @param savedInstanceState
     *          the data most recently supplied in onSaveInstanceState(Bundle).
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ShoppingCartModel shoppingCartModel = ShoppingCartModel.INSTANCE;
        // Finishes without building any UI when the cart model is not initialized.
        if (!shoppingCartModel.isInitialized()) {
            this.finish(); // activity seems to be destroyed. do not continue
            // onCreate and close
        } else {
            wasCreated = true;
            dataModel = shoppingCartModel;
            dataModel.hasDrawer = true;

            // show the main layout
            this.setContentView(R.layout.activity_shopping_cart);


            if (this.getIntent().hasExtra("identifiedVehicle")) {
                dataModel.identifiedVehicle = (Vehicle) this.getIntent().getSerializableExtra("identifiedVehicle");
            }

            if (null != dataModel.identifiedVehicle) {
                // An identified vehicle decides the current brand.
                ShoppingCartModel.INSTANCE.setCurrentBrand(dataModel.identifiedVehicle.getBrandCode());
            }

            final String calledFrom = this.getIntent().getStringExtra("calledFrom");
            final boolean cartAlreadyOpened = this.getIntent().hasExtra("cartAlreadyOpened");

            // check whether the activity is called from direct access
            // or not. exception --> cart already opened
            if (!ShoppingCartModel.INSTANCE.getCurrentBrand().isEmpty() && !calledFrom.contains("DirectAccess") || cartAlreadyOpened) {
                this.createListView();
                // The extra stays on the intent, so a recreated activity skips the brand dialog
                // and builds the list directly.
                this.getIntent().putExtra("cartAlreadyOpened", true);
            } else if (savedInstanceState == null) {
                // create and show BrandSelectDialogFragment. This is necessary
                // if the shopping cart was called from main activity (no vehicle)
                // or mainnavigationactivity (vehicle available).
                final ShoppingBrandSelectDialogFragment shoppingBrandSelectDialogFragment = new ShoppingBrandSelectDialogFragment();
                shoppingBrandSelectDialogFragment.setBrandList(ShoppingCartModel.INSTANCE.getBrandList());
                shoppingBrandSelectDialogFragment.setBrandNamesList(ShoppingCartModel.INSTANCE.getBrandNamesList());
                shoppingBrandSelectDialogFragment.show(this.getSupportFragmentManager(), "ShoppingBrandSelectDialogFragment");
            }

            this.swipeRefreshLayout = findViewById(R.id.swipe_container);
            this.swipeRefreshLayout.setOnRefreshListener(this::refreshData);

            this.submitButton = findViewById(R.id.submitButton);

            this.submitButton.setOnClickListener(v -> onSubmit());

            this.submitButton.setOnLongClickListener(v -> {
                Utils.snackShort(getString(R.string.textSubmitAll), findViewById(R.id.content_frame));
                // Returns false, leaving the long press unconsumed, unlike the other hint handlers
                // here.
                return false;
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume(); // Always call the superclass method first

        final ShoppingCartModel shoppingCartModel = ShoppingCartModel.INSTANCE;

        if (!shoppingCartModel.isInitialized()) {
            this.finish(); // activity seems to be destroyed. do not continue onCreate and close
        } else {
            this.updateListDataFromDatabase();

            // On false no service is reached; otherwise handleSocketConnectDone sets the flag
            // later.
            if (!EtkaServicesModel.INSTANCE.connectToDefaultServiceInBackground(this)) {
                this.isEtkaServicePresent = false;
            }
        }
    }

    @Override
    public void handleSocketConnectDone(final boolean isEtkaServicePresent) {
        this.isEtkaServicePresent = isEtkaServicePresent;
        this.invalidateOptionsMenu();
        // Refreshes the menu and the list now that the service state is known.
        this.updateListDataFromDatabase();
        this.hideLoadingAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Static, so it outlives this instance; reset here so it reflects whether a cart screen
        // exists.
        wasCreated = false;
        this.cancelDataPuller();
        EtkaServicesModel.INSTANCE.disconnectFromEtkaService(this);
        // Clears the shared identified vehicle, so the next cart screen does not open with this
        // one.
        ShoppingCartModel.INSTANCE.identifiedVehicle = null;
    }

    /**
     * Expands items in the listview according to the specified vin
     *
     * @param vin
     *          the vin of the items to be expanded in listview
     */
    private void expandListViewByVin(final String vin) {
        // A known vin opens only its group and collapses the others; a null, empty or unknown vin
        // expands every group. Needs listAdapter, so it may only run after createListView.
        if ((null != vin) && !vin.isEmpty() && ShoppingCartModel.INSTANCE.hasVin(vin)) {
            for (int i = this.listAdapter.getGroupCount() - 1; i > -1; i--) {
                if (this.listAdapter.getGroup(i).equals(vin)) {
                    this.listView.expandGroup(i, true);
                } else {
                    this.listView.collapseGroup(i);
                }
            }
        } else {
            for (int i = this.listAdapter.getGroupCount() - 1; i > -1; i--) {
                this.listView.expandGroup(i, true);
            }
        }
    }

    /**
     * Initialize the contents of the activity's standard options menu. You
     * should place your menu items in to <var>menu</var>.
     *
     * @param menu
     *          The options menu in which you place your items.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_shopping_cart, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * 
     * @param item
     *            The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed,
     *         true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                this.refreshData();
                return true;
            case R.id.action_discard:
                this.deleteAll();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.
     *
     * @param menu
     *          the options menu as last shown or first initialized by onCreateOptionsMenu().
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the whole cart, not only the current brand.
        if (ShoppingCartModel.INSTANCE.isEmpty()) {
            hideAllMenuItems();
        } else {
            showAllMenuItems();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * shows all menu items on the actionbar
     */
    private void showAllMenuItems() {
        showMenuItem (R.id.action_discard);
        showMenuItem (R.id.action_refresh);
    }

    /**
     * hides all menuitems
     */
    private void hideAllMenuItems() {
        hideMenuItem (R.id.action_discard);
        hideMenuItem (R.id.action_refresh);
        // Also hides action_add_picture, which showAllMenuItems never shows again.
        hideMenuItem (R.id.action_add_picture);
    }

    /** reset the actionbar title again */
    @Override
    protected void updateTitle() {
        try {
            this.getSupportActionBar().setTitle(R.string.titleShoppingCartActivity);
        } catch (NullPointerException e) {
            if (Utils.isLoggingActive(this)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#updateTitle(): " + e.getMessage());
            }
        }
    }


    /** adapter for the drawer menu */
    private class ShoppingCartDrawerListAdapter extends DrawerListAdapter {
        ShoppingCartDrawerListAdapter(final LayoutInflater inflater) {
            super(inflater);
        }

        /** check whether the drawer item can be enabled, or should be disabled
         * @param position          the position of the item in the arraylist
         * @return boolean          true if the element is enabled, false otherwise
         */
        @Override
        public boolean isEnabled(final int position) {
            // Must match selectDrawerItem. Positions 1 and 4 need an identified vehicle; 2 and 3
            // need those screens to have been created.
            switch (position) {
                case 1:
                case 4:
                    return (dataModel.identifiedVehicle != null);
                case 2:
                    return IllustrationListActivity.wasCreated;
                case 3:
                    return IllustrationPagerActivity.wasCreated;
                default:
                    return true;
            }
        }

        /** returns whether all items of the adapter are enabled or not
         *
         * @return  boolean         false to disable selection of elements
         */
        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each position.
            return false;
        }
    }

    /**
     * sets the custom adapter to display the drawer elements with images and text
     */
    @Override
    protected void setDrawerAdapter() {
        drawerListView.setAdapter(new ShoppingCartDrawerListAdapter(getLayoutInflater()));
    }

    /** select the desired drawer item
     * @param position      the position of the item in the arraylist
     */
    @Override
    protected void selectDrawerItem(final int position) {
        // Highlight the selected item, update the title, and close the drawer
        drawerListView.setItemChecked(position, true);

        // Position 5 and any other unlisted position only close the drawer.
        switch (position) {
            case 0:
                // show DirectAccess screen
                this.startDirectAccessActivity();
                break;
            case 1:
                // show MainNavigation screen
                this.startMainNavigationActivityRestored();
                break;
            case 2:
                // show IllustrationList screen
                this.startIllustrationListActivityRestored();
                break;
            case 3:
                // show Illustration screen
                this.startIllustrationActivityRestored();
                break;
            case 4:
                // show Functions screen
                this.startFunctionsActivity(dataModel.identifiedVehicle);
                break;
            case 6:
                // open setting activity
                this.startAppPreferencesActivity();
                break;
            default:
                break;
        }
        drawerLayout.closeDrawer(drawerPane);
    }

    /**
     * handle the cleaning if the dismiss command is used
     */
    @Override
    protected void cleanUp() {
        // Cancels an unfinished puller but keeps the reference; cancelDataPuller also sets the
        // stop flag and clears the field.
        if ((null != dataPuller) && (dataPuller.getStatus() != AsyncTask.Status.FINISHED)) {
            dataPuller.cancel(true);
        }

        this.dismissProgressBar();
    }

    /**
     * Closes the progressbar dialog
     */
    public void dismissProgressBar() {
        try {
            if (null != progressBar) {
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }
        } catch (final Exception e) {
            if (Utils.isLoggingActive(this)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#dismissProgressDialog(): " + e.getMessage());
            }
        } finally {
            // Nulled even when dismiss throws, which tells onProgressUpdate to stop refreshing the
            // list.
            progressBar = null;
        }

        // Also ends the swipe spinner. swipeRefreshLayout is set in onCreate, so this must not run
        // before then.
        this.swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Adapter showing the cart entries grouped by vin.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Groups are vins, and children are the cart entries of that vin. updateLists must run
         * before the list asks for data, and every header needs a key in the child map.
         */
        private final Context context;
        Map<String, List<ShoppingCartEntry>> listDataChild;
        List<String> listDataHeader;

        public ExpandableListAdapter(final Context context){
            this.context = context;
        }

        @Override
        public Object getChild(final int groupPosition, final int childPosition) {
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            // Must stay equal to childPosition, because the long-click listener in createListView
            // decodes the combined id as a packed position to find the row.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
            final ShoppingCartEntry item = (ShoppingCartEntry) getChild(groupPosition, childPosition);

            final ViewHolder holder;
            View rowView = convertView;

            // reuse views
            if(rowView == null) {
                final LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.rowlayout_shopping_cart, null);
                holder = new ViewHolder();
                holder.imagePart = rowView.findViewById(R.id.imageViewImageCart);
                holder.textPartTitle = rowView.findViewById(R.id.textViewTitleCart);
                holder.textPartNumber = rowView.findViewById(R.id.textViewPartNumberCart);
                holder.textPartPrice = rowView.findViewById(R.id.textViewPartPriceCart);
                holder.textViewAmount = rowView.findViewById(R.id.display);
                holder.textViewAmount.setText(String.valueOf(item.getQuantityInCart()));
                holder.decrementAmountButton = rowView.findViewById(R.id.decrement);
                holder.incrementAmountButton = rowView.findViewById(R.id.increment);
                holder.buttonRemove = rowView.findViewById(R.id.buttonRemoveFromCart);
                holder.buttonRemove.setFocusable(false);
                holder.textViewPartStockState = rowView.findViewById(R.id.TextViewPartStockStateCart);
                holder.depotStateLayout = rowView.findViewById(R.id.stateLayout);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            final ViewHolder innerHolder = holder;

            // The selected flag marks rows that were just added back by undo. The slide-in plays
            // once, then the flag is cleared and saved, so a later rebind does not animate the row
            // again.
            if (item.isSelected() && Utils.useAnimations(ShoppingCartActivity.this)) {
                final Animation animation = AnimationUtils.loadAnimation(ShoppingCartActivity.this, R.anim.anim_slide_in_right);
                animation.setDuration(200);
                rowView.startAnimation(animation);

                item.setSelected(false);
                ShoppingCartModel.INSTANCE.updateItem(item);
            }

            // load the image
            if (null != holder.imagePart) {
                String bitmapUrl;

                if (item.getImageUrl().contains("http")) {
                    bitmapUrl = item.getImageUrl();
                } else {
                    bitmapUrl = SessionModel.INSTANCE.getCompleteBaseUrl() + item.getImageUrl();
                }

                Utils.loadBitmapAsync(ShoppingCartActivity.this, bitmapUrl,
                        bitmap -> {
                            Utils.setImageOrPlaceholder(bitmap, innerHolder.imagePart, ShoppingCartActivity.this);
                        });
            }


            // part number. Use actual part number if possible.
            String partNumber = item.getActualFormattedTnr();

            // Falls back from the actual formatted part number to the formatted one, then to the
            // raw one, skipping null or empty values. The result is trimmed and the prefix is put
            // in front.
            if ((null == partNumber) || partNumber.isEmpty()) {
                partNumber = item.getFormattedPartnumber();
            }

            if ((null == partNumber) || partNumber.isEmpty()) {
                partNumber = item.getPartNumber();
            }

            partNumber = item.getPrefix() + partNumber.trim();

            holder.textPartNumber.setText(partNumber);

            holder.textViewAmount.setText(String.valueOf(item.getQuantityInCart()));
            holder.textViewAmount.setOnClickListener(v -> {
                final ItemNumberSelectDialogFragment itemNumberSelectDialogFragment = new ItemNumberSelectDialogFragment();
                final Bundle arguments = new Bundle();
                arguments.putInt("childPosition", childPosition);
                arguments.putInt("groupPosition", groupPosition);
                arguments.putInt("currentNumber", item.getQuantityInCart());
                itemNumberSelectDialogFragment.setArguments(arguments);
                itemNumberSelectDialogFragment.show(getSupportFragmentManager(), "ItemNumberSelectDialog");
            });

            holder.decrementAmountButton.setOnClickListener(view -> decrementAmount(item, innerHolder.textViewAmount));
            holder.incrementAmountButton.setOnClickListener(view -> incrementAmount(item, innerHolder.textViewAmount));

            // disable decrement buttons
            if (item.getQuantityInCart() <= 1) {
                holder.decrementAmountButton.setAlpha(0.2f);
                holder.decrementAmountButton.setEnabled(false);
            } else {
                holder.decrementAmountButton.setAlpha(1.0f);
                holder.decrementAmountButton.setEnabled(true);
            }

            holder.textPartTitle.setText(item.getNameJoined());

            // part price
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ShoppingCartActivity.this);
            // The dealer price is shown only when isDealerPriceAboveZero() holds and the
            // "DealerPrice" preference is on; the preference defaults to off. Only the dealer
            // price has its point replaced, e.g. "12.50" becomes "12,50"; the regular price is
            // shown as received.
            if (item.isDealerPriceAboveZero() && sharedPref.getBoolean("DealerPrice", false)) {
                holder.textPartPrice.setText(item.getDealerPrice().replace(".", ",") + " " + item.getCurrency());
            } else if (item.isPriceAboveZero()) {
                holder.textPartPrice.setText(item.getPrice() + " " + item.getCurrency());
            } else {
                holder.textPartPrice.setText(getString(R.string.textNoValidValue));
            }

            // set partstate
            holder.textViewPartStockState.setText(item.getStockState());

            final View innerRowView = rowView;

            holder.buttonRemove.setOnClickListener(view -> {
                hideAllMenuItems();
                // Blocks a second press during the animation; it is enabled again right before
                // deleteItem.
                holder.buttonRemove.setEnabled(false);

                if (Utils.useAnimations(ShoppingCartActivity.this)) {
                    final Animation animation = AnimationUtils.loadAnimation(ShoppingCartActivity.this, R.anim.anim_slide_out_left);
                    animation.setDuration(200);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(final Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            // The entry is looked up again by position when the animation ends.
                            final ShoppingCartEntry item = (ShoppingCartEntry) getChild(groupPosition, childPosition);

                            item.setSelected(true);
                            holder.buttonRemove.setEnabled(true);
                            // The third argument is the group's child count, used by deleteItem
                            // only to scroll after an undo.
                            deleteItem(item, groupPosition, listDataChild.get(listDataHeader.get(groupPosition)).size());
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {

                        }
                    });

                    // Passing the row itself as convertView makes getChildView rebind and return
                    // that same view, so the slide-out runs on the visible row.
                    listAdapter.getChildView(groupPosition, childPosition, isLastChild, innerRowView, parent).startAnimation(animation);
                } else {
                    final ShoppingCartEntry removedItem = (ShoppingCartEntry) getChild(groupPosition, childPosition);

                    removedItem.setSelected(true);
                    holder.buttonRemove.setEnabled(true);
                    deleteItem(removedItem, groupPosition, listDataChild.get(listDataHeader.get(groupPosition)).size());
                }
            });

            holder.buttonRemove.setOnLongClickListener(view -> {
                Utils.snackLong(getString(R.string.textRemove), findViewById(android.R.id.content));
                return true;
            });

            // Depot states not listed in setDepotState leave the icon's background unchanged.
            this.setDepotState(item, holder);

            return rowView;
        }

        private void incrementAmount(final ShoppingCartEntry item, final EditText editText) {
            ShoppingCartModel.INSTANCE.alterQuantity(item, item.getQuantityInCart() + 1);
            editText.setText(String.valueOf(item.getQuantityInCart()));
            // notifyDataSetChanged rebinds the rows, so the decrement button follows the new
            // quantity. For example, going from 1 to 2 enables it again.
            this.notifyDataSetChanged();
        }

        private void decrementAmount(final ShoppingCartEntry item, final EditText editText) {
            ShoppingCartModel.INSTANCE.alterQuantity(item, item.getQuantityInCart() - 1);
            editText.setText(String.valueOf(item.getQuantityInCart()));
            this.notifyDataSetChanged();
        }

        /**
         * sets the correct depot statusimage
         *
         * @param item
         *            holds all child data
         * @param holder
         *            holder of the secondary level rowlayout
         */
        private void setDepotState(final ShoppingCartEntry item, final ViewHolder holder) {
            // set depot state
            ImageView depotImageView = holder.depotStateLayout.findViewById(R.id.imageViewPartDepotState);

            switch (item.getDepotState()) {
                case FUNCTION_NOT_AVAILABLE:
                    depotImageView.setBackground(ContextCompat.getDrawable(ShoppingCartActivity.this, R.drawable.ic_trafficlight_gray_24));
                    break;
                case INSUFFICIENT_DEPOT:
                    depotImageView.setBackground(ContextCompat.getDrawable(ShoppingCartActivity.this,  R.drawable.ic_trafficlight_yellow));
                    break;
                case SUFFICIENT_DEPOT:
                    depotImageView.setBackground(ContextCompat.getDrawable(ShoppingCartActivity.this, R.drawable.ic_trafficlight_green));
                    break;
                case OTHER_DEPOT:
                    depotImageView.setBackground(ContextCompat.getDrawable(ShoppingCartActivity.this, R.drawable.ic_trafficlight_gray_exclam_24));
                    break;
                case NOT_IN_DEPOT:
                    depotImageView.setBackground(ContextCompat.getDrawable(ShoppingCartActivity.this, R.drawable.ic_trafficlight_red));
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getChildrenCount(final int groupPosition) {
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(final int groupPosition) {
            return this.listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {

            return this.listDataHeader.size();
        }

        @Override
        public long getGroupId(final int groupPosition) {
            // Must stay equal to groupPosition, for the same packed-position decoding in the
            // long-click listener.
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
            final String item = (String) getGroup(groupPosition);

            final ViewHolderGroup holder;
            View rowView = convertView;

            // reuse views
            if(rowView == null){
                final LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.rowlayout_shopping_cart_group, null);
                holder = new ViewHolderGroup();

                holder.textViewTitleGroup = rowView.findViewById(R.id.textViewTitleGroup);
                holder.buttonAccessVin = rowView.findViewById(R.id.buttonDirectAccessVin);
                holder.buttonAccessVin.setFocusable(false);
                holder.buttonSubmitVin = rowView.findViewById(R.id.buttonSubmitVin);
                holder.buttonSubmitVin.setFocusable(false);
                holder.buttonDeleteVin = rowView.findViewById(R.id.buttonDeleteVin);
                holder.buttonDeleteVin.setFocusable(false);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolderGroup) rowView.getTag();
            }

            holder.textViewTitleGroup.setText(item);
            holder.buttonAccessVin.setOnLongClickListener(view -> {
                Utils.snackLong(getString(R.string.titleDirectAccessActivity), findViewById(android.R.id.content));
                return true;
            });


            holder.buttonAccessVin.setOnClickListener(view -> {
                // directly open MainNavigation activity with vehicle
                startMainNavigationActivity(item);

                // close shopping cart
                finish();
            });

            holder.buttonSubmitVin.setImageResource(R.drawable.ic_file_upload_dark_24dp);
            holder.buttonSubmitVin.setOnLongClickListener(view -> {
                Utils.snackLong(getString(R.string.textSubmit), findViewById(android.R.id.content));
                return true;
            });

            final ViewHolderGroup innerHolder = holder;

            holder.buttonSubmitVin.setOnClickListener(view -> {
                innerHolder.buttonSubmitVin.setEnabled(false);
                onSubmit(item);
                innerHolder.buttonSubmitVin.setEnabled(true);
            });

            holder.buttonDeleteVin.setOnLongClickListener(view -> {
                Utils.snackLong(getString(R.string.textRemove), findViewById(android.R.id.content));
                return true;
            });

            final View innerRowView = rowView;

            holder.buttonDeleteVin.setOnClickListener(view -> {
                hideAllMenuItems();
                innerHolder.buttonDeleteVin.setEnabled(false);

                if (Utils.useAnimations(ShoppingCartActivity.this)) {
                    final Animation animation = AnimationUtils.loadAnimation(ShoppingCartActivity.this, R.anim.anim_slide_out_left);
                    animation.setDuration(250);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(final Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            final String vin = (String) getGroup(groupPosition);
                            deleteVin(vin);
                            innerHolder.buttonDeleteVin.setEnabled(true);
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {

                        }
                    });

                    // The group is collapsed first, so its child rows are gone while the header
                    // slides out.
                    listView.collapseGroup(groupPosition);

                    // Same rebinding trick as for child rows: the visible header view is returned
                    // and animated.
                    listAdapter.getGroupView(groupPosition, false, innerRowView, parent).startAnimation(animation);
                } else {
                    final String vin = (String) getGroup(groupPosition);
                    deleteVin(vin);
                    innerHolder.buttonDeleteVin.setEnabled(true);
                }
            });

            // Enabled on every bind because group rows are reused.
            holder.buttonSubmitVin.setEnabled(true);

            return rowView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            return true;
        }

        /**
         * update the data list with existing CartItems
         *
         * @param listDataHeader
         *              replaces existing  headers
         * @param listDataChild
         *              replaces existing CartItems
         */
        void updateLists(final List<String> listDataHeader, final Map<String, List<ShoppingCartEntry>> listDataChild) {
            // Replaces the references without copying; the caller has to call
            // notifyDataSetChanged.
            this.listDataChild = listDataChild;
            this.listDataHeader = listDataHeader;
        }


        /**
         * Views of one child row, kept in the row's tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView imagePart;
            TextView textPartTitle;
            TextView textPartNumber;
            EditText textViewAmount;
            ImageButton decrementAmountButton;
            ImageButton incrementAmountButton;
            TextView textPartPrice;
            ImageButton buttonRemove;
            TextView textViewPartStockState;
            RelativeLayout depotStateLayout;
        }

        /**
         * Views of one group row, kept in the row's tag like ViewHolder.
         */
        class ViewHolderGroup {
            TextView textViewTitleGroup;
            ImageButton buttonAccessVin;
            ImageButton buttonSubmitVin;
            ImageButton buttonDeleteVin;
        }

    }

    /**
     * inquires location and stock state of all cart entries of the current brand
     */
    public class CartStockStatePuller extends BaseSocketDataPuller {

        /**
         * Entry being pulled, plus the values parsed for it, which parseDataSection copies onto
         * the entry.
         */
        private ShoppingCartEntry currentEntry;

        private String location = "";

        private String stockState = "";

        private String dealerPrice = "";

        private String currency = "";

        /** the current progress of the operation */
        private int progress = 1;

        /**
         * flag whether the DMS is active
         */
        private boolean dmsActive = false;

        /**
         * flag whether the task shall be cancelled or not
         */
        private volatile boolean stopPulling = false;

        /**
         * create a new instance
         *
         * @param activity
         *            the activity that calls the task
         */
        public CartStockStatePuller(final Activity activity) {
            super(activity);
            // Responses are accepted only when their command attribute matches this request type.
            this.requestType = "GetTnrStockOnly";
        }

        @Override
        protected void onPreExecute() {
            // call onPreExecute() method of super class to create instance of a
            // progress bar
            super.onPreExecute();

            // The dialog's maximum is the number of entries of the current brand. It is
            // cancelable, and dismissing it cancels the puller through cancelDataPuller.
            progressBar = new EtkaProgressBarDialog(ShoppingCartActivity.this,
                    ShoppingCartModel.INSTANCE.getEntriesByCurrentBrand().size());
            // set message
            progressBar.setMessage(ShoppingCartActivity.this.getString(R.string.messageRefreshing));
            // set OnDismissListener
            progressBar.setOnDismissListener(dialog -> cancelDataPuller());
            // show dialog
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected EtkaErrorType doInBackground(final Void... params) {
            if (Utils.isLoggingActive(callingActivity)) {
                Log.i("com.obnefen.etkamobile", ShoppingCartActivity.this.CLASS_LOG_TAG + "#doInBackground()");
            }

            // check whether socket connection is established or not
            EtkaErrorType connectionStatus = EtkaServicesModel.INSTANCE.connectToDefaultService();

            // Without a connection no entry is pulled, and that error is returned.
            if (connectionStatus != EtkaErrorType.ERROR_NONE) {
                return connectionStatus;
            }

            // get all cartitems with the correct brand
            List<ShoppingCartEntry> listToPull = ShoppingCartModel.INSTANCE.getEntriesByCurrentBrand();

            for (ShoppingCartEntry entry : listToPull) {

                // Checked before each entry. A stop request ends the loop after the entry in
                // progress, and the flag is reset.
                if (stopPulling) {
                    stopPulling = false;
                    break;
                }

                // clearData resets location, stock state and dealer price but not currency, which
                // keeps the last value until a response supplies another.
                this.clearData();

                // store current position
                currentEntry = entry;

                // start pulling actual validated part number
                connectionStatus = this.pullData();

                // select/ deselect current cart item (undo save)
                ShoppingCartModel.INSTANCE.updateItem(currentEntry);

                // increment progress here
                progress++;
                this.publishProgress();
            }

            // Returns the result of the last pullData call only, so a failed earlier entry does
            // not surface if the last one succeeds. With no entries, this is the connection
            // status.
            return connectionStatus;
        }

        @Override
        protected void onError(final EtkaErrorType errorType) {
            // Missing information and a missing default service are ignored silently. Connection
            // and Wi-Fi errors reach the base handler unchanged; all other errors first get the
            // service suffix appended to errorText.
            if ((errorType == EtkaErrorType.ERROR_NO_INFORMATION)
                    || (errorType == EtkaErrorType.ERROR_NO_DEFAULT_SERVICE)) {
                // nothing to do here

            } else {
                if ((errorType != EtkaErrorType.ERROR_ESTABLISH_CONNECTION)
                        && (errorType != EtkaErrorType.ERROR_NO_WIFI)) {
                    final String addText = " (" + getString(R.string.textService) + ")";

                    if (null != errorText) {
                        errorText += addText;
                    } else {
                        errorText = addText;
                    }
                }

                super.onError(errorType);
            }
        }

        @Override
        protected void completeXmlCommand(final Document xmlDoc, final Element xmlCommand) {
            // create command element
            final Element vehicle = xmlDoc.createElement("Vehicle");

            // set VIN
            final Element vin = xmlDoc.createElement("Vin");
            // currentEntry is set in doInBackground before pullData, so the command describes the
            // entry being pulled.
            vin.setTextContent(currentEntry.getVin());
            vehicle.appendChild(vin);

            // set PartNumber
            final Element tnr = xmlDoc.createElement("Tnr");
            tnr.setTextContent(currentEntry.getPartNumber());
            vehicle.appendChild(tnr);

            // set Brand
            final Element brand = xmlDoc.createElement("Brand");
            brand.setTextContent(ShoppingCartModel.INSTANCE.getCurrentBrand());
            vehicle.appendChild(brand);

            // attach to xml command
            xmlCommand.appendChild(vehicle);
        }

        @Override
        protected EtkaErrorType processInputMessageXML(final Element xmlElement) {
            // Only a Response element whose command attribute equals requestType
            // ("GetTnrStockOnly") is accepted; anything else yields ERROR_PARSE. Only direct Data
            // children are handed on, while parseDataSection searches all their descendants by tag
            // name.
            if (("Response".equals(xmlElement.getTagName()))
                    && (this.requestType.equals(xmlElement.getAttribute("command")))) {

                // get Response element
                final NodeList responseChildren = xmlElement.getChildNodes();

                for (int i = 0; i < responseChildren.getLength(); i++) {
                    final Node responseNode = responseChildren.item(i);

                    // process each "Response" element
                    if (responseNode instanceof Element) {
                        final Element responseElement = (Element) responseNode;

                        // parse 'Data' Elements
                        if ("Data".equals(responseElement.getTagName())) {
                            this.parseDataSection(responseElement);
                        }
                    }
                }

                return EtkaErrorType.ERROR_NONE;
            }

            return EtkaErrorType.ERROR_PARSE;
        }

        /**
         * Extract data from the 'Data' node-element.
         *
         * @param dataElement
         *            the data-element in the xml
         */
        private void parseDataSection(final Element dataElement) {
            final NodeList stock = dataElement.getElementsByTagName("Stock");

            // get StockState
            for (int j = 0; j < stock.getLength(); j++) {
                final Node stockNode = stock.item(j);
                if (stockNode.getNodeType() == Node.ELEMENT_NODE) {
                    final Element stockElement = (Element) stockNode;

                    // check if dom element is empty
                    if (stockElement.getTextContent().isEmpty()) {
                        // The text of every matching Stock element is appended without a
                        // separator, e.g. "2" and "5" give "25". An empty element appends
                        // textUnknown. Location is collected the same way, but empty elements are
                        // skipped.
                        this.stockState += getResources().getString(R.string.textUnknown);
                    } else {
                        this.stockState += stockElement.getTextContent();
                    }
                }
            }

            // get Location
            final NodeList locationData = dataElement.getElementsByTagName("Location");
            for (int j = 0; j < locationData.getLength(); j++) {
                final Node locationNode = locationData.item(j);
                if (locationNode.getNodeType() == Node.ELEMENT_NODE) {
                    final Element locationElement = (Element) locationNode;

                    if (!locationElement.getTextContent().isEmpty()) {
                        this.location += locationElement.getTextContent();
                    }
                }
            }

            // get DealerPrice
            final NodeList dealerPriceData = dataElement.getElementsByTagName("DealerPrice");
            for (int j = 0; j < dealerPriceData.getLength(); j++) {
                final Node dealerPriceNode = dealerPriceData.item(j);
                if (dealerPriceNode.getNodeType() == Node.ELEMENT_NODE) {
                    final Element dealerPriceElement = (Element) dealerPriceNode;
                    if (dealerPriceElement.getTextContent().isEmpty()) {
                        // For the dealer price only the last matching element counts. Empty
                        // content gives textNoValidValue.
                        this.dealerPrice = getResources().getString(R.string.textNoValidValue);
                    } else {
                        this.dealerPrice = dealerPriceElement.getTextContent();
                    }
                }
            }

            // get DMS state
           final NodeList dms = dataElement.getElementsByTagName("DMSActive");

            for (int j = 0; j < dms.getLength(); j++) {
                final Node dmsNode = dms.item(j);
                if (dmsNode.getNodeType() == Node.ELEMENT_NODE) {
                    // Boolean.parseBoolean is true only for "true", in any case. dmsActive is
                    // never reset between entries, so without a DMSActive element the previous
                    // entry's value applies.
                    this.dmsActive = Boolean.parseBoolean(((Element) dmsNode).getTextContent());
                }
            }

            // get Currency
            final NodeList currencyData = dataElement.getElementsByTagName("Currency");
            for (int j = 0; j < currencyData.getLength(); j++) {
                final Node currencyNode = currencyData.item(j);
                if (currencyNode.getNodeType() == Node.ELEMENT_NODE) {
                    final Element currencyElement = (Element) currencyNode;

                    // check if dom element is empty
                    if (currencyElement.getTextContent().isEmpty()) {
                        if (null != currentEntry.getCurrency()) {
                            this.currency = currentEntry.getCurrency();
                        }
                    } else {
                        this.currency = currencyElement.getTextContent();
                    }
                }
            }

            // The stock state is stored only while the DMS is active; otherwise the entry's stock
            // state is cleared.
            if (!dmsActive) {
                currentEntry.setStockState("");
            } else {
                currentEntry.setStockState(stockState);
            }
            currentEntry.setDealerPrice(dealerPrice);
            currentEntry.setLocation(location);

            // An empty currency never overwrites the entry's currency.
            if ((null != currency) && !currency.isEmpty()) {
                currentEntry.setCurrency(currency);
            }
        }

        @Override
        protected void onProgressUpdate(final EtkaErrorType... message) {
            super.onProgressUpdate(message);

            // No list refresh once the dialog has been dismissed (dismissProgressBar sets
            // progressBar to null) or a stop was requested.
            if ((null != progressBar) && !this.stopPulling) {
                // create ShoppingCartListAdapter
                if (null != listAdapter) {
                    ShoppingCartActivity.this.updateListDataFromDatabase();
                }
            }
        }

        @Override
        protected void additionalPostExecute(final EtkaErrorType errorType) {
            if (errorType == EtkaErrorType.ERROR_NONE) {
                if (null != listAdapter) {
                    ShoppingCartActivity.this.updateListDataFromDatabase();
                }
            }

            ShoppingCartActivity.this.dismissProgressBar();
        }

        /**
         * stops the puller to pull data
         */
        void stopPullingData() {
            this.stopPulling = true;
        }

        /**
         * resets the fields to an empty string
         */
        private void clearData() {
            this.location = "";
            this.stockState = "";
            this.dealerPrice = "";
        }
    }


    /**
     * A class extending AsyncTask, which runs in background and submits
     * the order to the backend
     */
    public class SubmitTask extends BaseHttpTask {

        /**
         * The submitted entries are kept, so exactly these are removed from the cart on success.
         */
        List<ShoppingCartEntry> orderList;

        /**
         * create a new instance
         */
        public SubmitTask(final BaseRequest baseRequest, final List<ShoppingCartEntry> orderList) {
            super(baseRequest, ShoppingCartActivity.this);
            this.orderList = orderList;
        }

        /**
         * sets up the progress dialog
         */
        @Override
        protected void onPreExecute() {
            // show progress dialog
            ShoppingCartActivity.this.showProgressDialog(getString(R.string.messageSubmitOrder));
            // disable cancel button
            ShoppingCartActivity.this.setProgressDlgCancelable(false);

            // call onPreExecute() method of super class to create instance of a
            // progress bar
            super.onPreExecute();
        }

        /**
         * evaluates the response of the http request
         * @param response
         *          the response of the submit request
         */
        @Override
        protected void additionalPostExecute(final BaseResponse response) {
            // Entries leave the cart only on status "SUCCESS". On any other outcome they stay and
            // can be submitted again.
            if ((null != response)
                    && ("SUCCESS".equals(response.getStatus()))) {
                final Map<String, Vehicle> collectedVehicles = new HashMap<>();

                for (final ShoppingCartEntry entry : orderList) {
                    if (!collectedVehicles.containsKey(entry.getVin())) {
                        collectedVehicles.put(entry.getVin(),
                                ShoppingCartModel.INSTANCE.getVehicle(entry.getVin()));
                    }
                }



                // remove all cart entries of submitted vin list
                ShoppingCartModel.INSTANCE.removeAll(orderList);

                ShoppingCartActivity.this.updateListDataFromDatabase();

                // if shopping cart was empty, go back to previous activity
                if (!ShoppingCartModel.INSTANCE.hasEntriesOfBrand(ShoppingCartModel.INSTANCE.getCurrentBrand())) {
                    // With no entries of the brand left, the screen closes after the message;
                    // otherwise it stays open with the rest.
                    Utils.snackLongAndFinish(ShoppingCartActivity.this.getString(R.string.messageItemsSubmitted),
                            ShoppingCartActivity.this);
                } else {
                    Utils.snackLong(ShoppingCartActivity.this.getString(R.string.messageItemsSubmitted),
                            findViewById(android.R.id.content));
                }
            }

            ShoppingCartActivity.this.hideLoadingAnimation();

            // dismiss progress dialog
            ShoppingCartActivity.this.dismissProgressDialog();
            // onPreExecute made the dialog non-cancelable for the submission; this undoes that.
            ShoppingCartActivity.this.setProgressDlgCancelable(true);
        }

        /**
         * handles error output of http request
         */
        @Override
        protected void onError() {
            // check EtkaErrorType
            if (this.errorType == EtkaErrorType.ERROR_HTTP_WITH_RESPONSE) {
                // get error message from response
                this.errorMessage = ShoppingCartActivity.this
                        .getString(R.string.messageErrorSubmissionFailed)
                        + " " + this.errorMessage;
            } else {
                this.errorMessage = ShoppingCartActivity.this
                        .getString(R.string.messageErrorSubmissionFailed);
            }

            super.onError();

            // log error message
            if (Utils.isLoggingActive(ShoppingCartActivity.this)) {
                Log.e("com.obnefen.etkamobile", ShoppingCartActivity.this.CLASS_LOG_TAG + "#DepotTask(): "
                        + this.errorMessage);
            }
        }
    }

    /**
     * A private class extending AsyncTask, which runs in background and handles
     * data purpose for online inquiry
     */
    private class DepotTask extends BaseHttpTask {

        /**
         * create a new instance
         */
        public DepotTask(final BaseRequest baseRequest) {
            // Sets the depot state of matching cart entries in the background, then refreshes the
            // list.
            super(baseRequest, ShoppingCartActivity.this);
        }

        /**
         * disables the listview while the request is running
         */
        @Override
        protected void onPreExecute() {
            depotTaskRunning = true;
            // The list stays disabled while the depot request runs; additionalPostExecute enables
            // it again.
            listView.setEnabled(false);

            // call onPreExecute() method of super class to create instance of a
            // progress bar
            super.onPreExecute();
        }

        /**
         * defines a background task to get the request done
         */
        @Override
        protected BaseResponse doInBackground(final Void... nothing) {
            final BaseResponse response = this.requestData();

            if ((null != response)
                    && ("SUCCESS".equals(response.getStatus()))) {


                // get a list for each vin created in the response array
                for (DepotResponse.Data availability : ((DepotResponse) response).data) {
                    // map the availability values to the according items
                    for (final ShoppingCartEntry entry : ShoppingCartModel.INSTANCE.getEntriesByCurrentBrand()) {
                        // Spaces are removed from the response part number before comparing, e.g.
                        // "AB 12 34" matches an entry whose number without blanks is "AB1234".
                        // Every entry of the current brand with that number gets the state, across
                        // all vins.
                        if (availability.partNr.replace(" ", "").equals(entry.getPartNumberNoBlanks())) {
                            entry.setDepotState(Position.depotStateFromInteger(availability.availability));
                            ShoppingCartModel.INSTANCE.updateItem(entry);
                        }
                    }
                }
            }

            return response;
        }

        /**
         * refreshes the listview with the updated depot states
         */
        @Override
        protected void additionalPostExecute(final BaseResponse response) {
            ShoppingCartActivity.this.updateListDataFromDatabase();
            listView.setEnabled(true);
            ShoppingCartActivity.this.invalidateOptionsMenu();
            depotTaskRunning = false;
            ShoppingCartActivity.this.hideLoadingAnimation();
        }

        /**
         * handles error output of http request
         */
        @Override
        protected void onError() {
            // check EtkaErrorType
            if (this.errorType == EtkaErrorType.ERROR_HTTP_WITH_RESPONSE) {
                // Only errors that come with an HTTP response reach the base handler. Other depot
                // failures are only logged, and only when logging is active.
                super.onError();
            }

            // log error message
            if (Utils.isLoggingActive(ShoppingCartActivity.this)) {
                Log.e("com.obnefen.etkamobile", ShoppingCartActivity.this.CLASS_LOG_TAG + "#DepotTask(): "
                        + this.errorMessage);
            }
        }
    }

}
