/*
 * Owns at most one lock window. show inflates a new RootView and adds it to the WindowManager,
 * dismiss removes it, and isShowing only reports whether that view is held. The call state fed in
 * through setState gates show, so the caller must keep it current; it starts at 0, which equals
 * CALL_STATE_IDLE.
 */
package com.smart.mobile.lin.lock;

import android.content.Context;
import android.graphics.PixelFormat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.smart.mobile.lin.star.keypad.locker.R;
import com.smart.mobile.lin.ui.RootView;

/**
 * Holds the lock window: a freshly inflated lock layout added over other apps, never while the
 * phone's call state (set through setState) is other than idle.
 */
public class CallMonitor {
    private final Context context;
    private final WindowManager windowManager;
    private RootView rootView;
    private int state;

    public CallMonitor(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * A preview's right PIN exits to MainActivity instead of unlocking.
     */
    public final void show(boolean preview) {
        // A second show while one window is up does nothing, so the existing view keeps its
        // preview flag and PIN state.
        if (isShowing() || state != TelephonyManager.CALL_STATE_IDLE)
            return;
        rootView = (RootView) LayoutInflater.from(context).inflate(R.layout.lock, null);
        rootView.show(preview);
        // A window over other apps and the system keyguard.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(rootView, params);
    }

    public final boolean isShowing() {
        return rootView != null;
    }

    public final void dismiss() {
        if (rootView != null) {
            windowManager.removeView(rootView);
            // Clearing the field is what lets the next show build a fresh window.
            rootView = null;
        }
    }

    public final void setState(int state) {
        // Only read by show; changing it does not remove a window already on screen.
        this.state = state;
    }
}
