/*
 * Runs the app's start from the launcher intent, then runs the service that MainActivity asked to
 * start. It prints the visible text of the screen and the service and notice state, and saves a
 * PNG of the screen. The output is printed for reading; it asserts nothing.
 */
package com.smart.mobile.lin;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.smart.mobile.lin.activity.MainActivity;
import com.smart.mobile.lin.service.KeyguardManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as the host does it: `mvn -q test -Dtest=StartApp`. Launches MainActivity with
 * the launcher's intent, runs the service it started, prints the screen and saves
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent a launcher would use, read from the package manager.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start and resume, so its layout is built and
        // attached.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // A device grants a targetSdk 22 app its overlay permission at install.
        ShadowSettings.setCanDrawOverlays(true);
        // Robolectric records startService calls without running them, so the test takes the
        // recorded intent and builds the service from it.
        Intent started = shadowOf(app).getNextStartedService();
        KeyguardManagerService service = Robolectric.buildService(KeyguardManagerService.class, started)
                .create().startCommand(0, 1).get();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getTitle() + ":");
        print(screen);
        // Reports whether getInstance points to the service just built and how many notifications
        // are posted.
        System.out.println("Service " + started.getComponent().getClassName() + " running: "
                + (KeyguardManagerService.getInstance() == service) + "; notice: "
                + shadowOf((NotificationManager) app.getSystemService("notification")).getAllNotifications().size());

        // NATIVE graphics mode makes this draw real pixels. createBitmap throws if the view's
        // width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so the target directory must exist under the working directory or the
        // stream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and prints the text of each non-empty TextView, indented. An
     * invisible or gone view is skipped together with all its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
