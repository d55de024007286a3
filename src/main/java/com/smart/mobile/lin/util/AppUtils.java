/*
 * Thin static wrappers so other classes can read settings without holding a SharedPreferences;
 * each returns the given default when the key is absent. Also holds a foreground-app probe built
 * on UsageStatsManager.
 */
package com.smart.mobile.lin.util;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's own helper: settings from the default SharedPreferences (the file MainActivity's
 * settings write) and the package of the app now in front.
 */
public class AppUtils {

    public static boolean getPreferenceBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static int getPreferenceInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static String getPreferenceString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    /**
     * API 22+: the package of the latest move-to-foreground usage event of the last day, "" when
     * none is known. The application comes from ActivityThread, so no Context is passed.
     */
    public static String getForegroundApp() {
        String foregroundApp = "";
        try {
            // currentApplication is a hidden platform method reached by reflection. If the lookup
            // or the query below throws, the catch keeps the empty result.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            UsageStatsManager manager = (UsageStatsManager) context.getSystemService("usagestats");
            long now = System.currentTimeMillis();
            // The window spans 86,400,000 ms. The last factor is long, so the product is computed
            // in long arithmetic.
            UsageEvents events = manager.queryEvents(now - 24 * 60 * 60 * 1000L, now);
            UsageEvents.Event event = new UsageEvents.Event();
            // Each match overwrites the previous one, so the last one read wins. One Event object
            // is refilled by every getNextEvent call.
            while (events.getNextEvent(event)) {
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                    foregroundApp = event.getPackageName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return foregroundApp;
    }
}
