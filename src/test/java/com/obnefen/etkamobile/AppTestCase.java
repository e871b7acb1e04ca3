package com.obnefen.etkamobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.obnefen.etkamobile.data.model.cart.ShoppingCartModel;
import com.obnefen.etkamobile.data.model.settings.Language;
import com.obnefen.etkamobile.data.model.settings.SessionModel;
import com.obnefen.etkamobile.data.model.socket.EtkaServicesModel;
import com.obnefen.etkamobile.ui.cart.ShoppingCartActivity;
import com.obnefen.etkamobile.ui.catalog.illustration.IllustrationPagerActivity;
import com.obnefen.etkamobile.ui.catalog.illustrationlist.IllustrationListActivity;
import com.obnefen.etkamobile.util.Utils;

import backend.BackendStub;
import servicepc.ServicePcStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests. It starts the stand-ins of stubs/ once and points the app at them by its
 * settings: the web backend through backendEnv "dev" and the JVM's HTTP proxy, the service PC as
 * the default service where a test asks for it. Robolectric keeps one class loader for all tests,
 * so the app's singletons are put back to a fresh state before each test, as on a new start of
 * the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

    protected static BackendStub backend;
    protected static ServicePcStub servicePc;

    private final List<Activity> openScreens = new ArrayList<>();

    @Before
    public void resetApp() throws Exception {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { openScreens.add(activity); }
            @Override public void onActivityDestroyed(Activity activity) { openScreens.remove(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        });
        if (backend == null) {
            backend = BackendStub.start(0);
            servicePc = ServicePcStub.start("127.0.0.1", 0, "ETKA-PC");
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        putPreference("backendEnv", "dev");
        set(SessionModel.INSTANCE, "isLogged", false);
        set(SessionModel.INSTANCE, "currentSessionToken", "");
        set(SessionModel.INSTANCE, "currentJsonWebToken", "");
        set(SessionModel.INSTANCE, "minutesTillTokenIsInvalid", -1L);
        set(SessionModel.INSTANCE, "tokenExpirationDate", -1L);
        set(SessionModel.INSTANCE, "sessionHandler", new android.os.Handler(Looper.getMainLooper()));
        set(SessionModel.INSTANCE, "appContext", null);
        set(ShoppingCartModel.INSTANCE, "initialized", false);
        set(ShoppingCartModel.INSTANCE, "currentBrand", "");
        set(ShoppingCartModel.INSTANCE, "identifiedVehicle", null);
        set(ShoppingCartModel.INSTANCE, "collection", new CopyOnWriteArrayList<>());
        set(ShoppingCartModel.INSTANCE, "dataBaseHandler", null);
        set(EtkaServicesModel.INSTANCE, "collection", new CopyOnWriteArrayList<>());
        set(Utils.class, "dataBaseHandler", null);
        set(Utils.class, "dialog", null);
        set(Utils.class, "snack", null);
        IllustrationListActivity.wasCreated = false;
        IllustrationPagerActivity.wasCreated = false;
        ShoppingCartActivity.wasCreated = false;
        set(Language.class, "currentLocale", Resources.getSystem().getConfiguration().locale);
    }

    /**
     * Lets the app's background tasks of this test end, so that none reports into the next test, and
     * takes the windows of the screens the test left open off the display, so that none of them
     * lays out or refreshes its menu in the next test.
     */
    @After
    public void closeApp() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 400 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity screen : openScreens) {
            View window = screen.getWindow().peekDecorView();
            if (window != null && window.getParent() != null) {
                screen.getWindowManager().removeViewImmediate(window);
            }
        }
    }

    /** Sets a field of an app object (or a static field of a class) as a new start of the app has it. */
    protected static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target instanceof Class ? null : target, value);
                return;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /** Lets the main looper run until the condition holds, as the app's background work ends. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits for the activity to start another one, and returns its intent. */
    public static Intent nextStartedActivity(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil("an activity started by " + activity, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The text of the snackbar the activity shows, "" when none, once the main looper has run. */
    public static String snack(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? "" : String.valueOf(text.getText());
    }

    /** Makes the service PC stand-in the default service, as the services screen stores it. */
    protected static void useServicePc() {
        putPreference("DefaultEtkaService", "127.0.0.1:" + servicePc.port());
    }

    /** Saves the credentials of the backend's demo account, as a successful login stores them. */
    protected static void saveLogin() {
        putPreference("account", "1000");
        putPreference("username", "demo");
        putPreference("password", "demo");
    }

    protected static void putPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }
}
