/*
 * Runs a sticky background service that brings up the app's lock screen and keeps it there.
 * onStartCommand and ScreenReceiver decide when to ask LockController for the lock: on start
 * extras, on screen-off, after a sticky restart, and again when a call that hid the lock ends.
 * While the user is in an allowed app, a worker thread polls the foreground package and posts
 * LockController.startLock to the main handler once no allowed app is in front. The volatile
 * stopRequested flag is shared by that thread, the receiver and startWatching; it both ends the
 * poll and marks that the lock is due. A low-priority foreground notification is posted where the
 * settings allow it.
 */
package com.smart.mobile.lin.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.edmodo.cropper.R;
import com.smart.mobile.lin.activity.MainActivity;
import com.smart.mobile.lin.core.LockController;
import com.smart.mobile.lin.lock.CallMonitor;
import com.smart.mobile.lin.util.AppUtils;
import com.smart.mobile.lin.util.DisplayUtils;

import java.util.ArrayList;

public class KeyguardManagerService extends Service {

    /**
     * Read by the watcher thread on every pass and written from the main thread, so it is
     * volatile; true ends the poll, and whenever the watcher sees it true at the end of a pass the
     * lock is posted.
     */
    volatile boolean stopRequested;
    /**
     * Set in onCreate; getInstance returns null until the service has been created.
     */
    private static KeyguardManagerService instance = null;
    private static final int checkInterval = Build.VERSION.SDK_INT < 18 ? 10000 : 5000;
    private TelephonyManager telephonyManager;
    ActivityManager activityManager;
    AlarmManager alarmManager = null;
    Handler handler = new Handler();


    LockController lockController = new LockController();
    /**
     * Package names that may stay in front without bringing the lock back; add does no duplicate
     * check, which is harmless since the watcher only tests membership.
     */
    ArrayList<String> allowedApps = new ArrayList<String>();
    private NotificationManager notificationManager;
    private ScreenReceiver screenReceiver;
    private PowerManager powerManager;
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * True only while a lock was dismissed because a call started; the receiver clears it when the
     * phone goes idle and shows the lock again.
     */
    private boolean pausedByCall;
    CallMonitor callMonitor;
    private boolean legacySdk;
    private boolean marshmallowOrLater;
    /**
     * Guards startForegroundNotice so the notice is posted once; stopForegroundNotice resets it.
     */
    private boolean foregroundActive = false;

    /**
     * Each bind gets a new ServiceBinder whose getService hands back this running service.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    public static KeyguardManagerService getInstance() {
        return instance;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // With neither start extra, only extra_lock_cmd can lock, and only while the screen is
            // off; with either start extra the lock is requested at once, as a preview when
            // extra_start_preview is present.
            if ((!intent.hasExtra("extra_start_lock")) && (!intent.hasExtra("extra_start_preview"))) {
                if (intent.hasExtra("extra_lock_cmd") && (!this.powerManager.isScreenOn()))
                    lockController.requestLock(this.telephonyManager, false, this, this.callMonitor, this.marshmallowOrLater);
            } else {
                lockController.requestLock(this.telephonyManager, intent.hasExtra("extra_start_preview"), this, this.callMonitor, this.marshmallowOrLater);
            }
        }
        // Runs for every start, including a null intent; once the notice is up, foregroundActive
        // makes the repeat call for cmd_start return without posting again.
        startForegroundNotice();
        if (intent != null) {
            if ("cmd_start".equals(intent.getAction()))
                startForegroundNotice();
            else if ("cmd_stop".equals(intent.getAction()))
                stopForegroundNotice();
        } else if (AppUtils.getPreferenceBoolean(this, "key_enable_lockscreen", true) && (!this.powerManager.isScreenOn()) && (this.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
            // Reached only with a null intent, as on a sticky restart. The lock is shown when
            // enabled, the screen is off and the phone is idle.
            LockController.startLock(this, this.callMonitor, this.marshmallowOrLater);
        }
        // The system recreates the service after it is killed and calls here again with a null
        // intent.
        return START_STICKY;
    }


    public void onCreate() {
        super.onCreate();
        instance = this;
        this.telephonyManager = ((TelephonyManager) getSystemService("phone"));
        this.activityManager = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        this.powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        this.callMonitor = new CallMonitor(this);
        this.screenReceiver = new ScreenReceiver();
        // Registered here and unregistered in onDestroy; the actions it receives are handled in
        // ScreenReceiver.
        registerReceiver(this.screenReceiver, LockController.createIntentFilter());
        this.legacySdk = Build.VERSION.SDK_INT < 18;
        this.marshmallowOrLater = Build.VERSION.SDK_INT >= 23;
        // The manager is fetched only when a notice may be shown; otherwise it stays null and both
        // notice methods skip posting and cancelling.
        if ((this.legacySdk) || (DisplayUtils.isForegroundEnabled(this)))
            this.notificationManager = ((NotificationManager) getSystemService("notification"));
        // keyguardLock stays null where this is unsupported, and each use of it checks for null.
        if (DisplayUtils.isKeyguardLockSupported()) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            this.keyguardLock = keyguardManager.newKeyguardLock("keypad_lock");
        }
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            stopForegroundNotice();
            unregisterReceiver(this.screenReceiver);
            // Hands the system keyguard back when the service ends.
            if (this.keyguardLock != null)
                this.keyguardLock.reenableKeyguard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startForegroundNotice() {
        try {
            // Posts only when the lock screen is enabled, no notice is up yet, and either the SDK
            // is below 18 or both the foreground setting and key_run allow it.
            if ((AppUtils.getPreferenceBoolean(this, "key_enable_lockscreen", true)) && (!this.foregroundActive) && ((this.legacySdk) || ((DisplayUtils.isForegroundEnabled(this)) && (AppUtils.getPreferenceBoolean(this, "key_run", true))))) {
                NotificationManager notificationManager = this.notificationManager;
                if (notificationManager != null) {
                    Notification notification;
                    if (Build.VERSION.SDK_INT >= 18) {
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                        String title = getResources().getString(R.string.app_name);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                        builder.setContentIntent(contentIntent)
                                .setSmallIcon(com.smart.mobile.lin.star.keypad.locker.R.drawable.ic_launcher)
                                .setWhen(System.currentTimeMillis()).setAutoCancel(false).setContentTitle(title)
                                .setContentText("Keep alive").setPriority(NotificationCompat.PRIORITY_MIN);
                        notification = builder.build();
                        // Replaces every flag the builder set with the foreground-service flag
                        // alone.
                        notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
                    } else {
                        notification = new NotificationCompat.Builder(this).setPriority(NotificationCompat.PRIORITY_MIN).build();
                    }
                    // The resource id doubles as the notification id; stopForegroundNotice cancels
                    // with the same id, so the two must stay equal.
                    startForeground(com.smart.mobile.lin.star.keypad.locker.R.string.test, notification);
                    notificationManager.notify(com.smart.mobile.lin.star.keypad.locker.R.string.test, notification);
                }
                // Set even when the manager is null, so later calls return without trying again.
                this.foregroundActive = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void stopForegroundNotice() {
        try {

            if (this.foregroundActive) {
                NotificationManager notificationManager = this.notificationManager;
                if (notificationManager != null) {
                    stopForeground(true);
                    notificationManager.cancel(com.smart.mobile.lin.star.keypad.locker.R.string.test);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared outside the try, so a failure while removing the notice still lets the next
        // start post it.
        this.foregroundActive = false;
    }


    /**
     * Lets a bound client reach the running service directly through getService.
     */
    public final class ServiceBinder extends Binder {
        private KeyguardManagerService service;

        public ServiceBinder() {
            this.service = KeyguardManagerService.this;
        }

        public final KeyguardManagerService getService() {
            return this.service;
        }
    }

    /**
     * Handles the broadcasts registered in onCreate; every branch reads and writes the outer
     * service's state through service.
     */
    final class ScreenReceiver extends BroadcastReceiver {
        KeyguardManagerService service;

        private ScreenReceiver() {
            this.service = KeyguardManagerService.this;
        }

        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.SCREEN_ON".equals(action)) {
                // Nothing to do; the branch keeps SCREEN_ON from reaching the last one.
            } else if ("android.intent.action.PHONE_STATE".equals(action)) {
                // When a call ends, a lock that was dismissed for it is shown again.
                if (this.service.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    if (this.service.pausedByCall) {
                        this.service.pausedByCall = false;
                        LockController.startLock(this.service, this.service.callMonitor, this.service.marshmallowOrLater);
                    }

                } else if (this.service.callMonitor.isShowing()) {
                    this.service.callMonitor.dismiss();
                    this.service.pausedByCall = true;
                }

            } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                // Ends any running watcher thread before the lock is requested for the dark
                // screen.
                this.service.stopRequested = true;
                lockController.requestLock(this.service.telephonyManager, false, context, this.service.callMonitor, this.service.marshmallowOrLater);
            } else if ("android.intent.action.USER_PRESENT".equals(action)) {
                if (this.service.keyguardLock != null) {
                    this.service.keyguardLock.reenableKeyguard();
                    // Re-enabling and then disabling cycles the held keyguard lock, leaving the
                    // system keyguard disabled again after each unlock.
                    this.service.keyguardLock.disableKeyguard();
                }
            } else if (this.service.callMonitor != null) {
                if (this.service.callMonitor.isShowing()) {
                    this.service.callMonitor.dismiss();
                    this.service.stopRequested = false;
                    (new Thread() {
                        public final void run() {
                            watchForegroundApp();
                        }
                    }).start();
                }

            }

        }
    }

    /**
     * Adds a package the watcher treats as allowed.
     */
    public final void addAllowedApp(String packageName) {
        this.allowedApps.add(packageName);
    }

    public final void clearAllowedApps() {
        this.allowedApps.clear();
    }

    /**
     * The flag is cleared before the thread starts; left true, the watcher's loop would end at
     * once without polling.
     */
    public final void startWatching() {
        this.stopRequested = false;
        new Thread() {
            public final void run() {
                watchForegroundApp();
            }
        }.start();
    }

    /**
     * Polls the foreground app until it is no longer one of the allowed apps, then brings the lock back.
     */
    private void watchForegroundApp() {
        try {
            // One second passes before the first check; afterwards the loop polls every 200 ms.
            Thread.sleep(1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        while (!KeyguardManagerService.this.stopRequested) {
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (KeyguardManagerService.this.allowedApps != null) {
                ActivityManager manager = KeyguardManagerService.this.activityManager;
                String foregroundApp;
                // The foreground app is found per SDK. From 22, AppUtils.getForegroundApp supplies
                // it. On 21, the first process with exactly one package is taken. Older releases
                // read the top task.
                if (Build.VERSION.SDK_INT >= 22) {
                    foregroundApp = AppUtils.getForegroundApp();
                } else if (Build.VERSION.SDK_INT >= 21) {
                    // Stays empty when no process has exactly one package, and then matches no
                    // allowed entry unless one is empty.
                    foregroundApp = "";
                    for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                        if (info.pkgList.length == 1) {
                            foregroundApp = info.pkgList[0];
                            break;
                        }
                    }
                } else {
                    // Takes the package of the top activity of the most recent task.
                    foregroundApp = manager.getRunningTasks(1).get(0).topActivity.getPackageName();
                }
                // For example, with allowedApps holding a dialer and a camera package and the
                // dialer in front, the match clears this flag and the loop sleeps again; once the
                // home screen is in front nothing matches and stopRequested becomes true.
                boolean outsideAllowedApps = true;
                for (String app : KeyguardManagerService.this.allowedApps) {
                    if (app.equals(foregroundApp)) {
                        outsideAllowedApps = false;
                        break;
                    }
                }
                if (outsideAllowedApps)
                    KeyguardManagerService.this.stopRequested = true;
            } else {
                KeyguardManagerService.this.stopRequested = true;
            }

            // Also true when SCREEN_OFF set the flag during the pass, so the lock is posted then
            // too; the post runs startLock on the thread that created handler, and the loop then
            // ends.
            if (KeyguardManagerService.this.stopRequested) {
                KeyguardManagerService.this.handler.post(new Runnable() {
                    public final void run() {
                        LockController.startLock(KeyguardManagerService.this, callMonitor, marshmallowOrLater);
                    }
                });
            }

        }
    }

    public final CallMonitor getCallMonitor() {
        return this.callMonitor;
    }


    /**
     * Forwards a call state to callMonitor; ignored while it is null.
     */
    public final void dispatchCallState(int state) {
        if (this.callMonitor != null)
            this.callMonitor.setState(state);
    }

}
