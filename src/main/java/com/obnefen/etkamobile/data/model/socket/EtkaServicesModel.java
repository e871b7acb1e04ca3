/*
 * Keeps one shared list of known ETKA service endpoints, tracks which one is connected, default
 * and favorite, and owns the socket used for the connection. init must run first with an
 * application context, because every preference and connectivity lookup reads the stored context;
 * init also reloads favorites and the default endpoint from shared preferences. A connection is
 * made either inline by connectToEtkaService or by EtkaSocketConnectTask on the serial AsyncTask
 * executor. On success the endpoint is flagged connected and made the default, which also makes it
 * a favorite and rewrites both preference entries.
 */
package com.obnefen.etkamobile.data.model.socket;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.BaseModel;
import com.obnefen.etkamobile.data.socketservice.EtkaServiceSocket;
import com.obnefen.etkamobile.data.socketservice.EtkaSocketDisconnectTask;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.ui.BaseActivity.EtkaErrorType;
import com.obnefen.etkamobile.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class EtkaServicesModel extends BaseModel<EtkaServiceDataItem> {
  public static final int STD_ETKA_BCAST_PORT = 7654;

  /**
   * While this initializer runs INSTANCE is still null, so the constructor guard passes; any later
   * construction throws.
   */
  public static final EtkaServicesModel INSTANCE = new EtkaServicesModel();

  /**
   * Replaced by a fresh socket on every connect attempt, so callers should fetch it through
   * getEtkaSocket after connecting instead of keeping an older reference.
   */
  private EtkaServiceSocket etkaSocket;
  private Context context;

  private EtkaServicesModel() {
    // Ensure nothing else can instantiate this class
    if (INSTANCE != null) {
      throw new IllegalStateException("Already instantiated");
    }

    etkaSocket = new EtkaServiceSocket();
  }

  public void init(Context appContext) {
    context = appContext;

    // Load previously marked favorite sockets services
    loadFavoritesFromPrefs();

    // Get default service from the stored preferences if any
    String defaultPrefServiceData = PreferenceManager.getDefaultSharedPreferences(context).getString("DefaultEtkaService", "");
    // A value without a colon, such as the cleared setting, splits into fewer than two parts and
    // no default is restored.
    String[] defaultDataSplit = defaultPrefServiceData.split(":");
    if (defaultDataSplit.length > 1) {
      EtkaServiceDataItem defaultService = new EtkaServiceDataItem(
              defaultDataSplit[0],
              Integer.parseInt(defaultDataSplit[1]),
              appContext.getResources().getString(R.string.textUnknown));
      // Favorites are loaded first, so the default may already be in the list and is flagged in
      // place; otherwise it is added with a placeholder name, since the stored default keeps no
      // name. Neither branch rewrites the preferences.
      if (contains(defaultService)) {
        getItem(getItemIndex(defaultService)).setAsDefault(true);
        // Also mark default as favorite
        getItem(getItemIndex(defaultService)).setIsFavorite(true);
      } else {
        // If the default isn't in the list yet, add it
        defaultService.setAsDefault(true);
        // Also mark default as favorite
        defaultService.setIsFavorite(true);
        addItem(defaultService);
      }
    }
  }

  public boolean isWifiConnected() {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // On Lollipop and newer every network is scanned, and Wi-Fi counts only if one of them reports
    // CONNECTED; older versions query the Wi-Fi type directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Network[] networks = connectivityManager.getAllNetworks();
      for (Network network : networks) {
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
          return true;
        }
      }
    } else {
      if (connectivityManager != null) {
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
      }
    }
    return false;
  }

  /**
   * Clears the flag on every item and blanks the stored default, so a later init restores no
   * default.
   */
  public void clearDefaultService() {
    for (EtkaServiceDataItem etkaServiceDataItem : getItems()) {
      etkaServiceDataItem.setAsDefault(false);
    }
    clearDefaultServiceInPrefs();
  }

  /**
   * Expects the item to be in the list, because the looked-up index is used without a -1 check.
   */
  public void clearFavorite(EtkaServiceDataItem itemToClearFav) {
    getItem(getItemIndex(itemToClearFav)).setIsFavorite(false);
    storeFavoritesToPrefs();
  }

  /**
   * Keeps every item that is default, connected or favorite. Removal runs in a second pass so the
   * list is not modified while it is being iterated.
   */
  public void cleanUpUnusedServices() {
    List<EtkaServiceDataItem> itemsToRemove = new ArrayList<>();
    for (EtkaServiceDataItem etkaServiceDataItem : getItems()) {
      if (!etkaServiceDataItem.isDefault() &&
              !etkaServiceDataItem.isConnected() &&
              !etkaServiceDataItem.isFavorite()) {
        itemsToRemove.add(etkaServiceDataItem);
      }
    }

    for (EtkaServiceDataItem item : itemsToRemove) {
      removeItem(item);
    }
  
    // Save the new favorites
    storeFavoritesToPrefs();
  }

  /**
   * The return value says only whether a default existed to try; the connect result arrives later
   * through the task's onPostExecute.
   */
  public boolean connectToDefaultServiceInBackground(BaseActivity activity) {
    if (getDefaultService() != null) {
      connectToEtkaServiceInBackground(activity, getDefaultService());
      return true;
    }
    return false;
  }
  public void connectToEtkaServiceInBackground(BaseActivity activity, EtkaServiceDataItem etkaServiceData) {
    // The serial executor runs connect and disconnect tasks one after another, never at the same
    // time.
    new EtkaSocketConnectTask(activity, etkaServiceData).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
  }

  /**
   * Synchronous counterpart of the background connect, so it blocks the caller for up to the
   * connect timeout.
   */
  public EtkaErrorType connectToDefaultService() {
    if (getDefaultService() != null) {
      return connectToEtkaService(getDefaultService());
    }
    return EtkaErrorType.ERROR_NO_DEFAULT_SERVICE;
  }
  public EtkaErrorType connectToEtkaService(EtkaServiceDataItem etkaServiceData) {
    // The "timeout" setting (default 10) is scaled by Utils.FACTOR_MILLI_TO_SEC before being
    // divided by three, so the integer truncation happens last and the connect gets a third of the
    // configured time.
    int timeout = Utils.FACTOR_MILLI_TO_SEC * PreferenceManager.getDefaultSharedPreferences(context).getInt("timeout", 10) / 3;
    EtkaErrorType error = EtkaErrorType.ERROR_NONE;
    // The index is looked up before the attempt so a failure can still flag a known item as
    // disconnected; an unknown endpoint that fails is never added.
    int etkaServiceDataIndex = getItemIndex(etkaServiceData);
    try {
      etkaSocket = new EtkaServiceSocket();
      etkaSocket.connect(new InetSocketAddress(etkaServiceData.getIp(), etkaServiceData.getPort()), timeout);

      // Add service as connected to the list
      if (etkaServiceDataIndex == -1) {
        etkaServiceDataIndex = addItem(etkaServiceData);
      }
      // setDefaultService below also makes the endpoint a favorite and writes both preference
      // entries.
      getItem(etkaServiceDataIndex).setConnected();

      // Mark last connect as default
      setDefaultService(etkaServiceData);
    } catch (IOException e) {
      if (etkaServiceDataIndex != -1) {
        getItem(etkaServiceDataIndex).setDisconnected();
      }

      // The Wi-Fi check picks the reported cause: with no Wi-Fi, ERROR_NO_WIFI replaces the
      // generic connection error.
      error = EtkaErrorType.ERROR_ESTABLISH_CONNECTION;
      if (!isWifiConnected()) {
        error = EtkaErrorType.ERROR_NO_WIFI;
      }
    }
    return error;
  }

  public void disconnectFromEtkaService(Context callingContext) {
    new EtkaSocketDisconnectTask(callingContext).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
  }

  /**
   * Returns the first flagged item. setDefaultService clears every flag before setting one.
   */
  private EtkaServiceDataItem getDefaultService() {
    for (EtkaServiceDataItem etkaServiceDataItem : getItems()) {
      if (etkaServiceDataItem.isDefault()) {
        return etkaServiceDataItem;
      }
    }

    return null;
  }
  /**
   * Adds the endpoint if it is unknown, then flags it as default and as favorite, with each step
   * rewriting the favorites preference. The default string is stored last.
   */
  public void setDefaultService(EtkaServiceDataItem defaultServiceData) {
    int itemIndex = getItemIndex(defaultServiceData);
    if (itemIndex == -1) {
      itemIndex = addItem(defaultServiceData);
    }
    setDefaultService(itemIndex);
    setFavorite(itemIndex);
    // Store the default data as string in the preferences
    storeDefaultServiceToPrefs(defaultServiceData);
  }
  /**
   * clearDefaultService also blanks the stored default, which is why the public overload stores
   * the new default only after this call.
   */
  private void setDefaultService(int index) {
    clearDefaultService();
    getItem(index).setAsDefault(true);
    storeFavoritesToPrefs();
  }

  public EtkaServiceSocket getEtkaSocket() {
    return etkaSocket;
  }

  public List<EtkaServiceDataItem> getFavsList() {
    List<EtkaServiceDataItem> favoriteServices = new ArrayList<>();
    for (EtkaServiceDataItem etkaServiceDataItem : getItems()) {
      if (etkaServiceDataItem.isFavorite()) {
        favoriteServices.add(etkaServiceDataItem);
      }
    }
    return favoriteServices;
  }
  /**
   * getFullDataAsString keeps names in the stored form, and the set drops identical strings.
   */
  private Set<String> getFavsStringSet() {
    Set<String> favoriteServicesAsStringSet = new HashSet<>();
    for (EtkaServiceDataItem etkaServiceDataItem : getItems()) {
      if (etkaServiceDataItem.isFavorite()) {
        favoriteServicesAsStringSet.add(etkaServiceDataItem.getFullDataAsString());
      }
    }
    return favoriteServicesAsStringSet;
  }

  public EtkaServiceDataItem getConnectedService() {
    for (EtkaServiceDataItem etkaServiceDataItem : getItems()) {
      if (etkaServiceDataItem.isConnected()) {
        return etkaServiceDataItem;
      }
    }

    return null;
  }

  /**
   * Reads only the item flags and does not query the socket.
   */
  public boolean isConnected() {
    for (EtkaServiceDataItem etkaServiceDataItem : getItems()) {
      if (etkaServiceDataItem.isConnected()) {
        return true;
      }
    }
    return false;
  }
  public boolean isFavorite(EtkaServiceDataItem serviceDataToCheck) {
    // contains is checked first, so the index lookup runs only for items already in the list.
    return contains(serviceDataToCheck) && getItem(getItemIndex(serviceDataToCheck)).isFavorite();
  }

  private void loadFavoritesFromPrefs() {
    // A null result means the key was never written, and nothing is loaded.
    Set<String> stringSet = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("FavoriteServices", null);
    if (stringSet != null) {
      parseFavsStringSet(stringSet);
    }
  }

  private void parseFavsStringSet(Set<String> stringSet) {
    for (String s : stringSet) {
      // For example, "ip:7654:Lab:2" gives the parts ip, 7654 and "Lab:2". Each setFavorite call
      // below rewrites the preference again.
      String[] serviceDataSplit = s.split(":", 3);
      // The name part is optional, and an empty name falls back to "ip:port" in getName.
      // The name may itself contain colons.
      String name = serviceDataSplit.length > 2 ? serviceDataSplit[2] : "";
      setFavorite(new EtkaServiceDataItem(
              serviceDataSplit[0],
              Integer.parseInt(serviceDataSplit[1]),
              name));
    }
  }

  private void storeDefaultServiceToPrefs(EtkaServiceDataItem defaultServiceData) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = settings.edit();
    // Only "ip:port" is kept, so init rebuilds the default with a placeholder name.
    editor.putString("DefaultEtkaService", defaultServiceData.getSocketAsString());
    editor.apply();
  }
  private void clearDefaultServiceInPrefs() {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("DefaultEtkaService", "");
    editor.apply();
  }

  public void setFavorite(EtkaServiceDataItem newFavorite) {
    int itemIndex = getItemIndex(newFavorite);
    if (itemIndex == -1) {
      itemIndex = addItem(newFavorite);
    }
    setFavorite(itemIndex);
  }
  private void setFavorite(int index) {
    // The bounds check guards the index, but the preference is rewritten either way.
    if (getSize() > index) {
      getItem(index).setIsFavorite(true);
    }
    storeFavoritesToPrefs();
  }
  public void storeFavoritesToPrefs() {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = settings.edit();
    // The whole set replaces the previously stored one.
    editor.putStringSet("FavoriteServices", getFavsStringSet());
    editor.apply();
  }

  /**
   * An inner class, so it shares the model's socket, context and list. doInBackground only opens
   * the socket, and the list and preference updates wait for onPostExecute, which Android runs on
   * the main thread.
   */
  public class EtkaSocketConnectTask extends AsyncTask<Void, Void, EtkaErrorType> {
    private final BaseActivity callingActivity;
    private final EtkaServiceDataItem etkaServiceData;
  
    public EtkaSocketConnectTask(BaseActivity callingActivity, EtkaServiceDataItem etkaServiceData) {
      this.callingActivity = callingActivity;
      this.etkaServiceData = etkaServiceData;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected EtkaErrorType doInBackground(Void... params) {
      // Same timeout derivation as connectToEtkaService.
      int timeout = Utils.FACTOR_MILLI_TO_SEC * PreferenceManager.getDefaultSharedPreferences(context).getInt("timeout", 10) / 3;
      try {
        // Hard reset the socket (just in case):
        etkaSocket = new EtkaServiceSocket();
        etkaSocket.connect(new InetSocketAddress(etkaServiceData.getIp(), etkaServiceData.getPort()), timeout);
      } catch (IOException e) {
        return EtkaErrorType.ERROR_ESTABLISH_CONNECTION;
      }
      return EtkaErrorType.ERROR_NONE;
    }

    @Override
    protected void onPostExecute(EtkaErrorType error) {
      boolean result = false;
      if (error == EtkaErrorType.ERROR_NONE) {
        // Add service as connected to the list
        int itemIndex = getItemIndex(etkaServiceData);
        if (itemIndex == -1) {
          itemIndex = addItem(etkaServiceData);
        }
        getItem(itemIndex).setConnected();
        setDefaultService(etkaServiceData);
        result = true;
      } else {
        // The same Wi-Fi override as the synchronous path, applied before choosing the message
        // detail.
        if (!isWifiConnected()) {
          error = EtkaErrorType.ERROR_NO_WIFI;
        }

        // Set additional info string
        String infoStringEndPostfix = null;
        // The IP is appended only for the generic connection error, giving a suffix such as
        // "(ip)".
        if (error == EtkaErrorType.ERROR_ESTABLISH_CONNECTION) {
          // Display more details about the connection issue
          infoStringEndPostfix = "(" + etkaServiceData.getIp() + ")";
        }

        Utils.handleError(callingActivity, error, infoStringEndPostfix, false);
      }

      // The listener is called after success and failure alike, with true only when the connection
      // succeeded.
      if (callingActivity instanceof ConnectDoneListener) {
        ((ConnectDoneListener) callingActivity).handleSocketConnectDone(result);
      }
    }
  }

  /**
   * Implemented by activities that want to learn when a background connect finishes.
   */
  public interface ConnectDoneListener {
    void handleSocketConnectDone(boolean result);
  }
}
