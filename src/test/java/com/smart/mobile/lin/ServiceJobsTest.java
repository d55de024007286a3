/*
 * Tests drive the lock service the way the system would, through start commands, broadcasts, call
 * states and binding, and check only whether a lock window is shown afterwards. Each test starts
 * one service instance and then changes one input at a time: screen state through the PowerManager
 * shadow, call state through the TelephonyManager shadow, or a flag in prefs. Order matters within
 * a test. Between steps it calls dismiss on the call monitor so that the window left by one step
 * does not make the next step's assertion pass.
 */
package com.smart.mobile.lin;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.smart.mobile.lin.activity.MainActivity;
import com.smart.mobile.lin.core.LockController;
import com.smart.mobile.lin.service.KeyguardManagerService;
import com.smart.mobile.lin.star.keypad.locker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.smart.mobile.lin.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock service's jobs as the host drives it: start commands, broadcasts and binding.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /**
     * The base start intent. Every call copies it with new Intent(start) before adding an extra or
     * an action, so this field keeps no extras from earlier calls.
     */
    private final Intent start = new Intent(app(), KeyguardManagerService.class);

    /**
     * Flips the interactive state of the PowerManager shadow, so a test can switch between the
     * screen-on and screen-off paths of a lock command.
     */
    private static void setScreenOn(boolean on) {
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /**
     * Sets the call state on the TelephonyManager obtained through the service's own context
     * rather than the application's.
     */
    private static void setCallState(KeyguardManagerService service, int state) {
        shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    @Test
    public void startCommandsShowTheLock() {
        // The first lock command arrives while the screen still counts as on, so no window is
        // expected yet.
        KeyguardManagerService service = startService(new Intent(start).putExtra("extra_lock_cmd", true));
        assertNull("extra_lock_cmd while the screen is on", lockWindow());
        setScreenOn(false);
        // The start id rises with each call, as the system would number successive commands.
        service.onStartCommand(new Intent(start).putExtra("extra_lock_cmd", true), 0, 2);
        assertNotNull(lockWindow());
        service.getCallMonitor().dismiss();
        // A null intent is what Android passes when it restarts a sticky service.
        service.onStartCommand(null, 0, 3);
        assertNotNull("sticky restart with the screen off", lockWindow());
        service.getCallMonitor().dismiss();

        // With the lock screen turned off in prefs, the start-lock extra must show nothing, while
        // the preview extra still must show a window.
        prefs().putBoolean("key_enable_lockscreen", false).commit();
        service.onStartCommand(new Intent(start).putExtra("extra_start_lock", true), 0, 4);
        assertNull(lockWindow());
        service.onStartCommand(new Intent(start).putExtra("extra_start_preview", true), 0, 5);
        assertNotNull("a preview shows even when disabled", lockWindow());
    }

    @Test
    public void keepAliveNoticeFollowsCommands() {
        KeyguardManagerService service = startService(start);
        // The notice is looked up by the resource id it is posted under. Its text must read Keep
        // alive, and its content intent must open MainActivity.
        ShadowNotificationManager notices = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notice = notices.getNotification(R.string.test);
        assertEquals("Keep alive", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // cmd_stop removes the notice and cmd_start posts it again, both through the running
        // service.
        service.onStartCommand(new Intent(start).setAction("cmd_stop"), 0, 2);
        assertNull(notices.getNotification(R.string.test));
        service.onStartCommand(new Intent(start).setAction("cmd_start"), 0, 3);
        assertNotNull(notices.getNotification(R.string.test));
    }

    @Test
    public void noNoticeWithKeepAliveOffOrNotificationsOff() {
        // With key_run off, no notice is posted. With it back on but notifications disabled on the
        // shadow, a second start must still post none.
        prefs().putBoolean("key_run", false).commit();
        startService(start);
        ShadowNotificationManager notices = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        assertNull(notices.getNotification(R.string.test));

        prefs().putBoolean("key_run", true).commit();
        notices.setNotificationsEnabled(false);
        startService(start);
        assertNull(notices.getNotification(R.string.test));
    }

    @Test
    public void screenOffShowsTheLockWhenEnabledAndIdle() {
        KeyguardManagerService service = startService(start);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNotNull(lockWindow());
        service.getCallMonitor().dismiss();

        // OFFHOOK means a call is in progress, and a screen-off during it must not lock.
        setCallState(service, TelephonyManager.CALL_STATE_OFFHOOK);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull("during a call", lockWindow());

        // The call state goes back to IDLE first, so that the disabled setting is the only thing
        // keeping the lock away.
        setCallState(service, TelephonyManager.CALL_STATE_IDLE);
        prefs().putBoolean("key_enable_lockscreen", false).commit();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull("off in settings", lockWindow());
    }

    @Test
    public void callHidesTheLockUntilIdle() {
        KeyguardManagerService service = startService(start);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Ringing, once the phone-state broadcast announces it, hides the window that screen-off
        // showed. Idle, announced the same way, brings it back.
        setCallState(service, TelephonyManager.CALL_STATE_RINGING);
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertNull(lockWindow());
        setCallState(service, TelephonyManager.CALL_STATE_IDLE);
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertNotNull(lockWindow());
    }

    @Test
    public void userPresentKeepsSystemKeyguardDisabled() {
        // The system keyguard's state is read through this probe lock's shadow. It must be
        // disabled after USER_PRESENT and enabled again once the service is destroyed.
        KeyguardManager.KeyguardLock probe = ((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("probe");
        // Only create is called, so no start command runs before the broadcast.
        ServiceController<KeyguardManagerService> controller = Robolectric.buildService(KeyguardManagerService.class, start).create();
        broadcast(Intent.ACTION_USER_PRESENT);
        assertFalse(shadowOf(probe).isEnabled());
        controller.destroy();
        assertTrue(shadowOf(probe).isEnabled());
    }

    @Test
    public void allowedAppKeepsTheLockAsideWhileInFront() throws Exception {
        KeyguardManagerService service = startService(start);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // The app is allowed first and then brought to the front, and the allowed-app broadcast
        // clears the lock.
        service.addAllowedApp("com.example.maps");
        foreground("com.example.maps");
        broadcast(LockController.ACTION_ALLOWED_APP);
        assertNull(lockWindow());
        // A real-time wait; the window must still be absent after it while the allowed app stays
        // in front.
        Thread.sleep(1600);
        assertNull("allowed app still in front", lockWindow());
        foreground("com.example.other");
        // Once another package is in front, awaitLockWindow waits for the lock to return.
        assertNotNull(awaitLockWindow());
    }

    @Test
    public void clearedAllowedAppsBringTheLockBackAndScreenOffEndsTheWatch() throws Exception {
        KeyguardManagerService service = startService(start);
        service.addAllowedApp("com.example.maps");
        foreground("com.example.maps");
        // The list is cleared while the app is in front, so the watch started next finds no
        // allowed app and brings the lock back.
        service.clearAllowedApps();
        service.startWatching();
        assertNotNull(awaitLockWindow());

        service.getCallMonitor().dismiss();
        service.addAllowedApp("com.example.maps");
        service.startWatching();
        // Screen-off shows the lock itself. Dismissing it empties the window, so the final
        // assertion reflects only whether the watch reacted to the foreground change.
        broadcast(Intent.ACTION_SCREEN_OFF);
        service.getCallMonitor().dismiss();
        foreground("com.example.other");
        Thread.sleep(1600);
        assertNull("the watch ended with the screen", lockWindow());
    }

    @Test
    public void bindingGivesTheServiceAndItsCallState() {
        // The binder's getService must return the same object as the static getInstance.
        KeyguardManagerService service = ((KeyguardManagerService.ServiceBinder) startService(start).onBind(start)).getService();
        assertSame(KeyguardManagerService.getInstance(), service);
        // A ringing state passed straight to the service blocks even a preview, which otherwise
        // shows regardless of settings; after IDLE the same preview command shows the window.
        service.dispatchCallState(TelephonyManager.CALL_STATE_RINGING);
        service.onStartCommand(new Intent(start).putExtra("extra_start_preview", true), 0, 1);
        assertNull(lockWindow());
        service.dispatchCallState(TelephonyManager.CALL_STATE_IDLE);
        service.onStartCommand(new Intent(start).putExtra("extra_start_preview", true), 0, 2);
        assertSame(service.getCallMonitor(), KeyguardManagerService.getInstance().getCallMonitor());
        assertNotNull(lockWindow());
    }
}
