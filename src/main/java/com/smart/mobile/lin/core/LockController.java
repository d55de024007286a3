/*
 * Sits between the lock service and CallMonitor. requestLock weighs preview mode, the
 * key_enable_lockscreen setting and the phone's call state. showLock then adds the overlay
 * permission check before asking CallMonitor to show. createIntentFilter builds the set of actions
 * the service's receiver registers for, including the app's own allowed-app broadcast.
 */
package com.smart.mobile.lin.core;

import android.content.Context;
import android.content.IntentFilter;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.smart.mobile.lin.lock.CallMonitor;
import com.smart.mobile.lin.util.AppUtils;

/**
 * Decides when the lock shows, and which broadcasts the service's ScreenReceiver hears.
 */
public class LockController {

    /**
     * The app's own broadcast: the lock steps aside while an allowed app is in front.
     */
    public static final String ACTION_ALLOWED_APP = "com.smart.mobile.lin.action.ALLOWED_APP";

    /**
     * A preview always shows; otherwise the lock shows when enabled and the phone is idle.
     */
    public final void requestLock(TelephonyManager telephonyManager, boolean preview, Context context, CallMonitor callMonitor, boolean marshmallowOrLater) {
        // key_enable_lockscreen defaults to true. A ringing or off-hook phone skips the lock, and
        // nothing here retries later.
        if (preview)
            showLock(context, callMonitor, marshmallowOrLater, true);
        else if (AppUtils.getPreferenceBoolean(context, "key_enable_lockscreen", true) && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
            startLock(context, callMonitor, marshmallowOrLater);
    }

    public static void startLock(Context context, CallMonitor callMonitor, boolean marshmallowOrLater) {
        // startLock never passes preview, so a right PIN on this path unlocks rather than exits.
        showLock(context, callMonitor, marshmallowOrLater, false);
    }

    // From M on, a window over other apps needs the overlay permission.
    private static void showLock(Context context, CallMonitor callMonitor, boolean marshmallowOrLater, boolean preview) {
        // With marshmallowOrLater false, the permission is not checked at all. When it is missing,
        // the call is dropped without notice.
        if (!marshmallowOrLater || Settings.canDrawOverlays(context))
            callMonitor.show(preview);
    }

    public static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.USER_PRESENT");
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        intentFilter.addAction(ACTION_ALLOWED_APP);
        return intentFilter;
    }
}
