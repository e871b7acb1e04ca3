/*
 * Follows a cold start from the launcher intent through the splash screen and direct access to the
 * login screen. Each screen is built from the intent the previous one started. With no saved
 * login, direct access goes on to login, and writePng then draws the login window into a PNG file.
 */
package com.obnefen.etkamobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obnefen.etkamobile.AppTestCase;
import com.obnefen.etkamobile.R;
import com.obnefen.etkamobile.ui.catalog.directaccess.DirectAccessActivity;
import com.obnefen.etkamobile.ui.settings.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start job: the launcher starts the app as a phone's launcher would. Run alone it is also the
 * README's start command, and leaves a PNG of the screen the app then shows in target/.
 */
public class StartTest extends AppTestCase {

    @Test
    public void launcherShowsSplashThenDirectAccessThenLogin() throws Exception {
        useServicePc();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        // Built from the launch intent itself, as a launcher would start it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash layout shows its loading view.
        assertNotNull(splash.findViewById(R.id.layoutPageLoading));

        Intent next = nextStartedActivity(splash);
        assertEquals(DirectAccessActivity.class.getName(), next.getComponent().getClassName());

        DirectAccessActivity direct = Robolectric.buildActivity(DirectAccessActivity.class, next).setup().get();
        // No login is saved, so direct access goes on to the login screen.
        Intent login = nextStartedActivity(direct);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The target directory must already exist, or FileOutputStream throws and the test fails.
        writePng(loginActivity, new File("target/start-screen.png"));
    }

    static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
