/*
 * Holds the app's single login session. It builds backend URLs from string resources and the
 * "backendEnv" preference, keeps saved credentials in default shared preferences, and holds the
 * session token, JSON web token and their expiry values. A login task fills these on success and
 * starts loading brand logos; startSessionHandler then refreshes the tokens at once and again
 * every minutesTillTokenIsInvalid minutes. A failed refresh logs out, and both logout and cleanUp
 * stop that loop and reset the tokens to null and -1. setMainContext must run first, because the
 * URL, preference and task methods all read appContext.
 */
package com.obnefen.etkamobile.data.model.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.data.model.BrandLogo;
import com.obnefen.etkamobile.data.model.web.BaseRequest;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.LoginRequest;
import com.obnefen.etkamobile.data.model.web.LoginResponse;
import com.obnefen.etkamobile.data.model.web.LogoutRequest;
import com.obnefen.etkamobile.data.model.web.LogoutResponse;
import com.obnefen.etkamobile.data.model.web.SessionRequest;
import com.obnefen.etkamobile.data.model.web.SessionResponse;
import com.obnefen.etkamobile.data.webbackend.BaseHttpTask;
import com.obnefen.etkamobile.ui.BaseActivity;
import com.obnefen.etkamobile.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model class to control the current SessionModel and configurations for the rest adapter.
 * The Endpoints are taken from here!
 */
public class SessionModel {


    /**
     * Created eagerly; the private constructor throws if INSTANCE is already set, so no second
     * instance can exist.
     */
    public static final SessionModel INSTANCE = new SessionModel();
    /**
     * Declared after INSTANCE so that INSTANCE is already built when this line runs; used as a
     * prefix in the tasks' log messages.
     */
    private static final String CLASS_LOG_TAG = INSTANCE.getClass().toString();
    /**
     * Converts the refresh interval, e.g. 30 minutes * 60000 gives a delay of 1,800,000 ms.
     */
    private static final long FACTOR_MIN_TO_MILLI = 60000; //1000 (Sekunden) * 60 = 1 min
    private String currentSessionToken = "";
    private String currentJsonWebToken = "";

    /**
     * A value of -1 means there is no session, and the refresh runnable then stops reposting
     * itself.
     */
    private long minutesTillTokenIsInvalid = -1L;
    /**
     * Holds the UTC expiry date from the last login or refresh response, or -1 when there is no
     * session.
     */
    private long tokenExpirationDate = -1L;
    /**
     * Map with brand ids and their associated logo bitmaps
     */
    private Map<Integer, Bitmap> brandLogoBitmaps;
    /**
     * Supplies resources and preferences, and is the context handed to the session and logout
     * tasks; cleanUp sets it to null.
     */
    private Context appContext;
    private LoginTask loginTask;
    private SessionTask sessionTask;
    private boolean isLogged;
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that creates the
     * singleton.
     */
    private Handler sessionHandler = new Handler();
    private Runnable sessionRunnable = new Runnable() {
        @Override
        public void run() {
            // The request is asynchronous, so the check below still sees the interval from the
            // previous login or refresh, not the one this request returns.
            dispatchSessionTask();
            // without a session (-1 minutes) there is nothing to refresh again
            if (minutesTillTokenIsInvalid > 0) {
                sessionHandler.postDelayed(this, minutesTillTokenIsInvalid * FACTOR_MIN_TO_MILLI);
            }
        }
    };
    /**
     * The context passed to dispatchLoginTask; it is told once about the login result and then
     * cleared.
     */
    private Context callBackActivity;

    private SessionModel() {
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

    public String getCompleteApiUrl() {
        return getCompleteBaseUrl() + appContext.getString(R.string.etkamobile_api_url);
    }

    public String getCompleteBaseUrl() {
        return getProtocol() + getBackendBaseDomain() + getEtkamUrlFolder();
    }

    public String getCompleteBackendUrl() {
        return getProtocol() + getBackendBaseDomain();
    }

    public String getEtkamUrlFolder() {
        return appContext.getString(R.string.etkamobile_etkam_url);
    }

    public String getBackendBaseDomain() {
        // The environment preference becomes the subdomain in front of the base domain resource.
        return getBackendEnvironment() + "." + appContext.getString(R.string.etkamobile_base_url);
    }

    public String getBackendEnvironment() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString("backendEnv", "www");
    }

    public String getProtocol() {
        // Only the "dev" environment uses plain http; every other value, including the default
        // "www", uses https.
        String protocol = "dev".equals(getBackendEnvironment()) ? "http" : "https";
        protocol += "://";
        return protocol;
    }

    public void setMainContext(Context context) {
        this.appContext = context;
    }

    /**
     * Returns null for a brand whose bitmap has not arrived yet, because entries are added only as
     * each async load finishes.
     */
    public Bitmap getLogoBitmap(int brandId) {
        return brandLogoBitmaps.get(brandId);
    }

    public void setLogos(List<BrandLogo> brandLogos) {
        // A null list leaves the current map untouched; any other list replaces it, dropping older
        // bitmaps.
        if (brandLogos != null) {
            //empty set
            brandLogoBitmaps = new HashMap<>();
            for (final BrandLogo brandLogo : brandLogos) {
                String logoUrl = brandLogo.getUrl();
                // Any URL without "http" in it is treated as relative and prefixed with the
                // complete base URL.
                if (!logoUrl.contains("http")) {
                    logoUrl = getCompleteBaseUrl() + logoUrl;
                }
                // The callback reads brandLogoBitmaps when it runs, so a bitmap that arrives after
                // the cache is cleared lands in the new map.
                Utils.loadBitmapAsync(appContext, logoUrl, bitmap -> brandLogoBitmaps.put(brandLogo.getBrand(), bitmap));
            }
        }

    }

    /**
     * Clears the bitmaps when logging out.
     */
    public void clearLogoCache() {
        // Uses an empty map rather than null, so hasLogos and getLogoBitmap keep working after
        // logout.
        brandLogoBitmaps = new HashMap<>();
    }

    public void cancelLoginTask() {
        if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED) {
            loginTask.cancel(true);
        }
    }

    /**
     * Removing pending callbacks first keeps a single chain of reposts; run() then refreshes at
     * once on the calling thread.
     */
    public void startSessionHandler() {
        // Reset Session Handler
        if (sessionHandler != null) {
            sessionHandler.removeCallbacks(sessionRunnable);
        }
        sessionRunnable.run();
    }

    public void stopSessionHandler() {
        sessionHandler.removeCallbacks(sessionRunnable);
    }


    public void saveDefaultLogin(String account, String username, String password) {
        // Writes the same keys that getAccount, getUsername and getPassword read back.
        SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        sharedPrefEditor.putString("account", account);
        sharedPrefEditor.putString("username", username);
        sharedPrefEditor.putString("password", password);
        sharedPrefEditor.apply();
    }

    private void clearPassword() {
        // An empty password makes isUserDataPresent return false after logout.
        SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        sharedPrefEditor.putString("password", "");
        sharedPrefEditor.apply();
    }

    public void dispatchLoginTask(LoginRequest loginRequest, Context callBack, boolean showMessage) {
        this.callBackActivity = callBack;
        loginTask = new LoginTask(loginRequest, this.callBackActivity, showMessage);
        // On the serial executor the login, session and logout tasks run one at a time in the
        // order they were submitted.
        loginTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void dispatchSessionTask() {
        String sessionUrl = getCompleteApiUrl() + appContext.getString(R.string.session_url);
        // Sends both current tokens together with the locale's language and the device id.
        SessionRequest sessionRequest = new SessionRequest(sessionUrl, currentJsonWebToken, currentSessionToken, Language.getCurrentLocale().getLanguage(), Utils.getUniqueDeviceId(appContext));
        sessionTask = new SessionTask(sessionRequest);
        sessionTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void dispatchLogoutTask() {
        String logoutUrl = getCompleteApiUrl() + appContext.getString(R.string.logout_url);
        // Built before logout() nulls the tokens, so the request still carries the session being
        // ended.
        LogoutRequest logoutRequest = new LogoutRequest(logoutUrl, currentJsonWebToken, currentSessionToken, Language.getCurrentLocale().getLanguage());
        LogoutTask logoutTask = new LogoutTask(logoutRequest);
        logoutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Unlike logout, this sends no logout request, keeps the stored password and the isLogged
     * flag, and drops both contexts, so setMainContext is needed before reuse.
     */
    public void cleanUp() {
        stopSessionHandler();
        this.cancelLoginTask();
        if (sessionTask != null && sessionTask.getStatus() != AsyncTask.Status.FINISHED) {
            sessionTask.cancel(true);
        }
        appContext = null;
        callBackActivity = null;

        currentSessionToken = null;
        currentJsonWebToken = null;
        minutesTillTokenIsInvalid = -1;
        tokenExpirationDate = -1;
        clearLogoCache();

    }

    public void logout() {
        // The loop is stopped first so no refresh is posted after the tokens are cleared below.
        stopSessionHandler();
        isLogged = false;
        clearPassword();
        dispatchLogoutTask();
        currentSessionToken = null;
        currentJsonWebToken = null;
        minutesTillTokenIsInvalid = -1;
        tokenExpirationDate = -1;
        clearLogoCache();
    }

    public String getAccount() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString("account", "");
    }

    public String getUsername() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString("username", "");
    }

    public String getPassword() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString("password", "");
    }

    public boolean hasLogos() {
        // True once at least one logo bitmap has finished loading.
        return !brandLogoBitmaps.isEmpty();
    }

    public boolean isUserDataPresent() {
        // All three saved values must be non-empty; a logout clears only the password, which is
        // enough to make this false.
        return !getAccount().isEmpty() && !getUsername().isEmpty() && !getPassword().isEmpty();
    }


    public boolean isLogged() {
        return isLogged;
    }

    public void setLoggedIn() {
        isLogged = true;
    }

    public String getCurrentSessionToken() {
        return currentSessionToken;
    }

    public void setCurrentSessionToken(String currentSessionToken) {
        this.currentSessionToken = currentSessionToken;
    }

    public long getMinutesTillTokenIsInvalid() {
        return minutesTillTokenIsInvalid;
    }

    public void setMinutesTillTokenIsInvalid(long minutesTillTokenIsInvalid) {
        this.minutesTillTokenIsInvalid = minutesTillTokenIsInvalid;
    }

    public long getTokenExpirationDate() {
        return tokenExpirationDate;
    }

    public void setTokenExpirationDate(long tokenExpirationDate) {
        this.tokenExpirationDate = tokenExpirationDate;
    }

    public String getCurrentJsonWebToken() {
        return currentJsonWebToken;
    }

    public void setCurrentJsonWebToken(String currentJsonWebToken) {
        this.currentJsonWebToken = currentJsonWebToken;
    }

    /**
     * Callback to enable the update
     */
    public interface LoginDoneListener {
        /**
         * success is true only when a response arrived with status "SUCCESS".
         */
        void handleLoginDone(boolean success);
    }

    private class LoginTask extends BaseHttpTask {

        private final boolean showMessage;

        public LoginTask(BaseRequest loginRequest, Context context, boolean showMessage) {
            super(loginRequest, context);
            // Logos from an earlier login are cleared as soon as a new login task is created.
            clearLogoCache();
            this.showMessage = showMessage;
        }

        @Override
        protected void additionalPostExecute(BaseResponse response) {
            // A null response counts as failure, but the listener is still notified below.
            boolean success = false;
            if (response != null) {
                success = "SUCCESS".equals(response.getStatus());
                if (success) {
                    setLoggedIn();
                    // The cast relies on a login request producing a LoginResponse.
                    LoginResponse loginResponse = (LoginResponse) response;
                    currentSessionToken = loginResponse.getSessionToken();
                    currentJsonWebToken = loginResponse.getJsonWebToken();
                    minutesTillTokenIsInvalid = loginResponse.getMinutesTillJwtInvalid();
                    tokenExpirationDate = loginResponse.getJwtExpirationDateUTC();
                    setLogos(loginResponse.getLogos());
                }
            }
            // Only a context that implements LoginDoneListener is told the result; the reference
            // is then dropped so it is used once.
            if (callBackActivity instanceof LoginDoneListener) {
                ((LoginDoneListener) callBackActivity).handleLoginDone(success);
            }
            callBackActivity = null;
        }

        @Override
        protected void onError() {
            switch (errorType) {

                // A generic login error text replaces the message for this error type; other types
                // keep the inherited message.
                case ERROR_NO_INFORMATION:
                    errorMessage = appContext.getString(R.string.messageErrorLogin);
                    break;
                default:
                    //errorMessage is correct, but we can use case to add more
                    break;
            }
            // With showMessage false the inherited error handling is skipped and the failure is
            // only logged.
            if (showMessage) {
                super.onError();
            }
            if (Utils.isLoggingActive(appContext)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#VinTask(): " + errorMessage);
            }
        }
    }


    private class SessionTask extends BaseHttpTask {


        public SessionTask(BaseRequest sessionRequest) {
            super(sessionRequest, appContext);
        }

        @Override
        protected void additionalPostExecute(BaseResponse response) {
            // On success all four session values are replaced; the new interval takes effect from
            // the next repost of the refresh runnable.
            if (response != null) {
                boolean success = "SUCCESS".equals(response.getStatus());
                if (success) {
                    SessionResponse sessionResponse = (SessionResponse) response;
                    currentSessionToken = sessionResponse.getSessionToken();
                    currentJsonWebToken = sessionResponse.getJsonWebToken();
                    minutesTillTokenIsInvalid = sessionResponse.getMinutesTillJwtInvalid();
                    tokenExpirationDate = sessionResponse.getJwtExpirationDateUTC();
                }
            }
        }

        @Override
        protected void onError() {
            switch (errorType) {
                // Only HTTP errors that came with a response are logged; every error type still
                // leads to logout below.
                case ERROR_HTTP_WITH_RESPONSE:
                    if (Utils.isLoggingActive(context)) {
                        Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + ": Session refresh failed: " + errorMessage);
                        //errorMessage is correct, but we can use case to add more
                    }
                    break;
            }
            stopSessionHandler();
            // logout() also sends a logout request, built from the tokens that are current at that
            // moment.
            logout();
            // The application context, not a login screen, gets the failure callback when it
            // implements LoginDoneListener.
            if (appContext != null && appContext instanceof LoginDoneListener) {
                ((LoginDoneListener) appContext).handleLoginDone(false);
            }
            //show the message
            super.onError();
        }
    }

    private class LogoutTask extends BaseHttpTask {
        public LogoutTask(BaseRequest logoutRequest) {
            super(logoutRequest, appContext);
        }


        @Override
        protected void additionalPostExecute(BaseResponse response) {
            if (response != null) {
                boolean success = "SUCCESS".equals(response.getStatus());
                // Repeats the local reset that logout() has already done, so the state is cleared
                // again once the server confirms.
                if (success) {
                    LogoutResponse logoutResponse = (LogoutResponse) response;
                    //we destroy the current session in our app
                    currentSessionToken = null;
                    currentJsonWebToken = null;
                    minutesTillTokenIsInvalid = -1;
                    tokenExpirationDate = -1;

                    clearLogoCache();
                }
            }
        }

        @Override
        protected void onError() {
            // Errors are only logged and no message is shown, since the local session was already
            // cleared by logout().
            if (Utils.isLoggingActive(appContext)) {
                Log.e("com.obnefen.etkamobile", CLASS_LOG_TAG + "#LogoutTask(): " + errorMessage);
            }
        }
    }

}
