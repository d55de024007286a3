/*
 * Shared static helpers that play the system's side in the Robolectric tests. They start the lock
 * service with a command intent, send broadcasts and advance the main looper. They also find the
 * lock window among the views added through the shadow WindowManager, and plant usage events for
 * AppUtils.getForegroundApp to read.
 */
package com.smart.mobile.lin;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.smart.mobile.lin.service.KeyguardManagerService;
import com.smart.mobile.lin.ui.RootView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: starts the lock service as the system does, sends its broadcasts
 * and finds the lock window.
 */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app()).edit();
    }

    static KeyguardManagerService startService(Intent intent) {
        // A device grants a targetSdk 22 app its overlay permission at install.
        ShadowSettings.setCanDrawOverlays(true);
        // create then startCommand follows the system's order; start id 1 is that of a first
        // start.
        return Robolectric.buildService(KeyguardManagerService.class, intent).create().startCommand(0, 1).get();
    }

    static void broadcast(String action) {
        app().sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so idling once delivers the broadcast before the
        // caller checks the result.
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The lock window on screen, or null.
     */
    static RootView lockWindow() {
        // Idling first lets posted work, such as a pending window add or removal, finish before
        // the windows are listed.
        idle(0);
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews())
            if (view instanceof RootView)
                return (RootView) view;
        return null;
    }

    /**
     * Waits up to five seconds for the allowed-app watcher's thread to bring the lock back.
     */
    static RootView awaitLockWindow() throws InterruptedException {
        // Polls every 100 ms, at most 50 times. The final lockWindow call gives the result either
        // way.
        for (int i = 0; i < 50 && lockWindow() == null; i++)
            Thread.sleep(100);
        return lockWindow();
    }

    /**
     * The package comes to the front: a usage event a moment before now.
     */
    static void foreground(String packageName) {
        // A time 1 ms in the past keeps the event inside the query window that ends at now.
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(packageName, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }
}
