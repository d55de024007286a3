/*
 * Robolectric tests with native graphics that start KeyguardManagerService through Host and take
 * the RootView it adds. They work it like a user: tapping keypad buttons by id, moving the pager,
 * reading which drawable each view shows, and drawing a key into a bitmap to check its pixels.
 * Preferences are committed before each showLock call. Looper idling plays timed effects, such as
 * the wrong-PIN shake and the dot animation, up to a set point.
 */
package com.smart.mobile.lin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.mobile.lin.activity.MainActivity;
import com.smart.mobile.lin.service.KeyguardManagerService;
import com.smart.mobile.lin.star.keypad.locker.R;
import com.smart.mobile.lin.text.EffectTextView;
import com.smart.mobile.lin.ui.RootView;
import com.smart.mobile.lin.ui.UnlockPinView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static com.smart.mobile.lin.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock screen as a user meets it: shown by the service, keys tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenJobsTest {

    /**
     * Button ids indexed by digit, so KEYS[3] is the button that enters 3 on an ordered keypad.
     */
    private static final int[] KEYS = {R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3,
            R.id.pin_btn4, R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9};
    /**
     * Must stay in ascending id order for the Arrays.binarySearch in the random-keypad test; the
     * index is the digit.
     */
    private static final int[] DIGITS = {R.drawable.pin0_normal, R.drawable.pin1_normal, R.drawable.pin2_normal,
            R.drawable.pin3_normal, R.drawable.pin4_normal, R.drawable.pin5_normal, R.drawable.pin6_normal,
            R.drawable.pin7_normal, R.drawable.pin8_normal, R.drawable.pin9_normal};

    private static RootView showLock(String extra) {
        // The boolean extra names the command; these tests use extra_start_lock and
        // extra_start_preview.
        startService(new Intent(app(), KeyguardManagerService.class).putExtra(extra, true));
        return lockWindow();
    }

    private static void tap(RootView lock, String digits) {
        // digit - '0' turns the character into an index, so '7' taps KEYS[7].
        for (char digit : digits.toCharArray())
            lock.findViewById(KEYS[digit - '0']).performClick();
    }

    private static int shown(View view) {
        // Returns the resource id behind what the view shows: an ImageView's drawable when it has
        // one, else the background. A filled PIN dot, for example, gives pin_press.
        return shadowOf(view instanceof ImageView && ((ImageView) view).getDrawable() != null
                ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void rightPinUnlocksWrongPinShakesAndClears() {
        prefs().putString("key_pin", "1234").commit();
        RootView lock = showLock("extra_start_lock");
        // Page 1 is the clock, where show opens the lock.
        assertEquals(1, ((ViewPager) lock.findViewById(R.id.pager)).getCurrentItem());
        tap(lock, "1235");
        // Four digits fill all four dots, so the fourth dot shows pressed before the wrong-PIN
        // effect runs.
        assertEquals(R.drawable.pin_press, shown(lock.findViewById(R.id.pin_4)));
        // A second of looper time lets the shake end and the dots clear, while the window stays.
        idle(1000);
        assertEquals("cleared after the shake", R.drawable.pin_normal, shown(lock.findViewById(R.id.pin_4)));
        assertNotNull(lockWindow());

        tap(lock, "1234");
        // Idling would play the dot's 200 ms shrink and grow, so the window is checked as it is.
        assertTrue(lock.isAttachedToWindow());
        // After 200 ms of animation the window is gone and the dots are back to normal.
        idle(200);
        assertNull(lockWindow());
        assertEquals("cleared after the unlock", R.drawable.pin_normal, shown(lock.findViewById(R.id.pin_4)));
    }

    @Test
    public void cancelDeletesThenTurnsToClockPage() {
        prefs().putString("key_pin", "1234").commit();
        RootView lock = showLock("extra_start_lock");
        ViewPager pager = (ViewPager) lock.findViewById(R.id.pager);
        // Page 0 is the keypad; with a PIN set, moving there does not unlock.
        pager.setCurrentItem(0);
        TextView cancel = (TextView) lock.findViewById(R.id.cancel);
        // After one digit the label reads Delete; one tap removes the digit and brings back
        // Cancel.
        tap(lock, "1");
        assertEquals("Delete", cancel.getText().toString());
        cancel.performClick();
        assertEquals("Cancel", cancel.getText().toString());
        assertEquals(R.drawable.pin_normal, shown(lock.findViewById(R.id.pin_1)));
        cancel.performClick();
        // With nothing left to delete, Cancel turns the pager back to the clock page.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void sixDigitPinNeedsSixDots() {
        prefs().putString("key_pin", "123456").commit();
        RootView lock = showLock("extra_start_lock");
        // One dot per PIN digit.
        assertEquals(6, ((LinearLayout) lock.findViewById(R.id.pin_indicate)).getChildCount());
        tap(lock, "1234");
        // Four digits of a six-digit PIN are not a full entry, so no check happens and the window
        // stays.
        idle(300);
        assertNotNull(lockWindow());
        tap(lock, "56");
        idle(200);
        assertNull(lockWindow());
    }

    @Test
    public void withoutPinTheKeypadPageUnlocks() {
        // No key_pin is set, so getPasswordType returns 0 and the page change unlocks through
        // RootView's listener.
        RootView lock = showLock("extra_start_lock");
        ((ViewPager) lock.findViewById(R.id.pager)).setCurrentItem(0);
        assertNull(lockWindow());
    }

    @Test
    public void randomKeypadEntersTheDigitsItShows() {
        // key_ramdom_psw shuffles the digit faces over the keys.
        prefs().putString("key_pin", "1234").putBoolean("key_ramdom_psw", true).commit();
        RootView lock = showLock("extra_start_lock");
        int[] keyOfDigit = new int[10];
        // Reverses the layout: each key's face drawable gives its digit by binary search in
        // DIGITS, so keyOfDigit[d] is the key now showing d.
        for (int key = 0; key < 10; key++)
            keyOfDigit[Arrays.binarySearch(DIGITS, shown(lock.findViewById(KEYS[key])))] = key;
        for (char digit : "1234".toCharArray())
            lock.findViewById(KEYS[keyOfDigit[digit - '0']]).performClick();
        idle(200);
        assertNull(lockWindow());
    }

    @Test
    public void photoKeyShowsThePhotoCutToTheKeyWithBorderAndDigit() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        Bitmap red = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Digit 5 gets a real 32x32 red PNG; digit 7 gets a path with no file behind it.
        prefs().putString("key_pin", "1234").putBoolean("key_enable_photo", true)
                .putString("key_image_5", photo.getPath()).putString("key_image_7", "/missing.png").commit();
        RootView lock = showLock("extra_start_lock");

        View key = lock.findViewById(R.id.pin_btn5);
        Bitmap drawn = Bitmap.createBitmap(key.getWidth(), key.getHeight(), Bitmap.Config.ARGB_8888);
        key.draw(new Canvas(drawn));
        int middle = key.getWidth() / 2;
        // The corner pixel is transparent, so the photo is clipped to the key's shape.
        assertEquals("cut to the key", 0, Color.alpha(drawn.getPixel(1, 1)));
        assertEquals("the photo", Color.RED, drawn.getPixel(middle, key.getHeight() / 5));
        // Alpha is forced to full before comparing, so a partly transparent white border still
        // matches.
        assertEquals("the border", Color.WHITE, drawn.getPixel(middle, 3) | 0xFF000000);
        int digit = 0;
        // Counts cyan pixels along a 16-pixel span through the middle. Some but not all being cyan
        // means the digit is drawn over the photo.
        for (int x = middle - 8; x < middle + 8; x++)
            digit += drawn.getPixel(x, key.getHeight() / 2) == Color.CYAN ? 1 : 0;
        assertTrue("the digit over the photo: " + digit, digit > 0 && digit < 16);

        // Digit 6 has no photo and keeps its normal face; digit 7's missing file shows
        // R.drawable.normal.
        assertEquals(R.drawable.pin6_normal, shown(lock.findViewById(R.id.pin_btn6)));
        assertEquals(R.drawable.normal, shown(lock.findViewById(R.id.pin_btn7)));
    }

    @Test
    public void clockFollowsTheHourFormat() {
        prefs().putBoolean("key_24_hours_format", false).commit();
        RootView lock = showLock("extra_start_lock");
        TextView time = (TextView) lock.findViewById(R.id.clock_time);
        TextView amPm = (TextView) lock.findViewById(R.id.clock_am);
        // 12-hour time allows one or two hour digits, as in 9:05 or 11:30.
        assertTrue(time.getText().toString(), time.getText().toString().matches("1?\\d:\\d\\d"));
        assertEquals(View.VISIBLE, amPm.getVisibility());
        assertTrue(amPm.getText().toString().matches("AM|PM"));
        assertFalse(((TextView) lock.findViewById(R.id.display_date)).getText().toString().isEmpty());

        prefs().putBoolean("key_24_hours_format", true).commit();
        // The time-changed broadcast makes the clock re-read the hour setting.
        broadcast(Intent.ACTION_TIME_CHANGED);
        assertTrue(time.getText().toString(), time.getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(View.GONE, amPm.getVisibility());
    }

    @Test
    public void effectTextViewGlowFollowsRenderAndTakesItsColours() {
        EffectTextView view = new EffectTextView(app(), null);
        view.setText("12:00");
        view.setTextColor(Color.RED);
        view.setGlowEnabled(true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        view.setRender(0f);
        view.draw(canvas);
        // By TextEffect's rule, render 0 gives a radius of 1 and render 1 a larger one, both in
        // the text's own colour.
        float low = view.getPaint().getShadowLayerRadius();
        view.setRender(1f);
        view.draw(canvas);
        assertTrue(view.getPaint().getShadowLayerRadius() > low);
        assertEquals(Color.RED, view.getPaint().getShadowLayerColor());

        view.setOutlineColor(Color.BLUE);
        view.applyEffect();
        // applyEffect re-sets the red cached by setTextColor and puts the outline colour on the
        // view's shadow.
        assertEquals(Color.RED, view.getCurrentTextColor());
        assertEquals(Color.BLUE, view.getShadowColor());
    }

    @Test
    public void emergencyOpensTheDialerWithTheLockAside() throws Exception {
        Intent dial = new Intent("com.android.phone.EmergencyDialer.DIAL");
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.phone";
        dialer.activityInfo.name = "com.android.phone.EmergencyDialer";
        // Registers a handler for the emergency dial action, so the click has an activity to
        // start.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(dial, dialer);
        // key_etf makes the emergency button visible.
        prefs().putString("key_pin", "1234").putBoolean("key_etf", true).commit();
        TextView fac = (TextView) showLock("extra_start_lock").findViewById(R.id.fac);
        assertEquals(View.VISIBLE, fac.getVisibility());

        fac.performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(dial.getAction(), started.getAction());
        // The lock is not an activity, so the dial needs a new task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        foreground("com.android.phone");
        // The lock window is out of the way once the dialer has started.
        assertNull(lockWindow());
        // Real time passes for the watcher's thread while the dialer stays in front, and the lock
        // must not come back.
        Thread.sleep(1600);
        assertNull("aside while the dialer is in front", lockWindow());
        foreground("com.example.launcher");
        // Another app in front brings the lock back from the watcher's thread.
        assertNotNull(awaitLockWindow());
    }

    @Test
    public void previewExitsToSettings() {
        // key_enable_lockscreen is off to show that a preview ignores it.
        prefs().putString("key_pin", "1234").putBoolean("key_enable_lockscreen", false).commit();
        tap(showLock("extra_start_preview"), "1234");
        idle(200);
        assertNull(lockWindow());
        // The right PIN in a preview opens settings instead of only unlocking.
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unlockOpensThePendingPackageUnlessCleared() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "com.example.maps.Main";
        // Gives the package a launcher activity, so getLaunchIntentForPackage finds one.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, maps);
        prefs().putString("key_pin", "1234").commit();

        RootView lock = showLock("extra_start_lock");
        lock.setPendingValue("com.example.maps");
        tap(lock, "1234");
        idle(200);
        assertEquals("com.example.maps", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());

        lock = showLock("extra_start_lock");
        lock.setPendingValue("com.example.maps");
        ((UnlockPinView) ((ViewPager) lock.findViewById(R.id.pager)).getChildAt(0)).setClearPending(true);
        // setClearPending(true) on the keypad drops the pending package, so this unlock starts no
        // activity.
        tap(lock, "1234");
        idle(200);
        assertNull(lockWindow());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
