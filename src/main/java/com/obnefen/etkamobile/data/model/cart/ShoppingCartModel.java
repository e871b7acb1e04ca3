/*
 * Singleton shopping cart whose contents live in a database reached through a DataBaseHandler, not
 * in the inherited in-memory list: adding, removing, updating, isEmpty and the queries all go to
 * the handler. init must run first to obtain the handler and clean up unused vehicles, and cleanUp
 * closes the handler again. It also turns cart entries into an XML order request for the POI
 * interface and into a plain-text order message, and it sums prices per brand or VIN with either
 * comma or dot decimals.
 */
package com.obnefen.etkamobile.data.model.cart;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.database.DataBaseHandler;
import com.obnefen.etkamobile.data.model.BaseModel;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.util.Utils;

import java.text.DecimalFormat;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ShoppingCartModel extends BaseModel<ShoppingCartEntry> {
    private final String CLASS_LOG_TAG = toString();
    /**
     * Created during class initialization while INSTANCE is still null, so the constructor check
     * passes exactly once.
     */
    public static final ShoppingCartModel INSTANCE = new ShoppingCartModel();
    public static final String ETKA_PART_CART_INDEX = "ETKA_PART_CART_INDEX";
    private DataBaseHandler dataBaseHandler = null;
    /**
     * Set by init and cleared by cleanUp; hasVin, isEmpty and cleanUp check it before touching
     * dataBaseHandler, which is null until init.
     */
    private boolean initialized = false;
    private String deviceId;
    /**
     * Brand used by the CurrentBrand queries; it is empty until setCurrentBrand is called.
     */
    private String currentBrand = "";

    /**
     * Only the static INSTANCE may be created; any further
     * instantiation fails.
     */
    public ShoppingCartModel() {
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

    /**
     * Must come before any method that uses dataBaseHandler directly. The flag is set only after
     * clearUnusedVehicles returns, so an exception there leaves the model marked uninitialized.
     */
    public void init(String deviceId, final Context context) {
        this.deviceId = deviceId;
        dataBaseHandler = Utils.getDataBaseHandler(context);
        // Clean up of unused vehicles in cart
        clearUnusedVehicles();
        this.initialized = true;
    }

    /**
     * Does not call the inherited cleanUp, so the in-memory list and identifiedVehicle keep their
     * values. The handler is closed only when init ran, which avoids calling close on null;
     * afterwards init must run again before any database-backed call.
     */
    @Override
    public void cleanUp() {
        deviceId = null;
        if (initialized) {
            dataBaseHandler.close();
            dataBaseHandler = null;
        }
        initialized = false;
    }

    /**
     * Appends one request element to poiXmlRoot with an authentication child (account and user
     * from the default shared preferences, empty password), followed by a forward-order-submission
     * that holds a single order. orderList must be non-empty because brand and currency come from
     * its first entry, and orderComment and every entry's comment must be non-null because they
     * are trimmed.
     */
    public void createPoiXmlStringFromContent(final Document poiXmlDocument, final Element poiXmlRoot, final String orderComment, final List<ShoppingCartEntry> orderList, Context context) {
        final Element request = poiXmlDocument.createElement("poi:request");
        request.setAttribute("verb", "forward-order-submission");
        request.setAttribute("version", "1.8");
        request.setAttribute("xmlns:poi", "http://www.partslink24.com/poi");
        request.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        request.setAttribute("xsi:schemaLocation", "http://www.partslink24.com/poi poi-schema.xsd");
        poiXmlRoot.appendChild(request);

        final Element authentication = poiXmlDocument.createElement("poi:authentication");
        authentication.setAttribute("account", PreferenceManager.getDefaultSharedPreferences(context).getString("account", ""));
        authentication.setAttribute("user", PreferenceManager.getDefaultSharedPreferences(context).getString("username", ""));
        authentication.setAttribute("password", "");
        authentication.setAttribute("application", "ETKA-Mobile");
        request.appendChild(authentication);

        Element forwardOrderSubmission = poiXmlDocument.createElement("poi:forward-order-submission");
        forwardOrderSubmission.setAttribute("dms-order-id", "");
        Element order = poiXmlDocument.createElement("poi:order");
        forwardOrderSubmission.appendChild(order);

        Element agent = poiXmlDocument.createElement("poi:agent");
        agent.setAttribute("name", "ETKA-mobile");
        agent.setAttribute("feedback", "none");
        order.appendChild(agent);

        Element orderStatus = poiXmlDocument.createElement("poi:order-status");
        orderStatus.setAttribute("order-id", "");
        orderStatus.setAttribute("status-code", "order");
        order.appendChild(orderStatus);

        Element orderComments = poiXmlDocument.createElement("poi:order-comment");
        // A blank comment, such as three spaces, is written as empty text rather than kept.
        if (orderComment.trim().length() > 0) {
            orderComments.setTextContent(orderComment);
        } else {
            orderComments.setTextContent("");
        }
        order.appendChild(orderComments);

        Element catalog = poiXmlDocument.createElement("poi:catalog");
        // The brand comes from the first entry: its database id is narrowed to int, the stored
        // entry is loaded, and that entry's VIN is resolved to a Vehicle whose brand code tags the
        // whole order.
        catalog.setAttribute("brand", getVehicle(getEntry(Utils.safeLongToInt(orderList.get(0).getDataBaseID())).getVin()).getBrandCode());
        order.appendChild(catalog);

        Element options = poiXmlDocument.createElement("poi:options");
        // The currency of the first entry is applied to the whole order.
        options.setAttribute("currency", orderList.get(0).getCurrency());
        options.setAttribute("dispatch-type", "");
        options.setAttribute("order-type", "");
        order.appendChild(options);

        Element orderItem;
        // Positions are numbered from 1 in list order, so a list of three entries yields pos 1, 2
        // and 3.
        int positionCounter = 1;
        for (ShoppingCartEntry position : orderList) {
            orderItem = poiXmlDocument.createElement("poi:order-item");
            orderItem.setAttribute("pos", String.valueOf(positionCounter));
            orderItem.setAttribute("part-number", position.getPartNumber());
            orderItem.setAttribute("description", position.getTitle());
            orderItem.setAttribute("quantity", String.valueOf(position.getQuantityInCart()));
            // The same list price fills all three price attributes; the dealer price is not used
            // in the XML.
            orderItem.setAttribute("price", position.getPrice());
            orderItem.setAttribute("recommended-retail-price", position.getPrice());
            orderItem.setAttribute("retail-price", position.getPrice());

            if (position.getComment().trim().length() > 0) {
                orderItem.setAttribute("comment", String.valueOf(position.getComment()));
            } else {
                orderItem.setAttribute("comment", "");
            }

            // Each item's vehicle data is looked up by that item's own VIN, while the catalog
            // brand comes only from the first entry.
            Vehicle vehicle = getVehicle(position.getVin());
            // Vin
            orderItem.setAttribute("vin", position.getVin());

            //Market
            Element extensionItem = poiXmlDocument.createElement("poi:extension");
            extensionItem.setAttribute("name", "_ext_market");
            extensionItem.setAttribute("value", vehicle.getMarket());
            orderItem.appendChild(extensionItem);

            // Model Code
            extensionItem = poiXmlDocument.createElement("poi:extension");
            extensionItem.setAttribute("name", "_ext_modelCode");
            extensionItem.setAttribute("value", vehicle.getModelCode());
            orderItem.appendChild(extensionItem);

            // Model
            extensionItem = poiXmlDocument.createElement("poi:extension");
            extensionItem.setAttribute("name", "_ext_model");
            extensionItem.setAttribute("value", String.valueOf(vehicle.getModel()));
            orderItem.appendChild(extensionItem);

            // Year
            extensionItem = poiXmlDocument.createElement("poi:extension");
            extensionItem.setAttribute("name", "_ext_year");
            extensionItem.setAttribute("value", vehicle.getYear());
            orderItem.appendChild(extensionItem);

            // limitation
            extensionItem = poiXmlDocument.createElement("poi:extension");
            extensionItem.setAttribute("name", "_ext_limitation");
            extensionItem.setAttribute("value", vehicle.getLimitation());
            orderItem.appendChild(extensionItem);

            // epis
            extensionItem = poiXmlDocument.createElement("poi:extension");
            extensionItem.setAttribute("name", "_ext_epis");
            extensionItem.setAttribute("value", String.valueOf(vehicle.getEpis()));
            orderItem.appendChild(extensionItem);

            // page
            extensionItem = poiXmlDocument.createElement("poi:extension");
            extensionItem.setAttribute("name", "_ext_page");
            extensionItem.setAttribute("value", position.getIllustrationReference());
            orderItem.appendChild(extensionItem);

            // pagePos
            extensionItem = poiXmlDocument.createElement("poi:extension");
            extensionItem.setAttribute("name", "_ext_pagePos");
            extensionItem.setAttribute("value", position.getPagePosition());
            orderItem.appendChild(extensionItem);

            order.appendChild(orderItem);
            positionCounter++;
        }

        // app device id
        Element deviceId = poiXmlDocument.createElement("poi:extension");
        deviceId.setAttribute("name", "mobile-device-id");
        deviceId.setAttribute("value", this.deviceId);
        order.appendChild(deviceId);

        // app device name
        Element deviceName = poiXmlDocument.createElement("poi:extension");
        deviceName.setAttribute("name", "mobile-device-name");
        deviceName.setAttribute("value", Utils.getDeviceName());
        order.appendChild(deviceName);

        // app device user
        Element deviceUser = poiXmlDocument.createElement("poi:extension");
        deviceUser.setAttribute("name", "mobile-device-user");
        deviceUser.setAttribute("value", PreferenceManager.getDefaultSharedPreferences(context).getString("username", ""));
        order.appendChild(deviceUser);

        // Attached last, so in the output the authentication element comes before the submission.
        request.appendChild(forwardOrderSubmission);
    }

    /**
     * Builds the plain-text order. The item count is orderList.size(), but the total and the
     * listed parts are read from the database: with no VIN, the total covers every entry of the
     * brand and one section is added for each VIN of that brand; with a VIN, only that vehicle's
     * entries are totalled and listed. The message ends with the username, the device name and, if
     * orderComment is not blank, the comment.
     */
    public String createTextMessageFromContent(Context context, final String orderComment, final String brand, final List<ShoppingCartEntry> orderList, final String vin) {
        String etkaOrderAsString = context.getResources().getString(R.string.textBrand) + ": ";
        etkaOrderAsString += brand + "\n";
        etkaOrderAsString += context.getResources().getString(R.string.textNumItems) + ": ";
        etkaOrderAsString += String.valueOf(orderList.size()) + "\n";
        etkaOrderAsString += context.getResources().getString(R.string.textPrice) + ": ";

        if (vin == null || vin.isEmpty()) {
            etkaOrderAsString += getTotalPriceWithCurrency(getEntriesByBrand(brand), context) + "\n\n";

            List<String> vinList = getVinListByBrand(brand);

            for (String vinEntry : vinList) {
                etkaOrderAsString = addVinOrderText(context, etkaOrderAsString, vinEntry);
            }
        } else {
            etkaOrderAsString += getTotalPriceWithCurrency(getEntriesByVin(vin), context) + "\n\n";
            etkaOrderAsString = addVinOrderText(context, etkaOrderAsString, vin);
        }

        etkaOrderAsString += context.getResources().getString(R.string.textUsername) + ": ";
        etkaOrderAsString += PreferenceManager.getDefaultSharedPreferences(context).getString("username", "") + "\n";
        etkaOrderAsString += Utils.getDeviceName() + "\n\n";
        if (orderComment.trim().length() > 0) {
            etkaOrderAsString += context.getResources().getString(R.string.textMessage) + ": ";
            etkaOrderAsString += orderComment;
        }

        return etkaOrderAsString;
    }

    /**
     * Appends a VIN header and one numbered block for each database entry of that VIN, then
     * returns the extended string; callers must use the return value because strings are
     * immutable.
     */
    private String addVinOrderText(Context context, String etkaOrderAsString, String vinEntry) {
        etkaOrderAsString += context.getResources().getString(R.string.textVin) + ": ";
        etkaOrderAsString += vinEntry + "\n\n"; // Vehicle Identification Number

        String priceToShow;
        int count = 1;

        for (ShoppingCartEntry entry : getEntriesByVin(vinEntry)) {
            etkaOrderAsString += count + ")\t";
            etkaOrderAsString += entry.getPartNumber() + ",\t";
            etkaOrderAsString += context.getResources().getString(R.string.textQuantity) + ": ";
            etkaOrderAsString += String.valueOf(entry.getQuantityInCart()) + ", ";

            priceToShow = "";
            // The dealer price is shown only when it is above zero and the DealerPrice preference
            // is on; otherwise the list price is shown.
            if (entry.isDealerPriceAboveZero() && (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DealerPrice", false))) {
                priceToShow = priceToShow + entry.getDealerPrice();
            } else {
                priceToShow = priceToShow + entry.getPrice();
            }

            if (!priceToShow.isEmpty()) {
                etkaOrderAsString += context.getResources().getString(R.string.textPrice) + ": ";
                // Dots become commas, so a price of 12.50 appears as 12,50 followed by the entry's
                // currency.
                etkaOrderAsString += priceToShow.trim().replace(".", ",") + " " + entry.getCurrency();
            }

            // The comment line is added only for a non-blank comment.
            if (entry.getComment().trim().length() > 0) {
                etkaOrderAsString += "\n" + context.getResources().getString(R.string.textComment) + ": ";
                etkaOrderAsString += entry.getComment();
            }
            etkaOrderAsString += "\n\n";
            count++;
        }
        return etkaOrderAsString;
    }

    public long addPartToCart(ShoppingCartEntry shoppingCartEntry, Vehicle vehicle) {
        return dataBaseHandler.addPart(shoppingCartEntry, vehicle);
    }

    /**
     * An unchanged quantity does nothing. Zero deletes the entry through the overridden
     * removeItem, which also clears unused vehicles; any other value, negative ones included, is
     * set on the entry and then persisted.
     */
    public void alterQuantity(ShoppingCartEntry item, int newQuantity) {
        if (newQuantity != item.getQuantityInCart()) {
            if (newQuantity == 0) {
                removeItem(item);
            } else {
                item.setQuantityInCart(newQuantity);
                dataBaseHandler.updatePartQuantity(item);
            }
        }
    }

    /**
     * The entry object is updated first, so the handler persists the new comment.
     */
    public void setComment(ShoppingCartEntry item, String comment) {
        item.setComment(comment);
        dataBaseHandler.updatePartComment(item);
    }

    public List<String> getVinListByBrand(final String brand) {
        return dataBaseHandler.getVinsByBrand(brand);
    }

    public List<String> getVinListByCurrentBrand() {
        return dataBaseHandler.getVinsByBrand(currentBrand);
    }

    public List<String> getBrandList() {
        return dataBaseHandler.getBrands();
    }

    public List<String> getBrandNamesList() {
        return dataBaseHandler.getBrandNames();
    }

    public List<ShoppingCartEntry> getEntriesByVin(String vin) {
        return dataBaseHandler.getEntriesByVin(vin);
    }

    public List<ShoppingCartEntry> getEntriesByBrand(String brand) {
        return dataBaseHandler.getEntriesByBrand(brand);
    }

    public List<ShoppingCartEntry> getEntriesByCurrentBrand() {
        return dataBaseHandler.getEntriesByBrand(currentBrand);
    }

    public boolean hasEntriesOfBrand(String brand) {
        return dataBaseHandler.hasBrand(brand);
    }

    /**
     * Can be called before init, and answers false then.
     */
    public boolean hasVin(String vin) {
        if (this.initialized) {
            return dataBaseHandler.hasVehicle(vin);
        } else {
            // Not initialized yet: no database handler to ask
            return false;
        }
    }

    /**
     * Makes the inherited protected removeItem public and acts on the database instead of the
     * in-memory list; after the part is deleted, unused vehicles are cleared.
     */
    @Override
    public void removeItem(ShoppingCartEntry item) {
        dataBaseHandler.removePart(item);
        clearUnusedVehicles();
    }

    /**
     * Same pattern for a batch of entries.
     */
    @Override
    public void removeAll(List<ShoppingCartEntry> items) {
        dataBaseHandler.removeAllParts(items);
        clearUnusedVehicles();
    }

    /**
     * Unlike removeItem and removeAll(List), this method and removeAll() do not call
     * clearUnusedVehicles.
     */
    public void removeAllFromBrand(String brand) {
        dataBaseHandler.removeAllFromBrand(brand);
    }

    /**
     * Parts are deleted before their vehicle row.
     */
    public void removeEntireVehicle(String vin) {
        dataBaseHandler.removePartsByVehicle(vin);
        dataBaseHandler.removeVehicle(vin);
    }

    public void removeAll() {
        dataBaseHandler.removeAllParts();
    }

    /**
     * Writes every field of the entry to its database row; the in-memory list is not touched.
     */
    @Override
    public void updateItem(ShoppingCartEntry item) {
        dataBaseHandler.updateCompletePart(item);
    }

    /**
     * Sums price times quantity for each entry, using the dealer price when it is above zero and
     * the DealerPrice preference is on, and the list price otherwise; entries with an empty price
     * are skipped. A price with a comma is parsed after the comma becomes a dot, and if any price
     * had a comma the formatted total uses commas. For 2,50 x 2 plus 1.25 x 1 the total is 6.25,
     * which in a dot locale is returned as 6,25 plus the first entry's currency. A zero total, an
     * empty list included, returns an empty string.
     */
    public String getTotalPriceWithCurrency(List<ShoppingCartEntry> orderList, Context context) {
        double total = 0;
        String price;
        String returnTotal = "";
        boolean isCommaInString = false;

        for (ShoppingCartEntry item : orderList) {
            price = "";
            //True if DealerPrice is set in options
            if (item.isDealerPriceAboveZero() && (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DealerPrice", false))) {
                price = item.getDealerPrice().trim();
            } else {
                if (!item.getPrice().isEmpty()) {
                    price = item.getPrice().trim();
                }
            }
            if (!price.isEmpty()) {
                // "," used as decimal separator
                if (price.contains(",")) {
                    price = price.replace(",", ".");
                    isCommaInString = true;
                }
                total = total + (Double.parseDouble(price) * item.getQuantityInCart());
            }
        }

        if (total > 0) {
            // With this pattern DecimalFormat always shows two decimals and uses the default
            // locale's decimal separator.
            DecimalFormat priceFormat = new DecimalFormat("0.00");
            returnTotal = priceFormat.format(total) + " " + orderList.get(0).getCurrency();

            if (isCommaInString) {
                returnTotal = returnTotal.replace(".", ",");
            }
        }

        return returnTotal;
    }

    /**
     * Calls the handler without checking initialized, unlike hasVin.
     */
    public boolean containsVehicle(final String vin) {
        return dataBaseHandler.hasVehicle(vin);
    }

    public Vehicle getVehicle(final String vin) {
        return dataBaseHandler.getVehicle(vin);
    }

    /**
     * Answers from the database and ignores the inherited list; before init it reports the cart as
     * empty.
     */
    @Override
    public boolean isEmpty() {
        if (this.initialized) {
            return !dataBaseHandler.hasPart();
        }
        return true;
    }

    public int getTotalQuantity() {
        return dataBaseHandler.getTotalQuantity();
    }

    public int getTotalQuantityByBrand(String brand) {
        return dataBaseHandler.getTotalQuantityByBrand(brand);
    }

    public int getTotalQuantityByCurrentBrand() {
        return dataBaseHandler.getTotalQuantityByBrand(currentBrand);
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * The id is the entry's database row id narrowed to int.
     */
    public ShoppingCartEntry getEntry(int id) {
        return dataBaseHandler.getPart(id);
    }

    public void clearUnusedVehicles() {
        dataBaseHandler.clearUnusedVehicles();
    }

    public String getCurrentBrand() {
        return currentBrand;
    }

    public void setCurrentBrand(String brand) {
        currentBrand = brand;
    }
}
