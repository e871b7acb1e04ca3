package com.obnefen.etkamobile.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.database.DataBaseHandler;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public final class Utils {
	private static final String CLASS_LOG_TAG = "Utils";

	public final static int FACTOR_MILLI_TO_SEC = 1000;

	public final static String PREF_BACKEND_ENV = "backendEnv";
	public final static String PREF_PROD = "www";
	public final static String PREF_QS = "qs";
	public final static String PREF_DEV = "dev";
	public final static String PREF_DEMO = "demo";

	// permission requests
	public final static int REQUEST_CODE_STORAGE_PERMISSIONS = 3;
	public final static int REQUEST_CODE_VOICE_PERMISSIONS = 4;
	public final static int REQUEST_CODE_CAMERA_PERMISSIONS = 5;

	//settings
	public static float dialogTextSize = -1f;
	private static final int NUM_QUEUE_ELEMENTS = 10;

	private static AlertDialog dialog;
	private static Snackbar snack;
	private static DataBaseHandler dataBaseHandler;

	private static String uniqueID = null;
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

	private static final String LINE_SEPARATOR = "\n";

	// checks if the open dialog was created from a particular activity and closes it
	public static void cancelRemainingDialog(Activity current) {
		// only close the dialog if it has been instantiated
		if (dialog != null) {
			// also only close it, if it belongs to the previous activity
			if (current.equals(dialog.getOwnerActivity())) {
				if (dialog.isShowing()) {
					dialog.cancel();
				}
				dialog = null;
			}
		}
	}

	//locks orientation to its current mode
	public static void lockScreenOrientation(Activity thisActivity) {
		int currentOrientation = thisActivity.getResources().getConfiguration().orientation;
		// Any orientation other than portrait, including undefined, is locked to landscape.
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	//unlocks orientation
	public static void unlockScreenOrientation(Activity thisActivity) {
		thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	//returns current device screen size
	public static int getCurrentScreenSize(Context context) {
		// The mask leaves one of the SCREENLAYOUT_SIZE_* constants.
		return context.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	//returns database
	public static DataBaseHandler getDataBaseHandler(Context context) {
		// Created once with the first context passed in; later calls return the same instance and
		// ignore their context.
		if (dataBaseHandler == null)
			dataBaseHandler = new DataBaseHandler(context);
		return dataBaseHandler;
	}

	//returns device name
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The prefix check is case-sensitive. For example, manufacturer "abc" with model "X1"
		// gives "Abc X1", and model "abc X1" gives "Abc X1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	//returns unique device ID
	public static String getUniqueDeviceId(Context context) {
		if (uniqueID == null) {
			// Computed once per process and cached in a static field. The value is ANDROID_ID with
			// Build.SERIAL appended.
			uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
			if (uniqueID == null) {
				final SharedPreferences prefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
				uniqueID = prefs.getString(PREF_UNIQUE_ID, null);
				if (uniqueID == null) {
					uniqueID = UUID.randomUUID().toString();
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putString(PREF_UNIQUE_ID, uniqueID);
					editor.apply();
				}
			}
		}
		return uniqueID;
	}

	/**
	 * this function retrieves the path of the picture
	 *
	 * @param uri      the uri of the picture
	 * @param activity the context used to query the content resolver
	 * @return a string with the absolute path
	 */
	public static String getPicPathFromURI(Uri uri, Context activity) {
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		// Reads only the first row of the DATA column.
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}

	//capitalizes a string
	private static String capitalize(String s) {
		// Null or empty input gives "", never null.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	//adds a vin to the stored list of vins
	public static synchronized void updateVinListOnStorage(String vin, Context context) {
		DataBaseHandler dataBaseHandler = getDataBaseHandler(context);
		// NUM_QUEUE_ELEMENTS, which is 10, is passed as the size limit of the stored list.
		dataBaseHandler.addDirectAccessData(vin,NUM_QUEUE_ELEMENTS);
		// Closes the shared cached handler after every use. The next call gets that same instance
		// back from getDataBaseHandler.
		dataBaseHandler.close();
	}

	// clear the stored vin list
	public static void clearVinListOnStorage(Context context) {
		DataBaseHandler dataBaseHandler = getDataBaseHandler(context);
		dataBaseHandler.clearDirectAccessData();
		dataBaseHandler.close();
	}

	// get most recent vin list
	public static synchronized List<String> readVinListFromStorage(Context context) {
		DataBaseHandler dataBaseHandler = getDataBaseHandler(context);
		List<String> data = dataBaseHandler.getDirectAccessData();
		dataBaseHandler.close();
		return data;
	}


	//adds a part number to the stored part list
	public static synchronized void updateCustomPartListOnStorage(String partNumber, Context context) {
		DataBaseHandler dataBaseHandler = getDataBaseHandler(context);
		dataBaseHandler.addCustomPartData(partNumber,NUM_QUEUE_ELEMENTS);
		dataBaseHandler.close();
	}

	// clear the stored part list
	public static void clearCustomPartListOnStorage(Context context) {
		DataBaseHandler dataBaseHandler = getDataBaseHandler(context);
		dataBaseHandler.clearCustomPartData();
		dataBaseHandler.close();
	}

	// get most recent part list
	public static synchronized List<String> readCustomPartListFromStorage(Context context) {
		DataBaseHandler dataBaseHandler = getDataBaseHandler(context);
		List<String> data = dataBaseHandler.getCustomPartData();
		dataBaseHandler.close();
		return data;
	}

	//moves the vins of the old vin list file into the data base
	public static synchronized void migrateVinListToDataBase(File filesDir, boolean logging, Context context) {

		List<String> localVinList = new ArrayList<String>();

		//read from vin list file
		BufferedReader reader = null;
		String line = null;
		try {
			reader = new BufferedReader(new FileReader(filesDir + File.separator + "recentList.vin"));
			while ((line = reader.readLine()) != null) {
				localVinList.add(line);
			}
			reader.close();
		} catch (IOException ex) {
			if (logging) {
				Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#readVinListFromStorage(): reading file failed: " + ex.getMessage());
			}
		}

		// write each line from file to data base
		for(String vin : localVinList){
			updateVinListOnStorage(vin, context);
		}

		//delete the old vin list file
		try {
			File vinListFile = new File(filesDir, "recentList.vin");
			if(!vinListFile.delete() && logging)
				Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#clearVinListOnStorage(): file deletion failed.");
		} catch (Exception ex) {
			if (logging)
				Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#clearVinListOnStorage(): file modification failed: " + ex.getMessage());
		}
	}

	// reads an xml file as a single string
	public static synchronized String readXmlFromStorage(String code, File filesDir, boolean logging) {
		String filename = code + ".xml";
		StringBuilder resultString = new StringBuilder();
		String line = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(filesDir + File.separator + filename));
			while ((line = reader.readLine()) != null) {
				// readLine strips the line breaks, so the lines are joined with no separator. A
				// missing file yields "" or the content read before the error.
				resultString.append(line);
			}
			reader.close();
		} catch (IOException ex) {
			if (logging) {
				Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#readXmlFromStorage(): reading file failed: " + ex.getMessage());
			}
		}

		return resultString.toString();
	}

	// delete a XML File that corresponds to a given path name
	public static synchronized void deleteXmlFileFromStorage(String code, File filesDir, boolean logging) {
		String filename = code + ".xml";
		File catalogFile = new File(filesDir, filename);
		// The result of delete() is ignored, so a missing file is not reported.
		catalogFile.delete();
	}

	// writes a new xml file based on the provided string
	static synchronized void writeXmlToStorage(String catContent, String code, File filesDir, boolean logging) {
		String filename = code + ".xml";

		try {
			File catalogFile = new File(filesDir, filename);
			FileOutputStream writer = new FileOutputStream(catalogFile);
			// Overwrites any existing file. getBytes() uses the platform default charset.
			writer.write(catContent.getBytes());
			writer.close();
		} catch (Exception ex) {
			if (logging)
				Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#writeXmlToStorage(): writing file failed: " + ex.getMessage());
		}
	}

	//checks if is a IP
	public static boolean stringIsIp(String stringToCheck) {
		// matches() requires the whole string to be an address; surrounding text fails.
		return Patterns.IP_ADDRESS.matcher(stringToCheck).matches();
	}

	@FunctionalInterface
	public interface OnImgReadyListener {
		/*
		 * callback to notify caller of image bitmap is ready
		 */
		void onImageReady(Bitmap imgBitmap);
	}

	public static class NoValidLanguageException extends Exception {}

	/**
	 * shows Dialog with options button and title
	 *
	 * @param text           body of message dialog
	 * @param buttonText     positive button text
	 * @param buttonText2    negative button text
	 * @param positiveAction code to execute on positive button click
	 * @param negativeAction code to execute on negative button click
	 * @param caller         caller activity
	 */
	public static void displayMessageBox(String text, String buttonText,
										 String buttonText2, OnClickListener positiveAction, OnClickListener negativeAction, Activity caller) {
		// Only one message box is kept at a time; showing a new one dismisses the previous one,
		// whichever activity it belongs to.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new AlertDialog.Builder(caller).create();
		dialog.setCancelable(false);

		dialog.setTitle(caller.getString(R.string.textMessage));
		dialog.setMessage(text);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonText, positiveAction);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, buttonText2, negativeAction);
		dialog.show();
		// The owner is set after show(). cancelRemainingDialog relies on this owner to decide
		// which activity's dialog it may close.
		dialog.setOwnerActivity(caller);

		styleDialog(dialog, caller);
	}

	/**
	 * shows Dialog with options and custom title
	 *
	 * @param titleText      title of dialog
	 * @param buttonText     positive button text
	 * @param buttonText2    negative button text
	 * @param positiveAction code to execute on positive button click
	 * @param caller         caller activity
	 */
	public static void displayMessageBox(String titleText, String buttonText,
										 String buttonText2, OnClickListener positiveAction, Activity caller) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new AlertDialog.Builder(caller).create();
		dialog.setCancelable(false);

		dialog.setTitle(titleText);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonText, positiveAction);
		// The negative button only cancels the dialog; no caller action is run for it.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, buttonText2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog.show();
		dialog.setOwnerActivity(caller);

		styleDialog(dialog, caller);
	}

	/**
	 * shows Dialog with only option
	 *
	 * @param text           body of dialog
	 * @param positiveAction code to execute on pos. button click
	 * @param caller         caller activity
	 */
	public static void displayMessageBox(String text, OnClickListener positiveAction, Activity caller) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (text.contains("@") && text.indexOf("\n", text.indexOf("@")) >= 0) {
			// Keeps the text only up to the first line break after the first '@'. For example
			// "a@b\nc" becomes "a@b", while "a@b" with no line break after the '@' stays whole.
			text = text.substring(0, text.indexOf("\n", text.indexOf("@")));
		}
		dialog = new AlertDialog.Builder(caller).create();
		dialog.setCancelable(false);

		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setTitle(caller.getString(R.string.textMessage));
		dialog.setMessage(text);
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
				caller.getString(R.string.textLabelOK), positiveAction);

		dialog.show();
		dialog.setOwnerActivity(caller);

		styleDialog(dialog, caller);
	}

	/**
	 * shows Dialog with ok button and custom message
	 *
	 * @param text   body of dialog
	 * @param caller caller activity
	 */
	public static void displayMessageBox(String text, Activity caller) {
		// With a null listener, the OK button just closes the dialog.
		displayMessageBox(text, null, caller);
	}

	/**
	 * method for cross-device apply dialog text size
	 *
	 * @param dialog    - Dialog that should have it's size changed
	 * @param context   to get the resources
	 */
	public static void styleDialog(AlertDialog dialog, Context context) {
		//set the title color for dialogs
		setDialogTitleColor(dialog, context);
		//apply the previously retrieved text size
		if (dialogTextSize > 0) {
			//set message text
			TextView textView = dialog.findViewById(android.R.id.message);
			if (textView != null) {
				textView.setTextSize(dialogTextSize);
			}
			//set title text
			textView = dialog.findViewById(android.R.id.title);
			if (textView != null) {
				textView.setTextSize(dialogTextSize);
			}

			// retrieves the buttons from the dialog
			Button button_pos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			button_pos.setTextSize(dialogTextSize);
			// Button colours are forced only on API 22 and below. Newer versions keep the theme's
			// colours.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
				button_pos.setTextColor(context.getResources().getColor(R.color.etkatheme_color_etka_8_dark_gray));
			}
			Button button_neg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			button_neg.setTextSize(dialogTextSize);
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
				button_neg.setTextColor(context.getResources().getColor(R.color.etkatheme_color_etka_8_dark_gray));
			}

			//apply text size to button
			Button button_neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			button_neutral.setTextSize(dialogTextSize);
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
				button_neutral.setTextColor(context.getResources().getColor(R.color.etkatheme_color_etka_8_dark_gray));
			}
		}
	}

	/**
	 * method for cross-device apply theme for color dialogs titles
	 *
	 * @param alertDialog - Dialog that should have its title color changed
	 * @param context     to get the resources
	 */
	public static void setDialogTitleColor(AlertDialog alertDialog, Context context) {
		try {
			Resources res = alertDialog.getContext().getResources();
			int dividerColor = res.getColor(R.color.etkatheme_color_etka_8_dark_gray);

			// get title and set the color
			int textViewId = res.getIdentifier("alertTitle", "id", "android");
			TextView tv = alertDialog.getWindow().getDecorView().findViewById(textViewId);
			tv.setTextColor(dividerColor);

			// for Android API 19 and below
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				int dividerID = res.getIdentifier("titleDivider", "id", "android");
				View divider = alertDialog.getWindow().getDecorView().findViewById(dividerID);
				divider.setBackgroundColor(dividerColor);
			}

		} catch (Exception ex) {
			if (isLoggingActive(context)) {
				Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#setDialogTitleColor(): dialog styling failed: " + ex.getMessage());
			}
		}
	}


	/**
	 * method for cross-device apply theme for color numberpicker dividers
	 *
	 * @param picker  - NumberPicker that should have its divider color changed
	 * @param context to get the resources
	 */
	public static void setNumberPickerDividerColor(NumberPicker picker, Context context) {
		// The private field mSelectionDivider is set by reflection. If no field has that name, the
		// picker is silently left unchanged.
		for (Field pf : NumberPicker.class.getDeclaredFields()) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					ColorDrawable colorDrawable = new ColorDrawable(context.getResources().getColor(R.color.etkatheme_color_etka_8_dark_gray));
					pf.set(picker, colorDrawable);
				} catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException ex) {
					if (isLoggingActive(context)) {
						Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#setNumberPickerDividerColor(): " + ex.getMessage());
					}
				}
				break;
			}
		}
	}


	/**
	 * method for showing a toast to the user that informs him about the availability of swipe to refresh
	 *
	 * @param context - Activity from which the hint is displayed
	 */
	public static void showSwipeToRefreshHint(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int shownHints = prefs.getInt("SwipeHintShown", 0);
		int hintLimit = 4;
		// The counter is checked before it is incremented, so the hint appears for stored counts 0
		// through 4, which is at most five times in total.
		if (shownHints <= hintLimit) {
			SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(context).edit();
			spe.putInt("SwipeHintShown", shownHints + 1);
			spe.apply();

			Toast toast = Toast.makeText(context, R.string.swipeToRefreshHint, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
			toast.show();
		}
	}

	/**
	 * snack long and action what to do if item is appearing
	 *
	 * @param errorMessage What message to convey to user
	 * @param entry        Activity where to place the snackbbar
	 * @param callback     what to do if snackbar is appearing
	 */
	public static void snackLongAndAction(String errorMessage, Activity entry, Snackbar.Callback callback) {
		// All snack methods share one snackbar; a visible one is dismissed before the next is
		// made. Text is white and limited to three lines.
		if (snack != null && snack.isShown()) {
			snack.dismiss();
		}
		snack = Snackbar.make(entry.findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_LONG)
				.setCallback(callback);
		TextView tv = snack.getView().findViewById(R.id.snackbar_text);
		tv.setTextColor(Color.WHITE);
		tv.setMaxLines(3);
		snack.show();
	}

	/**
	 * snack long and action what to do if item is appearing
	 *
	 * @param errorMessage  What message to convey to user
	 * @param entry         Activity where to place the snackbbar
	 * @param clickListener What to do when button is clicked.
	 * @param text          text to display on button
	 */
	public static void snackLongAndButton(String errorMessage, Activity entry, View.OnClickListener clickListener, String text) {
		if (snack != null && snack.isShown()) {
			snack.dismiss();
		}
		snack = Snackbar.make(entry.findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_LONG)
				.setAction(text, clickListener);
		TextView tv = snack.getView().findViewById(R.id.snackbar_text);
		tv.setTextColor(Color.WHITE);
		tv.setMaxLines(3);
		snack.show();
	}

	/**
	 * snack a long message and finish activity after dismiss
	 *
	 * @param errorMessage     What message to convey to user
	 * @param callingActivity Activity where to place the snackbbar
	 */
	public static void snackLongAndFinish(String errorMessage, final Activity callingActivity) {
		if (snack != null && snack.isShown()) {
			snack.dismiss();
		}
		snack = Snackbar.make(callingActivity.findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_LONG)
				.setCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						callingActivity.finish();
					}
				});
		TextView tv = snack.getView().findViewById(R.id.snackbar_text);
		tv.setTextColor(Color.WHITE);
		tv.setMaxLines(3);
		snack.show();
	}

	/**
	 * snack a short message and finish activity after dismiss
	 *
	 * @param errorMessage     What message to convey to user
	 * @param callingActivity Activity where to place the snackbbar
	 */
	public static void snackShortAndFinish(String errorMessage, final Activity callingActivity) {
		if (snack != null && snack.isShown()) {
			snack.dismiss();
		}
		snack = Snackbar.make(callingActivity.findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_SHORT)
				.setCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						callingActivity.finish();
					}
				});
		TextView tv = snack.getView().findViewById(R.id.snackbar_text);
		tv.setTextColor(Color.WHITE);
		tv.setMaxLines(3);
		snack.show();
	}

	/**
	 * Snack a long message
	 *
	 * @param errorMessage error message
	 * @param entry        the view to place the snackbar in
	 */
	public static void snackLong(String errorMessage, View entry) {
		if (snack != null && snack.isShown()) {
			snack.dismiss();
		}
		snack = Snackbar.make(entry, errorMessage, Snackbar.LENGTH_LONG);
		TextView tv = snack.getView().findViewById(R.id.snackbar_text);
		tv.setTextColor(Color.WHITE);
		tv.setMaxLines(3);
		snack.show();
	}

	/**
	 * Snack a short message
	 *
	 * @param errorMessage error message
	 * @param entry        the view to place the snackbar in
	 */
	public static void snackShort(String errorMessage, View entry) {
		if (snack != null && snack.isShown()) {
			snack.dismiss();
		}
		snack = Snackbar.make(entry, errorMessage, Snackbar.LENGTH_SHORT);
		TextView tv = snack.getView().findViewById(R.id.snackbar_text);
		tv.setTextColor(Color.WHITE);
		tv.setMaxLines(3);
		snack.show();
	}

	public static void loadBitmapAsync(final Context context,
									   String pathToBitmap, final OnImgReadyListener listener) {
		if (pathToBitmap != null) {
			// The "timeout" preference is in seconds and defaults to 10. Glide receives
			// milliseconds, so 10 becomes 10000.
			int timeout = PreferenceManager.getDefaultSharedPreferences(context).getInt("timeout", 10)
					* FACTOR_MILLI_TO_SEC;
			// The headers are read once, when the request is built. A session token that changes
			// later does not affect a load already in flight.
			GlideUrl url = new GlideUrl(pathToBitmap, new LazyHeaders.Builder()
					.addHeader("deviceId", Utils.getUniqueDeviceId(context))
					.addHeader("SessionToken", SessionModel.INSTANCE.getCurrentSessionToken())
					.addHeader("Authorization", "Bearer " + SessionModel.INSTANCE.getCurrentJsonWebToken())
					.build());
			RequestOptions options = new RequestOptions().timeout(timeout);

			SimpleTarget target = new SimpleTarget<Bitmap>() {
				@Override
				public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
					listener.onImageReady(resource);
				}

				@Override
				public void onLoadFailed(@Nullable Drawable errorDrawable) {
					// The listener is always called exactly once: with the bitmap on success, and
					// with null on failure or when no path is given.
					listener.onImageReady(null);
					super.onLoadFailed(errorDrawable);
				}
			};
			// Loads through the application context, so the request is not tied to the caller's
			// lifecycle. The listener may therefore run after the calling activity has finished.
			Glide.with(context.getApplicationContext())
					.asBitmap()
					.apply(options)
					.load(url)
					.into(target);
		} else {
			//return nothing
			listener.onImageReady(null);
		}
	}

	public static boolean hasImage(@NonNull ImageView view) {
		Drawable drawable = view.getDrawable();
		boolean hasImage = (drawable != null);

		// Any drawable that is not a BitmapDrawable counts as an image. A BitmapDrawable counts
		// only when it holds a bitmap.
		if (hasImage && (drawable instanceof BitmapDrawable)) {
			hasImage = ((BitmapDrawable) drawable).getBitmap() != null;
		}

		return hasImage;
	}

	public static Bitmap getImageBitmapFrom(ImageView view) {
		Drawable drawable = view.getDrawable();

		if (drawable != null && drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		return null;
	}

	/**
	 * A placeholder, a.k.a do NOT assign the placeholder to anything as a bitmap.
	 *
	 * @param context The context to obtain the drawables
	 * @return A Bitmap of the placeholder image
	 */
	@Nullable
	public static Bitmap getPlaceholderAsBitmap(Context context) {
		if (context != null) {
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_placeholder);
		} else {
			return null;
		}
	}

	public static boolean setImageOrPlaceholder(Bitmap bitmap, ImageView view, Context context) {
		// Returns true only when a real bitmap was set. With a null bitmap and a null context the
		// view is left unchanged.
		boolean success = false;

		if (bitmap != null) {
			success = true;
			if (view instanceof RetainingPhotoView) {
				((RetainingPhotoView) view).setImageBitmapNoZoom(bitmap);
			} else {
				view.setImageBitmap(bitmap);
			}
		} else if (context != null) {
			if (view instanceof RetainingPhotoView) {
				// shrink the placeholder inside the zoomable view
				view.setScaleX(0.2f);
				view.setScaleY(0.2f);
			}

			view.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_placeholder));
		}

		return success;
	}

	public static void loadBitmapAsync(ImageView imageView, String pathToImg, Context context) {
		RequestOptions options = new RequestOptions()
				.placeholder(R.drawable.ic_placeholder);
		Glide.with(context)
				.load(pathToImg)
				.apply(options)
				.into(imageView);
	}


	public static void loadBitmapAsync(ImageView imageView, byte[] imgbytes, Activity activity) {
		RequestOptions options = new RequestOptions()
				.placeholder(R.drawable.ic_placeholder);

		Glide.with(activity)
				.load(imgbytes)
				.apply(options)
				.into(imageView);
	}


	/**
	 * get's text size from view that has been scaled for different devices
	 * (lowRes, highRES, xHighRes)
	 *
	 * @param titleTextView - view that has text size
	 * @param activity      - current activity
	 */
	public static void setScaledTextSize(TextView titleTextView, Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

		float sizeTitle = titleTextView.getTextSize();

		// Converts pixels to density-independent units, which setTextSize(float) reads as sp. For
		// example, 48 px at density 3.0 gives 16.
		dialogTextSize = sizeTitle / metrics.density;
	}

	public static Bitmap getImageBitmap(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;               // inPurgeable is used to free up memory while required
		options.inInputShareable = true;          //shareable is used to free up memory while required
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}


	public static Bitmap getImageBitmap(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;               // inPurgeable is used to free up memory while required
		options.inInputShareable = true;          //shareable is used to free up memory while required
		Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		return Bitmap.createScaledBitmap(decoded, width, height, false);
	}


	public static Bitmap getImageBitmap(int sampleSize, byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// For example, a sample size of 4 decodes at a quarter of the width and height, which is
		// one sixteenth of the pixels. Values below 1 act as 1.
		options.inSampleSize = sampleSize;
		options.inPurgeable = true;               // inPurgeable is used to free up memory while required
		options.inInputShareable = true;          //shareable is used to free up memory while required
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}


	/***
	 *  create bitmap and compress it to JPEG, overwriting the given file.
	 *
	 * @param inputFile the image file to compress
	 * @return the decoded bitmap
	 */
	public static Bitmap compressImageFileToJPEG(File inputFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		FileInputStream inputStream = null;
		Bitmap scaledBitmap = null;
		try {
			inputStream = new FileInputStream(inputFile);
			scaledBitmap = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			inputStream = null;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// An image that could not be read or decoded leaves the original file untouched.
		if (scaledBitmap == null) {
			return null;
		}

		try {
			File destination = new File(inputFile.getPath());
			FileOutputStream fOut = new FileOutputStream(destination, false);
			/*overwrite the original file*/
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);

			fOut.flush();
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return scaledBitmap;
	}

	/**
	 * resizes bitmap drawable to defined width and height
	 *
	 * @param image  image that is to be resized
	 * @param width  representing new width
	 * @param height representing new height
	 * @param context retrieves resources from context
	 * @return resized bitmap drawable
	 */
	public static Drawable resize(Drawable image, int width, int height, Context context) {
		// Returns null for non-bitmap drawables, for non-positive sizes and for a null context.
		// Scaling is unfiltered.
		if (image instanceof BitmapDrawable && width > 0 && height > 0 && context != null) {
			Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
			//create scaled bitmap
			Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, width, height, false);

			//return resized bitmap
			return new BitmapDrawable(context.getResources(), bitmapResized);
		} else {
			return null;
		}
	}

	/**
	 * retrieve from vector drawable resource
	 *
	 * @param context    - Current context
	 * @param drawableId - vector drawable
	 * @return bitmap of the drawable
	 */
	@Nullable
	public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableId);
		// Below API 21 the drawable is wrapped and mutated first. The bitmap takes the drawable's
		// intrinsic size.
		if (Build.VERSION.SDK_INT < 21) {
			drawable = DrawableCompat.wrap(drawable).mutate();
		}

		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}


	/**
	 * reuse an image as fullscreen
	 *
	 * @param normalImageView - the original image
	 */
	public static void showFullscreenImage(ImageView normalImageView, Context context) {
		if (normalImageView != null) {
			final Dialog imageDialog = new Dialog(context);

			imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			imageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// The view must not already have a parent, or adding it to the dialog throws. Any
			// click listener it had before is replaced by one that closes the dialog.
			imageDialog.addContentView(normalImageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT));

			imageDialog.show();

			normalImageView.setOnClickListener(v -> imageDialog.cancel());
		}
	}


	/**
	 * creates a new temporary file for storing image
	 *
	 * @param context used to obtain the pictures directory
	 * @return the created file
	 * @throws IOException if the file could not be created
	 */
	public static File createImageFile(Context context) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		// createTempFile adds random digits between prefix and suffix, giving "JPEG_<14-digit
		// stamp>_<digits>.jpg". With a null directory, the system temp directory is used.
		return File.createTempFile(imageFileName, ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
	}

	/** handle error types by showing a dialog or a snackbar
	 * @param context the current context
	 * @param type of error
	 * @param message possibly null
	 * @param finish whether the activity is finished after the snackbar
	 */
	public static void handleError(Context context, BaseActivity.EtkaErrorType type, String message, Boolean finish) {
		String errorText = "";
		boolean useDlg = false;
		switch (type) {
			case ERROR_NONE:
				// ERROR_NONE shows nothing, even if a message is passed.
				return;
			case ERROR_USER_INFO_REQUIRED:
				useDlg = true;
				break;
			case ERROR_SOCK_GENERIC:
				errorText = context.getString(R.string.messageErrorSockGeneric);
				EtkaServicesModel.INSTANCE.disconnectFromEtkaService(context);
				break;
			case ERROR_SOCK_NO_DATA:
				errorText = context.getString(R.string.messageErrorSockNoData);
				break;
			case ERROR_SOCK_NOT_CONNECTED:
				errorText = context.getString(R.string.messageErrorSockNoActiveConnection);
				EtkaServicesModel.INSTANCE.disconnectFromEtkaService(context);
				break;
			case ERROR_VERSION:
				errorText = context.getString(R.string.messageErrorVersion);
				useDlg = true;
				break;
			case ERROR_PARSE:
				errorText = context.getString(R.string.messageErrorSockParse);
				break;
			case ERROR_TIMEOUT_SERVICE:
				errorText = context.getString(R.string.messageErrorTimeoutService);
				break;
			case ERROR_SOCK_TIMEOUT:
				errorText = context.getString(R.string.messageErrorSockConnectionTimeout);
				break;
			case ERROR_INTERNAL_DATA:
				errorText = context.getString(R.string.messageErrorInternalData);
				break;
			case ERROR_MISSING_BRAND_DATA:
				errorText = context.getString(R.string.messageErrorNoBrandData);
				break;
			case ERROR_NO_WIFI:
				errorText = context.getString(R.string.messageErrorNoWifi);
				break;
			case ERROR_ESTABLISH_CONNECTION:
				errorText = context.getString(R.string.messageConnectFailed);
				break;
			case ERROR_NO_INFORMATION:
				errorText = context.getString(R.string.messageErrorNoInfo);
				break;
			default:
				break;
		}
		// The caller's message is appended after a space. ERROR_USER_INFO_REQUIRED has no base
		// text, so it shows only when a message is given.
		if (message != null) {
			if (!errorText.isEmpty()) {
				errorText += " ";
			}
			errorText += message;
		}

		if (!errorText.isEmpty()) {
			if (useDlg) {
				// Nothing is shown unless the context is a BaseActivity. The disconnect in the
				// socket cases still happens either way.
				if (context instanceof BaseActivity)
					displayMessageBox(errorText, null, (BaseActivity) context);
			} else {
				// finish is unboxed here, so it must not be null whenever a snackbar is about to
				// be shown. It is ignored for dialog errors.
				if (finish) {
					if (context instanceof BaseActivity)
						snackLongAndFinish(errorText, (BaseActivity) context);
				} else {
					if (context instanceof BaseActivity)
						snackLong(errorText, ((BaseActivity) context).findViewById(android.R.id.content));
				}
			}
		}
	}

	private static void goToHomeActivity(Activity activity) {
		Intent intent = new Intent(activity.getApplicationContext(), DirectAccessActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	public static boolean isLoggingActive(Context context) {
		boolean logActive = false;
		// A null context reads as logging off.
		if (context != null) {
			logActive = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("logging", false);
		}

		return logActive;
	}

	public static boolean useAnimations(Context context) {
		boolean animate = false;
		// The preference is inverted, and a null context means no animations.
		if (context != null) {
			animate = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("deactivateAnimations", false);
		}

		return animate;
	}


	/**
	 * checks whether storage writing/reading permission has been granted, otherwise asks the user for it
	 */
	public static boolean hasStoragePermissionsElseAskUser(BaseActivity activity) {
		boolean showRationale = true;
		if (Build.VERSION.SDK_INT >= 23) {

			List<String> permissions = new ArrayList<>();
			// the read permission is only checked if the write permission still allows a rationale
			showRationale = addCheckPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE, activity)
					&& addCheckPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE, activity);

			if (permissions.size() > 0) {
				// When a rationale is due, the dialog is shown and the system request below is
				// still issued right away. The dialog's OK button then issues the same request
				// again with the same request code.
				if (showRationale) {
					showPermissionRationale(activity
							, permissions
							, Utils.REQUEST_CODE_STORAGE_PERMISSIONS);
				}

				ActivityCompat.requestPermissions(activity
						, permissions.toArray(new String[]{})  /*Needs new array due to unknown length*/
						, Utils.REQUEST_CODE_STORAGE_PERMISSIONS);
			}
		}

		// The result is the rationale flag, not the grant state. It is true when nothing is
		// missing or below API 23, and false as soon as a missing permission offers no rationale,
		// which happens on the very first request or after "never ask again".
		return showRationale;
	}


	/**
	 * checks whether camera permission has been granted, otherwise asks the user for it
	 */
	public static boolean hasCameraPermissionsElseAskUser(BaseActivity activity) {
		boolean showRationale = true;
		if (Build.VERSION.SDK_INT >= 23) {
			List<String> permissions = new ArrayList<>();
			// Starts from true, so with a single permission the result is just the flag from
			// addCheckPermission.
			showRationale &= addCheckPermission(permissions, Manifest.permission.CAMERA, activity);

			if (permissions.size() > 0) {
				if (showRationale) {
					showPermissionRationale(activity
							, permissions
							, Utils.REQUEST_CODE_CAMERA_PERMISSIONS);
				}

				ActivityCompat.requestPermissions(activity
						, permissions.toArray(new String[]{})  /*Needs new array due to unknown length*/
						, Utils.REQUEST_CODE_CAMERA_PERMISSIONS);
			}
		}

		return showRationale;
	}

	/*
	 * checks whether voice recognition permission has been granted, otherwise asks the user for it
     */
	public static boolean hasVoicePermissionElseAskUser(BaseActivity activity) {
		List<String> permissions = new ArrayList<>();
		boolean showRationale = true;

		if (Build.VERSION.SDK_INT >= 23) {
			showRationale &= addCheckPermission(permissions, Manifest.permission.RECORD_AUDIO, activity);
			if (permissions.size() > 0) {
				if (showRationale) {
					showPermissionRationale(activity
							, permissions
							, Utils.REQUEST_CODE_VOICE_PERMISSIONS);
				}

				ActivityCompat.requestPermissions(activity
						, permissions.toArray(new String[]{})  /*Needs new array due to unknown length*/
						, Utils.REQUEST_CODE_VOICE_PERMISSIONS);
			}
		}

		return showRationale;
	}

	private static void showPermissionRationale(final BaseActivity activity
			, final List<String> permissions
			, final int requestCode) {
		Utils.displayMessageBox("Please grant permissions.",
				(dialog, id) -> {
					// Requests the same permissions again with the same request code when OK is
					// pressed.
					ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
				}
				, activity);
	}

	/**
	 * Adds the permission to the list only if it is not granted. Returns false only for a missing
	 * permission for which the system would show no rationale; a granted permission always returns
	 * true.
	 */
	private static boolean addCheckPermission(List<String> permissions
			, String permission
			, Activity activity) {
		boolean showRationale = true;

		int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			permissions.add(permission);
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity
					, permission)) {
				showRationale = false;
			}
		}

		return showRationale;
	}

	/**
	 * Returns true only if every entry in grantResults is granted, so an empty array, as delivered
	 * for an interrupted request, also yields true. A permission that is still not granted and
	 * offers no rationale is treated as "never ask again", which opens this app's system settings
	 * page in a new task.
	 */
	public static boolean handleUserPermissionInput(String[] permissions
			, int[] grantResults
			, BaseActivity activity) {
		boolean granted = true;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}

		if (!granted) {
			// Check for "Never ask again" input
			boolean neverAskAgain = false;
			for (String permission : permissions) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
					Log.d("com.obnefen.etkamobile", CLASS_LOG_TAG + "#handleUserPermissionInput(): denied: " + permission);
				} else if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
					Log.d("com.obnefen.etkamobile", CLASS_LOG_TAG + "#handleUserPermissionInput(): allowed: " + permission);
				} else { //set to never ask again
					Log.d("com.obnefen.etkamobile", CLASS_LOG_TAG + "#handleUserPermissionInput(): set to never ask again: " + permission);
					neverAskAgain = true;
				}
			}

			if (neverAskAgain) {
				// Show app settings dialog.
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",
						activity.getPackageName(), null));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		}
		return granted;
	}

	/**
	 * @param value the value to convert
	 * @return value if value is within the integer domain. Otherwise the maximum/minimum integer.
	 */
	public static int safeLongToInt(long value) {
		// Clamps before casting, so out-of-range values saturate instead of wrapping. For example
		// 3,000,000,000 gives 2,147,483,647 and -3,000,000,000 gives -2,147,483,648.
		return (int) Math.max(Math.min(Integer.MAX_VALUE, value), Integer.MIN_VALUE);
	}

	// maps the touch position of the event into the coordinates of the displayed bitmap
	private static float[] getCoordsInBitmap(ImageView view, MotionEvent event) {
		// Uses the pointer that triggered the event, so with multi-touch the second finger's
		// position is read rather than the first.
		int pointerIndex = event.getActionIndex();
		float[] coords = new float[]{
				event.getX(pointerIndex),
				event.getY(pointerIndex)};
		Matrix m = new Matrix();
		// Inverting the image matrix maps view coordinates back to bitmap pixels, and the scroll
		// offset is added after that. For example, with a bitmap drawn at 2x scale and no scroll,
		// a touch at (100, 40) maps to (50, 20).
		view.getImageMatrix().invert(m);
		m.postTranslate(view.getScrollX(), view.getScrollY());
		m.mapPoints(coords);
		return coords;
	}

	/**
	 * Class to handle app crash through Handler, creating error report
	 * and returning to main view when error is fired.
	 */
	public static class AppCrashHandler implements Thread.UncaughtExceptionHandler {
		private final BaseActivity activity;

		public AppCrashHandler(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable exception) {
			Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#UncaughtExceptionHandler(): App crashed: " + exception.getMessage());
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			exception.printStackTrace(printWriter);
			String account = PreferenceManager.getDefaultSharedPreferences(activity).getString("account", "");
			String username = PreferenceManager.getDefaultSharedPreferences(activity).getString("username", "");
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String date = simpleDateFormat.format(calendar.getTime());
			String brand = android.os.Build.BRAND;
			String device = android.os.Build.DEVICE;
			String model = android.os.Build.MODEL;
			String id = android.os.Build.ID;
			String id2 = android.os.Build.ID;
			String product = android.os.Build.PRODUCT;
			String sdk = android.os.Build.VERSION.SDK;
			String release = android.os.Build.VERSION.RELEASE;
			String increment = android.os.Build.VERSION.INCREMENTAL;
			String cause = result.toString();

			// The log is dumped before the report is built, so the log file reflects the state at
			// the time of the crash.
			Utils.dumpLog();

			String report = LINE_SEPARATOR +
					"************ GENERAL INFORMATION ************" + LINE_SEPARATOR +
					"Account: " + account + LINE_SEPARATOR +
					"User: " + username + LINE_SEPARATOR +
					"Time: " + date + LINE_SEPARATOR + LINE_SEPARATOR +
					"************ DEVICE INFORMATION ***********" + LINE_SEPARATOR +
					"Brand: " + brand + LINE_SEPARATOR +
					"Device: " + device + LINE_SEPARATOR +
					"Model: " + model + LINE_SEPARATOR +
					"Id: " + id + id2 + LINE_SEPARATOR +
					"Product: " + product + LINE_SEPARATOR + LINE_SEPARATOR +
					"************ FIRMWARE ************" + LINE_SEPARATOR +
					"SDK: " + sdk + LINE_SEPARATOR +
					"Release: " + release + LINE_SEPARATOR +
					"Incremental: " + increment + LINE_SEPARATOR + LINE_SEPARATOR +
					"************ CAUSE OF ERROR ************" + LINE_SEPARATOR +
					cause + LINE_SEPARATOR + LINE_SEPARATOR +
					"************ END ************" + LINE_SEPARATOR + LINE_SEPARATOR + LINE_SEPARATOR;

			//go back to home activity
			Intent intent = new Intent(activity, DirectAccessActivity.class);
			// CLEAR_TASK together with CLEAR_TOP restarts the home activity in a fresh task
			// without the crashed back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);

			intent.putExtra("errorReport", report);

			// The home activity is started before the process is killed. The report travels only
			// in the "errorReport" extra and is not written anywhere else.
			activity.startActivity(intent);

			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	public static AppCrashHandler getAppCrashHandler(BaseActivity activity) {
		return new AppCrashHandler(activity);
	}


	public static String dumpLog() {
		final String logFileName = "etkamobile.log";
		try {
			String fullPath = Environment.getExternalStorageDirectory() + "/" + logFileName;
			File logFile = new File(fullPath);

			// Any earlier log file is removed first. If the new file cannot be created, nothing is
			// written and "" is returned.
			logFile.delete();
			if (logFile.createNewFile()) {
				// exec starts no shell of its own, so the pipe to grep is run by one.
				Process log = Runtime.getRuntime().exec(new String[] {"sh", "-c", "logcat -d | grep 'com.obnefen.etkamobile'"});

				BufferedReader logReader = new BufferedReader(new InputStreamReader(log.getInputStream()));
				StringBuilder entireLog = new StringBuilder();
				String line = null;
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				// The first log line is appended without a timestamp and without a trailing
				// newline, so it runs straight into the second line.
				entireLog.append(logReader.readLine());
				while ((line = logReader.readLine()) != null) {
					// The timestamp is the time of the dump, taken once, so every line carries the
					// same value rather than its own entry time.
					entireLog.append(simpleDateFormat.format(calendar.getTime()) + " ");
					entireLog.append(line);
					entireLog.append("\n");
				}
				FileOutputStream fileOutputStream = new FileOutputStream(logFile);
				fileOutputStream.write(entireLog.toString().getBytes());
				fileOutputStream.close();
				return fullPath;
			}
		} catch (IOException ex) {
			Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#dump log failed: " + ex.getMessage());
			return "";
		}

		return "";
	}

	public static long toUTC(long localTime) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		int offset = tz.getOffset(localTime);

		return (localTime + offset);
	}

	public static long currentTimeMillisUTC() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
	}

	public static List<String> splitNewLinedStringToList(String str) {
		// The returned list has a fixed size, so add and remove throw. Trailing empty lines are
		// dropped, and "" gives a list holding one empty string.
		return Arrays.asList(str.split(LINE_SEPARATOR));
	}

	/**
	 * this function returns the mapped value of the given brandcode
	 *
	 * @param brandCode: String that represents the brand (VW, AU, SK, SE, ML, BE or BU)
	 * @return values [1, 7] - if brandcode unknown, return -1
	 */
	public static int resolveBrandCode(String brandCode) {
		int code = -1;

		// Each check overwrites the result only when it matches, and the codes are distinct
		// strings, so at most one line applies. For example "SK" gives 3, while null, "" or "sk"
		// keep -1, because the comparison is case-sensitive.
		code = "VW".equals(brandCode) ? 1 : code;
		code = "AU".equals(brandCode) ? 2 : code;
		code = "SK".equals(brandCode) ? 3 : code;
		code = "SE".equals(brandCode) ? 4 : code;
		code = "BE".equals(brandCode) ? 5 : code;
		code = "ML".equals(brandCode) ? 6 : code;
		code = "BU".equals(brandCode) ? 7 : code;

		return code;
	}

	public boolean isWifiConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				Network[] networks = connMgr.getAllNetworks();
				NetworkInfo networkInfo;
				// Any connected Wi-Fi network counts, not only the active one.
				for (Network network : networks) {
					networkInfo = connMgr.getNetworkInfo(network);
					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
							return true;
						}
					}
				}
			} else {
				if (connMgr != null) {
					NetworkInfo activeInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (activeInfo.isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
