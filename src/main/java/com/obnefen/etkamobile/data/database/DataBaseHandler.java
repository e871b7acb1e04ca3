/*
 * Keeps a shopping cart of catalog parts, the vehicles those parts were picked for, and two short
 * lookup histories (VINs and part numbers) in a local SQLite database. The helper creates four
 * tables, then patches older Parts and Vehicles tables by adding any columns the constructor finds
 * missing. Each Parts row points at a Vehicles row through Vehicle_id. addPart resolves or creates
 * that vehicle first, and the read methods join the two tables to rebuild ShoppingCartEntry
 * objects with a Position inside. Several write methods close the database when done, and the next
 * getReadableDatabase or getWritableDatabase call reopens it.
 */
package com.obnefen.etkamobile.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obnefen.etkamobile.data.model.cart.ShoppingCartEntry;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.illustration.Position;
import com.obnefen.etkamobile.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method reaches the database through getReadableDatabase or getWritableDatabase, so all of
 * them share the one connection that SQLiteOpenHelper keeps open between calls.
 */
public class DataBaseHandler extends SQLiteOpenHelper {

	/**
	 * Column names, some of them reused across tables: _id is the key of all four tables, Vin
	 * appears in Vehicles and DirectAccessData, Brand in Vehicles and Parts, and PartNumber in
	 * Parts and CustomPartData.
	 */
	private static final String ID = "_id";
	private static final String VIN = "Vin";
	private static final String BRAND = "Brand";
  /**
   * BrandCode, BrandName and modelId are also added to existing Vehicles tables by the
   * constructor's column checks.
   */
  private static final String BRAND_CODE = "BrandCode";

  private static final String BRAND_NAME = "BrandName";

  private static final String MODEL_ID = "modelId";

	private static final String ORDER = "VehicleOrder";
	private static final String MODEL_VEHICLE = "ModelVehicle";


	private static final String MODEL_CODE = "ModelCode";
  private static final String MARKET = "Market";

	private static final String LIMITATION = "Limitation";
	private static final String YEAR = "VehicleYear";
  private static final String EPIS = "Epis";
  private static final String LAST_SELECTED_MARKET = "LastSelectedMarket";

	private static final String NAME = "Name";
	private static final String PREFIX = "Prefix";
	private static final String PART_NUMBER = "PartNumber";
  /**
   * Both formatted part-number columns, like imgUrl and HasInterpretation, are added to an
   * existing Parts table by the constructor when they are absent.
   */
  private static final String PART_NUMBER_FORMATTED = "FormattedPartNumber";
  private static final String ACTUAL_PART_NUMBER_FORMATTED = "ActualFormattedPartNumber";
	private static final String QUANTITY_NEEDED = "QuantityNeeded";
	private static final String MODEL_PART = "ModelPart";
	private static final String PAGE = "Page";
  private static final String PAGE_POSITION = "PagePosition";
  private static final String REMARKS = "Remarks";
	private static final String PRICE = "Price";
  private static final String CURRENCY = "Currency";
  private static final String ORDERABLE = "Orderable";
  /**
   * Written from ShoppingCartEntry.hasSupersession() and handed back to Position as its
   * interpretation flag when read.
   */
  private static final String HASINTERPRETATION = "HasInterpretation";
  private static final String BT_LINK = "btLink";
  private static final String SELECTED = "IsSelected";
  private static final String DEPOT_STATE = "DepotState";
  private static final String LOCATION = "Location";
  private static final String STOCK_STATE = "StockState";
  private static final String DEALER_PRICE = "DealerPrice";
	private static final String QUANTITY = "Quantity";
	private static final String COMMENT = "Comment";
  private static final String IMAGE_URL = "imgUrl";
	/**
	 * Parts column holding the _id of the owning Vehicles row. A value of 0, or an id with no
	 * Vehicles row, hides the part from every join query in this class.
	 */
	private static final String VEHICLE_ID = "Vehicle_id";

	/**
	 * Table names. Parts and Vehicles hold the cart, while DirectAccessData and CustomPartData are
	 * size-bounded histories of VINs and part numbers.
	 */
	private static final String PARTS = "Parts";
  private static final String CUSTOM_PART_DATA = "CustomPartData";
  private static final String VEHICLES = "Vehicles";
  private static final String DIRECT_ACCESS_DATA = "DirectAccessData";

	public DataBaseHandler(Context context) {
		// Database file name and schema version 1. Raising the version makes SQLiteOpenHelper call
		// onUpgrade, which wipes every table.
		super(context, "EtkaMobileShoppingCart.db", null, 1);

		try {
      // Opening the database here makes SQLiteOpenHelper run onCreate for a new file, so every
      // table exists before the column checks below. For an existing file onCreate is skipped,
      // which is why the two history tables are also created here with IF NOT EXISTS.
      SQLiteDatabase db = this.getWritableDatabase();

      String CREATE_DIRECT_ACCESS_TABLE = "CREATE TABLE IF NOT EXISTS [" + DIRECT_ACCESS_DATA + "] ("
		  + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		  + VIN + " TEXT);";

      db.execSQL(CREATE_DIRECT_ACCESS_TABLE);

      String CREATE_CUSTOM_PART_DATA_TABLE = "CREATE TABLE IF NOT EXISTS [" + CUSTOM_PART_DATA + "] ("
		  + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		  + PART_NUMBER + " TEXT);";

      db.execSQL(CREATE_CUSTOM_PART_DATA_TABLE);
      // Each check reads the live schema and adds a column only when it is absent, so the
      // constructor can run any number of times. Rows already present get the DEFAULT (0 here), or
      // NULL for TEXT columns that have none.
      if(!tableHasColumn(PARTS, HASINTERPRETATION)){
          String addHasInterpretation = "ALTER TABLE " + PARTS + " ADD COLUMN " + HASINTERPRETATION + " BOOLEAN DEFAULT 0";
          db.execSQL(addHasInterpretation);
      }
      if(!tableHasColumn(PARTS, IMAGE_URL)){
          String addImageUrl = "ALTER TABLE " + PARTS + " ADD COLUMN " + IMAGE_URL + " TEXT ";
          db.execSQL(addImageUrl);
      }
      if(!tableHasColumn(PARTS, PART_NUMBER_FORMATTED)){
          String addFormattedPartNumber = "ALTER TABLE " + PARTS + " ADD COLUMN " + PART_NUMBER_FORMATTED + " TEXT ";
          db.execSQL(addFormattedPartNumber);
      }
      if(!tableHasColumn(PARTS, ACTUAL_PART_NUMBER_FORMATTED)){
          String addActualFormattedPartNumber = "ALTER TABLE " + PARTS + " ADD COLUMN " + ACTUAL_PART_NUMBER_FORMATTED + " TEXT ";
          db.execSQL(addActualFormattedPartNumber);
      }

      // Old rows receive 0 for modelId and BrandCode. getVehicle treats a BrandCode of 0 as
      // unknown and derives it from Brand instead.
      if(!tableHasColumn(VEHICLES, MODEL_ID)){
          String addModelVehicleId = "ALTER TABLE " + VEHICLES + " ADD COLUMN " + MODEL_ID + " INTEGER DEFAULT 0";
          db.execSQL(addModelVehicleId);
      }

      if(!tableHasColumn(VEHICLES, BRAND_CODE)){
          String addBrandCode = "ALTER TABLE " + VEHICLES + " ADD COLUMN " + BRAND_CODE + " INTEGER DEFAULT 0";
          db.execSQL(addBrandCode);
      }

      if(!tableHasColumn(VEHICLES, BRAND_NAME)){
          String addBrandName = "ALTER TABLE " + VEHICLES + " ADD COLUMN " + BRAND_NAME + " TEXT ";
          db.execSQL(addBrandName);
      }

    }catch (Exception e){
		  Log.d("error", e.getMessage());
    }

	}

    private boolean tableHasColumn(String table, String columnToCheck) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean found = false;
        if (cursor.moveToFirst()) {
            do {
                // column 1 of table_info holds the column name
                if (cursor.getString(1).equals(columnToCheck)) {
                    found = true;
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return found;
    }

	/**
	 * Runs for a new database file, and again from onUpgrade and removeAllParts. Every statement
	 * uses IF NOT EXISTS, so calling it while some tables exist only creates the missing ones. The
	 * Vehicles and Parts layouts here already include the columns the constructor would otherwise
	 * add.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_VEHICLES_TABLE = "CREATE TABLE IF NOT EXISTS [" + VEHICLES + "] ("
				+ ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ VIN + " TEXT, "
				+ BRAND + " TEXT, "
			  + BRAND_CODE + " INTEGER, "
        + BRAND_NAME + " TEXT, "
        + MODEL_ID + " INTEGER, "
				+ ORDER + " TEXT, "
				+ MODEL_VEHICLE + " TEXT, "
				+ MODEL_CODE + " TEXT, "

        + MARKET + " TEXT, "

        + LIMITATION + " TEXT, "
				+ YEAR + " TEXT, "
        + EPIS + " TEXT, "
        + LAST_SELECTED_MARKET+" TEXT"+");";
		db.execSQL(CREATE_VEHICLES_TABLE);

		String CREATE_PARTS_TABLE = "CREATE TABLE IF NOT EXISTS [" + PARTS + "] ("
				+ ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ NAME + " TEXT, "
				+ PREFIX + " TEXT, "
				+ PART_NUMBER + " TEXT,"
        + PART_NUMBER_FORMATTED + " TEXT,"
        + ACTUAL_PART_NUMBER_FORMATTED + " TEXT, "
				+ QUANTITY_NEEDED + " TEXT, "
				+ MODEL_PART + " TEXT, "
				+ PAGE + " TEXT, "
        + PAGE_POSITION + " TEXT, "
				+ BRAND + " TEXT, "
        + REMARKS + " TEXT, "
				+ PRICE + " TEXT, "
        + BT_LINK + " TEXT, "
        + ORDERABLE + " BOOLEAN, "
        + HASINTERPRETATION + " BOOLEAN, "
        + SELECTED + " BOOLEAN, "
        + DEPOT_STATE + " INTEGER, "
        + LOCATION + " TEXT, "
        + STOCK_STATE + " TEXT, "
        + DEALER_PRICE + " TEXT, "
        + CURRENCY + " TEXT, "
				+ QUANTITY + " INTEGER, "
        + COMMENT + " TEXT, "
        + IMAGE_URL + " TEXT, "
				+ VEHICLE_ID + " INTEGER, "
				+ "FOREIGN KEY(" + VEHICLE_ID + ") REFERENCES " + VEHICLES + "(" + ID+")"+");";
		// SQLite checks the FOREIGN KEY clause only when foreign keys are switched on for the
		// connection, and nothing in this class switches them on. Deleting a Vehicles row
		// therefore leaves its parts in place.
		db.execSQL(CREATE_PARTS_TABLE);

    String CREATE_DIRECT_ACCESS_TABLE = "CREATE TABLE IF NOT EXISTS [" + DIRECT_ACCESS_DATA + "] ("
		+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ VIN + " TEXT);";

    db.execSQL(CREATE_DIRECT_ACCESS_TABLE);

    String CREATE_CUSTOM_PART_DATA_TABLE = "CREATE TABLE IF NOT EXISTS [" + CUSTOM_PART_DATA + "] ("
		+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ PART_NUMBER + " TEXT);";

    db.execSQL(CREATE_CUSTOM_PART_DATA_TABLE);
  }

	/**
	 * Drops all four tables and their rows, then rebuilds the current layout through onCreate. No
	 * data is carried across versions.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + "[" + VEHICLES + "]" + ";");
		db.execSQL("DROP TABLE IF EXISTS " + "[" + PARTS + "]" + ";");
    db.execSQL("DROP TABLE IF EXISTS " + "[" + DIRECT_ACCESS_DATA + "]" + ";");
    db.execSQL("DROP TABLE IF EXISTS " + "[" + CUSTOM_PART_DATA + "]" + ";");
		onCreate(db);
	}

	/**
	 * Looks for a cart row that matches the entry's VIN (on the joined Vehicles row), part number
	 * and ModelPart text, all passed as bound parameters. Only the first match is read. A match
	 * returns true because its Parts _id, an AUTOINCREMENT key, is at least 1. String.valueOf
	 * turns a null field into the text "null".
	 */
	public boolean hasPart(ShoppingCartEntry part){
		SQLiteDatabase db = this.getReadableDatabase();

		// The SELECT names Parts._id explicitly, because with both tables joined a bare _id would
		// be an ambiguous column.
		String selectQuery = "SELECT " + PARTS + "." + ID + " FROM " + PARTS  + ", " + VEHICLES
			+ " WHERE " + PARTS + "." + VEHICLE_ID + "=" + VEHICLES + "." + ID
			+ " AND " + VIN + "=?"
			+ " AND " + PART_NUMBER + "=?"
			+ " AND " + MODEL_PART + "=?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(part.getVin()), String.valueOf(part.getPartNumber()), String.valueOf(part.getModel())});
		if(cursor.moveToFirst()){
			int columnIndex = cursor.getColumnIndex(ID);
			int id = cursor.getInt(columnIndex);
			cursor.close();
			return id > 0;
		}
		cursor.close();
		return false;
	}

	/**
	 * True when Parts holds at least one row of any brand or vehicle, including rows whose vehicle
	 * no longer exists. Any exception, such as a failure to open the database, yields false.
	 */
	public boolean hasPart(){
		try {
			SQLiteDatabase db = this.getReadableDatabase();

			String selectQuery = "SELECT * FROM " + PARTS;
			Cursor cursor = db.rawQuery(selectQuery, new String[]{});
			if (cursor.moveToFirst()) {
				if(cursor.getCount() == 0) {
					cursor.close();
					return false;
				}
				cursor.close();
				return true;
			}
			else{
				cursor.close();
				return false;
			}

		}
		catch (Exception e){
			return false;
		}
	}

	/**
	 * Rebuilds one cart entry from its Parts row plus the joined Vehicles row, which supplies the
	 * VIN. Returns null when no row has that id, or when the row's Vehicle_id matches no Vehicles
	 * row, because the inner JOIN drops such parts. The id is concatenated as a plain number.
	 */
	public ShoppingCartEntry getPart(int dataBaseID){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + PARTS
				+ " JOIN " + VEHICLES + " ON " + PARTS + "." + VEHICLE_ID + "=" + VEHICLES + "." + ID
				+ " WHERE " + PARTS + "." + ID + "= " + dataBaseID;
		Cursor cursor = db.rawQuery(selectQuery, new String[]{});
		if(cursor.moveToFirst()){
			int columnIndex = cursor.getColumnIndex(PART_NUMBER);
			String partNumberString = cursor.getString(columnIndex);
			columnIndex = cursor.getColumnIndex(PART_NUMBER_FORMATTED);
      String partNumberFormattedString = cursor.getString(columnIndex);
      columnIndex = cursor.getColumnIndex(ACTUAL_PART_NUMBER_FORMATTED);
      String actualPartNumberFormattedString = cursor.getString(columnIndex);
			columnIndex = cursor.getColumnIndex(NAME);
			String nameString = cursor.getString(columnIndex);
			columnIndex = cursor.getColumnIndex(BRAND);
			// Parts and Vehicles both have a Brand column and SELECT * returns both, so
			// getColumnIndex resolves this plain name to one of the two.
			String brandCodeString = cursor.getString(columnIndex);
			columnIndex = cursor.getColumnIndex(VIN);
			String vinString = cursor.getString(columnIndex);
			columnIndex = cursor.getColumnIndex(QUANTITY_NEEDED);
			String quantityNeededString = cursor.getString(columnIndex);
			columnIndex = cursor.getColumnIndex(REMARKS);
			String remarksString = cursor.getString(columnIndex);
		  columnIndex = cursor.getColumnIndex(MODEL_PART);
		  String modelString = cursor.getString(columnIndex);
		   columnIndex = cursor.getColumnIndex(PAGE);
		  String illustrationReferenceString = cursor.getString(columnIndex);
      columnIndex = cursor.getColumnIndex(PAGE_POSITION);
		  String pagePositionString = cursor.getString(columnIndex);
		  columnIndex = cursor.getColumnIndex(PREFIX);
		  String prefixString = cursor.getString(columnIndex);
		  columnIndex = cursor.getColumnIndex(PRICE);
		  String priceString = cursor.getString(columnIndex);
      columnIndex = cursor.getColumnIndex(CURRENCY);
      String currencyString = cursor.getString(columnIndex);
      columnIndex = cursor.getColumnIndex(ORDERABLE);
      // ContentValues wrote these booleans as 1 or 0, so any positive value reads back as true.
      boolean orderable = cursor.getInt(columnIndex) > 0;
      columnIndex = cursor.getColumnIndex(HASINTERPRETATION);
      boolean hasInterpretation = cursor.getInt(columnIndex) > 0;
      columnIndex = cursor.getColumnIndex(SELECTED);
      boolean isSelected = cursor.getInt(columnIndex) > 0;
      columnIndex = cursor.getColumnIndex(BT_LINK);
      String btLinkString = cursor.getString(columnIndex);
      columnIndex = cursor.getColumnIndex(IMAGE_URL);
      String imageUrlString = cursor.getString(columnIndex);

		// Name, quantity needed, remarks and model are each written by the entry's Joined getters
		// as one string, and are turned back into lists here by Utils.splitNewLinedStringToList.
		Position position = new Position(brandCodeString, prefixString, Utils.splitNewLinedStringToList(nameString), partNumberString, partNumberFormattedString, actualPartNumberFormattedString, Utils.splitNewLinedStringToList(quantityNeededString), Utils.splitNewLinedStringToList(remarksString), Utils.splitNewLinedStringToList(modelString), illustrationReferenceString, pagePositionString, priceString, orderable, hasInterpretation, btLinkString, currencyString, imageUrlString);
      // Selection, dealer price, location, depot state and stock state are not constructor
      // arguments, so they are set on the Position afterwards. The depot state is stored as an
      // integer and converted back through Position.depotStateFromInteger.
      position.setSelected(isSelected);
      columnIndex = cursor.getColumnIndex(DEALER_PRICE);
      String dealerPrice = cursor.getString(columnIndex);
      position.setDealerPrice(dealerPrice);
      columnIndex = cursor.getColumnIndex(LOCATION);
      String location = cursor.getString(columnIndex);
      position.setLocation(location);
      columnIndex = cursor.getColumnIndex(DEPOT_STATE);
      int depotState = cursor.getInt(columnIndex);
      position.setDepotState(Position.depotStateFromInteger(depotState));
      columnIndex = cursor.getColumnIndex(STOCK_STATE);
      String stockState = cursor.getString(columnIndex);
      position.setStockState(stockState);
		  columnIndex = cursor.getColumnIndex(QUANTITY);
			int quantity = cursor.getInt(columnIndex);
      columnIndex = cursor.getColumnIndex(COMMENT);
      String comment = cursor.getString(columnIndex);

			ShoppingCartEntry shoppingCartEntry = new ShoppingCartEntry(position,vinString, quantity,comment);
			// column 0 is the part's own id
			long id = cursor.getLong(0);
			shoppingCartEntry.setDataBaseID(id);
			cursor.close();
			return shoppingCartEntry;
		}
		cursor.close();
		return null;
	}

	/**
	 * Sums Quantity over every Parts row, whatever its vehicle or brand, in Java rather than in
	 * SQL. Rows holding 2 and 3 give 5, and an empty table gives 0.
	 */
	public int getTotalQuantity(){
		int quantity = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + PARTS;
		Cursor cursor = db.rawQuery(selectQuery, new String[]{});
		
		cursor.moveToFirst();

		if(cursor.moveToFirst()){
			do {
                int columnIndex = cursor.getColumnIndex(QUANTITY);
                int currentQuantity = cursor.getInt(columnIndex);
                quantity += currentQuantity;
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		return quantity;
	}

	/**
	 * Same sum, restricted to Parts rows whose Brand equals the argument exactly. A null brand
	 * becomes the text "null" and matches only a row that literally holds that text.
	 */
	public int getTotalQuantityByBrand(String brand){
		int quantity = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + PARTS + " WHERE " + BRAND + "=?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(brand)});

		cursor.moveToFirst();

		if(cursor.moveToFirst()){
			do {
				int columnIndex = cursor.getColumnIndex(QUANTITY);
				int currentQuantity = cursor.getInt(columnIndex);
				quantity += currentQuantity;
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		return quantity;
	}

	/**
	 * Inserts the entry as a new Parts row tied to the vehicle with the same VIN, creating that
	 * vehicle first if needed. No duplicate check happens here; hasPart(entry) is the query for
	 * that. Returns the new row id, -1 if the insert fails, or 0 when no vehicle id could be
	 * obtained.
	 */
	public long addPart(ShoppingCartEntry shoppingCartEntry, Vehicle vehicle){
		long vehicleID = getVehicleID(vehicle.getVin());
		// getVehicleID returns 0 for an unknown VIN. addVehicle then returns 0 when the brand code
		// or VIN is missing, or -1 when its insert fails. Either way vehicleID stays at or below
		// 0, and the part is not stored.
		if(vehicleID <= 0){
			vehicleID = addVehicle(vehicle);
		}
		if(vehicleID > 0) {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(NAME, shoppingCartEntry.getNameJoined());
			values.put(IMAGE_URL, shoppingCartEntry.getImageUrl());
			values.put(PREFIX, shoppingCartEntry.getPrefix());
			values.put(PART_NUMBER, shoppingCartEntry.getPartNumber());
			values.put(PART_NUMBER_FORMATTED, shoppingCartEntry.getFormattedPartnumber());
      values.put(ACTUAL_PART_NUMBER_FORMATTED, shoppingCartEntry.getActualFormattedTnr());
			values.put(QUANTITY_NEEDED, shoppingCartEntry.getQuantityNeededJoined());
			values.put(MODEL_PART, shoppingCartEntry.getModelJoined());
			values.put(PAGE, shoppingCartEntry.getIllustrationReference());
			values.put(PAGE_POSITION, shoppingCartEntry.getPagePosition());
			values.put(PRICE, shoppingCartEntry.getPrice());
			// Parts.Brand takes the entry's brand code. getTotalQuantityByBrand, hasBrand,
			// removeAllFromBrand and getEntriesByBrand all filter on this value.
			values.put(BRAND, shoppingCartEntry.getBrandCode());
			values.put(REMARKS, shoppingCartEntry.getNoticeJoined());
      values.put(DEPOT_STATE, shoppingCartEntry.getDepotStateAsInteger());
      values.put(LOCATION, shoppingCartEntry.getLocation());


      // ContentValues stores these booleans as 1 or 0, which the readers turn back with getInt >
      // 0.
      values.put(ORDERABLE, shoppingCartEntry.isOrderable());
      values.put(HASINTERPRETATION, shoppingCartEntry.hasSupersession());
      values.put(SELECTED, shoppingCartEntry.isSelected());
      values.put(STOCK_STATE, shoppingCartEntry.getStockState());
      values.put(DEALER_PRICE, shoppingCartEntry.getDealerPrice());
      values.put(CURRENCY, shoppingCartEntry.getCurrency());
      values.put(QUANTITY, shoppingCartEntry.getQuantityInCart());

      values.put(COMMENT, shoppingCartEntry.getComment());
      // Links the row to the resolved vehicle. This id is what the join in every read method
      // follows.
      values.put(VEHICLE_ID, vehicleID);
			return db.insert(PARTS, null, values);
		}
		return 0;
	}

	/**
	 * Deletes by the entry's stored database id only, so an id with no row deletes nothing. The
	 * vehicle row stays even when this was its last part, until clearUnusedVehicles runs. Closing
	 * the shared database here means the next call reopens it.
	 */
	public void removePart(ShoppingCartEntry part){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(PARTS, ID + "=?", new String[]{String.valueOf(part.getDataBaseID())});
		db.close();
	}

	/**
	 * Empties the cart by dropping Vehicles and Parts and recreating them through onCreate. Its IF
	 * NOT EXISTS leaves the two history tables and their rows untouched.
	 */
	public void removeAllParts(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS [" + VEHICLES + "];");
		db.execSQL("DROP TABLE IF EXISTS [" + PARTS + "];");
		onCreate(db);
	}

	/**
	 * Deletes each listed entry by its database id, one statement per entry, and leaves their
	 * vehicles behind. An empty list deletes nothing.
	 */
	public void removeAllParts(List<ShoppingCartEntry> parts){
		SQLiteDatabase db = this.getWritableDatabase();
		for (ShoppingCartEntry part: parts) {
			db.delete(PARTS, ID+"=?", new String[]{String.valueOf(part.getDataBaseID())});
		}
		db.close();
	}

	/**
	 * Resolves the VIN to its vehicle id first. An unknown VIN gives 0 and removes only parts
	 * whose Vehicle_id is 0. The vehicle row itself is kept.
	 */
	public void removePartsByVehicle(String vin){
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(PARTS, VEHICLE_ID + "=?", new String[]{String.valueOf(getVehicleID(vin))});
    db.close();
  }

	/**
	 * Removes the brand's parts and vehicles by exact match on each table's Brand column. Both
	 * columns hold brand codes; Vehicles.Brand is filled from Vehicle.getBrandCode().
	 */
	public void removeAllFromBrand(String brand){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(PARTS, BRAND + "=?", new String[]{brand});
		db.delete(VEHICLES, BRAND+"=?", new String[]{brand});
		db.close();
	}

	/**
	 * Writes only the Quantity column, with the values concatenated into the statement. The id is
	 * quoted, and SQLite's integer affinity on _id converts '7' back to 7, so the row still
	 * matches.
	 */
	public void updatePartQuantity(ShoppingCartEntry part){
		SQLiteDatabase db = this.getWritableDatabase();
		String updateQuery = "UPDATE " + PARTS +
				" SET " + QUANTITY + "=" + part.getQuantityInCart() +
				" WHERE " + ID + "='" + part.getDataBaseID() + "';";
		db.execSQL(updateQuery);
		db.close();
	}

  /**
   * Bound parameters carry the comment, so quotes and other SQL characters in it are stored as
   * typed.
   */
  public void updatePartComment(ShoppingCartEntry part){
    SQLiteDatabase db = this.getWritableDatabase();
    String updateQuery = "UPDATE " + PARTS +
      " SET " + COMMENT + "=?" +
      " WHERE " + ID + "=?;";
    db.execSQL(updateQuery, new Object[]{part.getComment(), part.getDataBaseID()});
    db.close();
  }

  /**
   * Rewrites every field that addPart writes except imgUrl, which keeps its stored value. The
   * vehicle link is re-resolved from the entry's VIN. An unknown VIN sets Vehicle_id to 0, after
   * which the join queries no longer return the row.
   */
  public void updateCompletePart(ShoppingCartEntry shoppingCartEntry){
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(NAME, shoppingCartEntry.getNameJoined());
    values.put(PREFIX, shoppingCartEntry.getPrefix());
    values.put(PART_NUMBER, shoppingCartEntry.getPartNumber());
    values.put(PART_NUMBER_FORMATTED, shoppingCartEntry.getFormattedPartnumber());
    values.put(ACTUAL_PART_NUMBER_FORMATTED, shoppingCartEntry.getActualFormattedTnr());

    values.put(QUANTITY_NEEDED, shoppingCartEntry.getQuantityNeededJoined());
    values.put(MODEL_PART, shoppingCartEntry.getModelJoined());

    values.put(PAGE, shoppingCartEntry.getIllustrationReference());
    values.put(PAGE_POSITION, shoppingCartEntry.getPagePosition());
    values.put(PRICE, shoppingCartEntry.getPrice());
    values.put(BRAND, shoppingCartEntry.getBrandCode());
    values.put(REMARKS, shoppingCartEntry.getNoticeJoined());
    values.put(DEPOT_STATE, shoppingCartEntry.getDepotStateAsInteger());
    values.put(LOCATION, shoppingCartEntry.getLocation());

    values.put(ORDERABLE, shoppingCartEntry.isOrderable());
    values.put(HASINTERPRETATION, shoppingCartEntry.hasSupersession());
    values.put(SELECTED, shoppingCartEntry.isSelected());
    values.put(STOCK_STATE, shoppingCartEntry.getStockState());

    values.put(DEALER_PRICE, shoppingCartEntry.getDealerPrice());
    values.put(CURRENCY, shoppingCartEntry.getCurrency());
    values.put(QUANTITY, shoppingCartEntry.getQuantityInCart());
    values.put(COMMENT, shoppingCartEntry.getComment());
    values.put(VEHICLE_ID, getVehicleID(shoppingCartEntry.getVin()));

    db.update(PARTS, values, "_id = ?", new String[]{String.valueOf(shoppingCartEntry.getDataBaseID())});
  }

	/**
	 * Returns every cart entry of the vehicle with this VIN (exact match) as new objects. An
	 * unknown VIN, or one without parts, gives an empty list. The VIN argument is given to each
	 * entry instead of being read from the row.
	 */
	public List<ShoppingCartEntry> getEntriesByVin(String vin){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + PARTS
				+ " JOIN " + VEHICLES + " ON " + PARTS + "." + VEHICLE_ID + "=" + VEHICLES + "." + ID
				+ " WHERE " + VIN + "=?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(vin)});
		
    cursor.moveToFirst();

		List<ShoppingCartEntry> entries = new ArrayList<>();

		if(cursor.moveToFirst()){
			do {
        int columnIndex = cursor.getColumnIndex(PART_NUMBER);
        String partNumberString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(PART_NUMBER_FORMATTED);
        String partNumberFormattedString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(ACTUAL_PART_NUMBER_FORMATTED);
        String actualPartNumberFormattedString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(NAME);
        String nameString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(BRAND);
        String brandCodeString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(QUANTITY_NEEDED);
        String quantityNeededString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(REMARKS);
        String remarksString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(MODEL_PART);
        String modelString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(PAGE);
        String illustrationReferenceString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(PAGE_POSITION);
        String pagePositionString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(PREFIX);
        String prefixString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(PRICE);
        String priceString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(CURRENCY);
        String currencyString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(ORDERABLE);
        boolean orderable = cursor.getInt(columnIndex) > 0;
        columnIndex = cursor.getColumnIndex(HASINTERPRETATION);
        boolean hasInterpretation = cursor.getInt(columnIndex) > 0;
        columnIndex = cursor.getColumnIndex(SELECTED);
        boolean isSelected = cursor.getInt(columnIndex) > 0;
        columnIndex = cursor.getColumnIndex(BT_LINK);
        String btLinkString = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex(IMAGE_URL);
        String imageUrlString = cursor.getString(columnIndex);

        Position position = new Position(brandCodeString, prefixString, Utils.splitNewLinedStringToList(nameString), partNumberString, partNumberFormattedString, actualPartNumberFormattedString, Utils.splitNewLinedStringToList(quantityNeededString), Utils.splitNewLinedStringToList(remarksString), Utils.splitNewLinedStringToList(modelString), illustrationReferenceString, pagePositionString, priceString, orderable, hasInterpretation, btLinkString, currencyString, imageUrlString);
        position.setSelected(isSelected);
        columnIndex = cursor.getColumnIndex(DEALER_PRICE);
        String dealerPrice = cursor.getString(columnIndex);
        position.setDealerPrice(dealerPrice);
        columnIndex = cursor.getColumnIndex(LOCATION);
        String location = cursor.getString(columnIndex);
        position.setLocation(location);
        columnIndex = cursor.getColumnIndex(DEPOT_STATE);
        int depotState = cursor.getInt(columnIndex);
        position.setDepotState(Position.depotStateFromInteger(depotState));
        columnIndex = cursor.getColumnIndex(STOCK_STATE);
        String stockState = cursor.getString(columnIndex);
        position.setStockState(stockState);
        columnIndex = cursor.getColumnIndex(QUANTITY);
        int quantity = cursor.getInt(columnIndex);
        columnIndex = cursor.getColumnIndex(COMMENT);
        String comment = cursor.getString(columnIndex);

        ShoppingCartEntry shoppingCartEntry = new ShoppingCartEntry(position,vin, quantity,comment);
				// Index 0 is used instead of looking up _id by name, since the joined result has
				// two _id columns and Parts, listed first, owns the first one.
				long id = cursor.getLong(0);
				shoppingCartEntry.setDataBaseID(id);				
				entries.add(shoppingCartEntry);
			}
			while(cursor.moveToNext());
		}
    cursor.close();
		return entries;
	}

	/**
	 * Returns all cart entries whose Parts.Brand equals the argument, across all vehicles, each
	 * carrying the VIN of its joined vehicle. The filter names its table because both joined
	 * tables have a Brand column, and the Position receives the brand argument rather than a value
	 * read from the row.
	 */
	public List<ShoppingCartEntry> getEntriesByBrand(String brand){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + PARTS
          + " JOIN " + VEHICLES + " ON " + PARTS + "." + VEHICLE_ID + "=" + VEHICLES + "." + ID
          + " WHERE " + PARTS+ "." + BRAND + "=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(brand)});

        List<ShoppingCartEntry> entries = new ArrayList<>();

        if(cursor.moveToFirst()){
          do {
            int columnIndex = cursor.getColumnIndex(PART_NUMBER);
            String partNumberString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(PART_NUMBER_FORMATTED);
            String partNumberFormattedString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(ACTUAL_PART_NUMBER_FORMATTED);
            String actualPartNumberFormattedString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(NAME);
            String nameString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(VIN);
            String vinString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(QUANTITY_NEEDED);
            String quantityNeededString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(REMARKS);
            String remarksString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(MODEL_PART);
            String modelString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(PAGE);
            String illustrationReferenceString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(PAGE_POSITION);
            String pagePositionString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(PREFIX);
            String prefixString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(PRICE);
            String priceString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(CURRENCY);
            String currencyString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(ORDERABLE);
            boolean orderable = cursor.getInt(columnIndex) > 0;
            columnIndex = cursor.getColumnIndex(HASINTERPRETATION);
            boolean hasInterpretation = cursor.getInt(columnIndex) > 0;
            columnIndex = cursor.getColumnIndex(SELECTED);
            boolean isSelected = cursor.getInt(columnIndex) > 0;
            columnIndex = cursor.getColumnIndex(BT_LINK);
            String btLinkString = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(IMAGE_URL);
            String imageUrlString = cursor.getString(columnIndex);

            Position position = new Position(brand, prefixString, Utils.splitNewLinedStringToList(nameString), partNumberString, partNumberFormattedString, actualPartNumberFormattedString, Utils.splitNewLinedStringToList(quantityNeededString), Utils.splitNewLinedStringToList(remarksString), Utils.splitNewLinedStringToList(modelString), illustrationReferenceString, pagePositionString, priceString, orderable, hasInterpretation, btLinkString, currencyString, imageUrlString);
            position.setSelected(isSelected);
            columnIndex = cursor.getColumnIndex(DEALER_PRICE);
            String dealerPrice = cursor.getString(columnIndex);
            position.setDealerPrice(dealerPrice);
            columnIndex = cursor.getColumnIndex(LOCATION);
            String location = cursor.getString(columnIndex);
            position.setLocation(location);
            columnIndex = cursor.getColumnIndex(DEPOT_STATE);
            int depotState = cursor.getInt(columnIndex);
            position.setDepotState(Position.depotStateFromInteger(depotState));
            columnIndex = cursor.getColumnIndex(STOCK_STATE);
            String stockState = cursor.getString(columnIndex);
            position.setStockState(stockState);
            columnIndex = cursor.getColumnIndex(QUANTITY);
            int quantity = cursor.getInt(columnIndex);
            columnIndex = cursor.getColumnIndex(COMMENT);
            String comment = cursor.getString(columnIndex);

            ShoppingCartEntry shoppingCartEntry = new ShoppingCartEntry(position,vinString, quantity,comment);
            int id = cursor.getInt(0);
            shoppingCartEntry.setDataBaseID(id);
            entries.add(shoppingCartEntry);
          }
          while(cursor.moveToNext());
        }
        cursor.close();
        return entries;
      }

    /**
     * True when at least one Parts row carries this brand. An empty string returns false without a
     * query, and a null brand throws a NullPointerException at isEmpty.
     */
    public boolean hasBrand(String brand){
    if(brand.isEmpty())
      return false;
    SQLiteDatabase db = this.getReadableDatabase();
    String selectQuery = "SELECT * FROM " + PARTS + " WHERE " + BRAND + "=?";
    Cursor cursor = db.rawQuery(selectQuery, new String[]{brand});
    if (cursor.moveToFirst()){
      cursor.close();
      return true;
    }
    cursor.close();
    return false;
  }

	/**
	 * Returns the _id of the first Vehicles row with the vehicle's VIN, or 0 when there is none. 0
	 * cannot be a real id, because AUTOINCREMENT keys start at 1.
	 */
	private int getVehicleID(Vehicle vehicle){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + VEHICLES + " WHERE " + VIN + "=?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(vehicle.getVin())});

    int id = 0;
		if(cursor.moveToFirst()){
      int idColumnIndex = cursor.getColumnIndex(ID);
      id = cursor.getInt(idColumnIndex);
		}
		cursor.close();
		return id;
	}

  /**
   * Same lookup by a bare VIN string. addPart, removePartsByVehicle, removeVehicle and
   * updateCompletePart use this form.
   */
  private int getVehicleID(String vin){
    SQLiteDatabase db = this.getReadableDatabase();
    String selectQuery = "SELECT * FROM " + VEHICLES + " WHERE " + VIN + "=?";
    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(vin)});
    int id = 0;
    if(cursor.moveToFirst()){
      int idColumnIndex = cursor.getColumnIndex(ID);
      id = cursor.getInt(idColumnIndex);
    }
    cursor.close();
    return id;
  }

	/**
	 * A vehicle counts as present when its VIN matches a stored row; no other field is compared.
	 */
	public boolean hasVehicle(Vehicle vehicle){
		return getVehicleID(vehicle) > 0;
	}

  /**
   * Checks for a Vehicles row with this VIN directly, without reading its id.
   */
  public boolean hasVehicle(String vin){
    SQLiteDatabase db = this.getReadableDatabase();
    String selectQuery = "SELECT * FROM " + VEHICLES + " WHERE " + VIN + "=?";
    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(vin)});

    if(cursor.moveToFirst()){
      cursor.close();
      return true;
    } else {
      cursor.close();
      return false;
    }
  }

	/**
	 * Lists the VIN of each vehicle whose Brand column equals the argument, or an empty list when
	 * none match.
	 */
	public List<String> getVinsByBrand(String brand){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + VEHICLES + " WHERE " + BRAND + "=?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(brand)});
		
    cursor.moveToFirst();

		List<String> result = new ArrayList<>();

		if(cursor.moveToFirst()){
			do{
				int vinColumnIndex = cursor.getColumnIndex(VIN);
				String vin = cursor.getString(vinColumnIndex);
				result.add(vin);
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns one Brand value per Vehicles row and keeps repeats, so two vehicles of one brand
	 * give that brand twice. The list is empty when no vehicle is stored.
	 */
	public List<String> getBrands(){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + VEHICLES;
		Cursor cursor = db.rawQuery(selectQuery, new String[]{});

		cursor.moveToFirst();

    List<String> result = new ArrayList<>();

		if(cursor.moveToFirst()){
			do{
				int brandColumnIndex = cursor.getColumnIndex(BRAND);
				String brand = cursor.getString(brandColumnIndex);
        result.add(brand);
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

  /**
   * One BrandName per Vehicles row, repeats kept. Rows that existed when the constructor added
   * this column, or vehicles stored without a name, give null entries.
   */
  public List<String> getBrandNames(){
    SQLiteDatabase db = this.getReadableDatabase();
    String selectQuery = "SELECT * FROM " + VEHICLES;
    Cursor cursor = db.rawQuery(selectQuery, new String[]{});

    cursor.moveToFirst();

    List<String> result = new ArrayList<>();

    if(cursor.moveToFirst()){
      do{
        int brandNameColumnIndex = cursor.getColumnIndex(BRAND_NAME);
        String brandName = cursor.getString(brandNameColumnIndex);
        result.add(brandName);
      }
      while(cursor.moveToNext());
    }
    cursor.close();
    return result;
  }

	/**
	 * Rebuilds the stored Vehicle for a VIN from the first matching row, or returns null when no
	 * row matches.
	 */
	public Vehicle getVehicle(String vin){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM "+VEHICLES+" WHERE "+VIN+"=?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(vin)});

    Vehicle result = null;

		if(cursor.moveToFirst()){
			String brand = cursor.getString(cursor.getColumnIndex(BRAND));
      String brandName = cursor.getString(cursor.getColumnIndex(BRAND_NAME));
			int brandCode = cursor.getInt(cursor.getColumnIndex(BRAND_CODE));
      // A BrandCode of 0, the default the constructor gives to rows that existed before that
      // column, is replaced by Utils.resolveBrandCode applied to the Brand text.
      if(brandCode == 0)
        brandCode = Utils.resolveBrandCode(brand);
      int modelId = cursor.getInt(cursor.getColumnIndex(MODEL_ID));
			String model = cursor.getString(cursor.getColumnIndex(MODEL_VEHICLE));
			String order = cursor.getString(cursor.getColumnIndex(ORDER));

			String epis = cursor.getString(cursor.getColumnIndex(EPIS));
			String year = cursor.getString(cursor.getColumnIndex(YEAR));
			String limitation = cursor.getString(cursor.getColumnIndex(LIMITATION));
			String market = cursor.getString(cursor.getColumnIndex(MARKET));
			String modelCode = cursor.getString(cursor.getColumnIndex(MODEL_CODE));
      result =  new Vehicle(brand,brandCode, brandName, modelId,model,vin,order, epis, year, limitation, market, modelCode);
		}
		cursor.close();
		return result;
	}

	/**
	 * Inserts a Vehicles row and returns its id, or -1 if SQLite rejects it. Returns 0 without
	 * touching the database when the brand code or VIN is null or empty. The Brand column receives
	 * getBrandCode() and the BrandCode column receives getBrand(). getVehicle passes Brand as the
	 * Vehicle constructor's first argument and BrandCode as its second, so any change must keep
	 * both methods in step.
	 */
	private long addVehicle(Vehicle vehicle){
		if(vehicle.getBrandCode() == null || vehicle.getBrandCode().isEmpty() || vehicle.getVin() == null || vehicle.getVin().isEmpty())
			return 0;
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(VIN, vehicle.getVin());
		values.put(BRAND, vehicle.getBrandCode());
    values.put(BRAND_NAME, vehicle.getBrandName());
    values.put(BRAND_CODE, vehicle.getBrand());
    values.put(MODEL_ID, vehicle.getModelId());
		values.put(ORDER, vehicle.getOrderNumber());
		values.put(MODEL_VEHICLE, vehicle.getModel());
		values.put(MODEL_CODE, vehicle.getModelCode());
    values.put(MARKET, vehicle.getMarket());
		values.put(LIMITATION, vehicle.getLimitation());
		values.put(YEAR, vehicle.getYear());
    values.put(EPIS, vehicle.getEpis());
		return db.insert(VEHICLES, null, values);
	}

	/**
	 * Deletes the vehicle row for this VIN; an unknown VIN resolves to 0 and deletes nothing. The
	 * vehicle's parts are not deleted, and they drop out of the join queries until they are
	 * removed.
	 */
	public void removeVehicle(String vin){
		int id = getVehicleID(vin);

		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(VEHICLES, ID+"=?", new String[]{String.valueOf(id)});
		db.close();
	}

	/**
	 * Housekeeping in four passes: vehicles no part points to, then vehicles with a missing Brand,
	 * then vehicles with a missing BrandCode, then parts with a missing Brand. Parts are pruned
	 * last, so a vehicle left without parts by the final pass is only removed on the next call.
	 */
	public void clearUnusedVehicles(){
		SQLiteDatabase db = this.getWritableDatabase();

		// Under SQL's NOT IN rules, a NULL Vehicle_id anywhere in Parts would make this delete
		// match nothing. The methods here always write a number into that column.
		db.execSQL("DELETE FROM "+VEHICLES+" WHERE "+ID+" NOT IN (SELECT "+VEHICLE_ID+" FROM "+PARTS+");");
    db.execSQL("DELETE FROM " + VEHICLES + " WHERE " + BRAND + " IS NULL OR " + BRAND + " = '';");
    // BrandCode is an INTEGER column, so the comparison with '' only matches values stored as
    // empty text.
    db.execSQL("DELETE FROM " + VEHICLES + " WHERE " + BRAND_CODE + " IS NULL OR " + BRAND_CODE + " = '';");
    db.execSQL("DELETE FROM " + PARTS + " WHERE " + BRAND + " IS NULL OR " + BRAND + " = '';");
	}

  /**
   * Returns the stored VIN history as plain strings, or an empty list when nothing was recorded.
   */
  public List<String> getDirectAccessData(){
    List<String> directAccessDataList = new ArrayList<>();

    SQLiteDatabase db = this.getReadableDatabase();
    String selectQuery = "SELECT * FROM "+ DIRECT_ACCESS_DATA;
    Cursor cursor = db.rawQuery(selectQuery, new String[]{});
    if(cursor.moveToFirst()){
      do{
        int vinColumnIndex = cursor.getColumnIndex(VIN);
        String vin = cursor.getString(vinColumnIndex);
        directAccessDataList.add(vin);
      }
      while(cursor.moveToNext());
    }
    cursor.close();
    return directAccessDataList;
  }

  /**
   * Returns the stored part-number history as plain strings, or an empty list when nothing was
   * recorded.
   */
  public List<String> getCustomPartData(){
    List<String> customPartDataList = new ArrayList<>();

    SQLiteDatabase db = this.getReadableDatabase();
    String selectQuery = "SELECT * FROM "+ CUSTOM_PART_DATA;
    Cursor cursor = db.rawQuery(selectQuery, new String[]{});
    if(cursor.moveToFirst()){
      do{
        int tnrIndex = cursor.getColumnIndex(PART_NUMBER);
        String tnr = cursor.getString(tnrIndex);
        customPartDataList.add(tnr);
      }
      while(cursor.moveToNext());
    }
    cursor.close();
    return customPartDataList;
  }

  /**
   * Records a VIN in the history unless an equal one is already present, compared
   * case-insensitively; NOCASE folds only ASCII letters. A repeat keeps its original row and
   * position. Afterwards, one row with the lowest _id (the earliest insert) is removed if the
   * count exceeds MAX_SIZE. With MAX_SIZE 10 and 10 stored VINs, a new VIN makes 11 and the oldest
   * goes, leaving 10. When the table already holds several rows too many, each call trims just
   * one.
   */
  public void addDirectAccessData(String vin, int MAX_SIZE){
    SQLiteDatabase db = this.getWritableDatabase();
    String selectQuery = "SELECT * FROM "+ DIRECT_ACCESS_DATA + " WHERE "+VIN+"=? COLLATE NOCASE";
    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(vin)});
    if(!cursor.moveToFirst()){
      ContentValues values = new ContentValues();
      values.put(VIN, vin);

      db.insert(DIRECT_ACCESS_DATA, null, values);
    }
    cursor.close();

    // drop the oldest entry once the history exceeds its size
    cursor = db.rawQuery("SELECT * FROM " + DIRECT_ACCESS_DATA, new String[]{});
    // The count covers every row through a cursor; a count exactly equal to MAX_SIZE keeps all
    // rows.
    if (cursor.getCount() > MAX_SIZE) {
      db.execSQL("DELETE FROM " + DIRECT_ACCESS_DATA + " WHERE " + ID + " IN (SELECT " + ID + " FROM " + DIRECT_ACCESS_DATA + " ORDER BY " + ID + " LIMIT 1);");
    }
    cursor.close();
  }

  /**
   * Same bounded, case-insensitive history for part numbers, with the same one-row trimming after
   * the insert.
   */
  public void addCustomPartData(String tnr, int MAX_SIZE){
    SQLiteDatabase db = this.getWritableDatabase();
    String selectQuery = "SELECT * FROM "+ CUSTOM_PART_DATA + " WHERE "+PART_NUMBER+"=? COLLATE NOCASE";
    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tnr)});
    if(!cursor.moveToFirst()){
      ContentValues values = new ContentValues();
      values.put(PART_NUMBER, tnr);

      db.insert(CUSTOM_PART_DATA, null, values);
    }
    cursor.close();

    // drop the oldest entry once the history exceeds its size
    cursor = db.rawQuery("SELECT * FROM " + CUSTOM_PART_DATA, new String[]{});
    if (cursor.getCount() > MAX_SIZE) {
      db.execSQL("DELETE FROM " + CUSTOM_PART_DATA + " WHERE " + ID + " IN (SELECT " + ID + " FROM " + CUSTOM_PART_DATA + " ORDER BY " + ID + " LIMIT 1);");
    }
    cursor.close();
  }

  /**
   * Empties the VIN history but keeps the table. AUTOINCREMENT continues from the highest id used,
   * so ordering by _id still follows insertion order.
   */
  public void clearDirectAccessData(){
    SQLiteDatabase db = this.getWritableDatabase();
    db.execSQL(" DELETE FROM "+DIRECT_ACCESS_DATA+";");
    db.close();
  }

  /**
   * Empties the part-number history, leaving the table and the cart intact.
   */
  public void clearCustomPartData(){
    SQLiteDatabase db = this.getWritableDatabase();
    db.execSQL(" DELETE FROM "+CUSTOM_PART_DATA+";");
    db.close();
  }
}
