/*
 * Static helpers that turn preference keys into display values with fixed defaults: white colours,
 * animation and PIN highlight on, photos off. They also wrap a few platform calls for scaling,
 * date formatting, typefaces and notification state.
 */
package com.smart.mobile.lin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Display settings read from the preferences, and small bitmap, date and digit helpers.
 */
public class DisplayUtils {

    public static final String TIME_FORMAT_24 = "HH:mm";

    public static String formatDate(Calendar calendar, Context context) {
        // The long date format follows the device locale and the user's settings, so the text
        // differs between devices.
        return android.text.format.DateFormat.getLongDateFormat(context).format(calendar.getTime());
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Filtering is on for smoother scaling. The source bitmap is not recycled here.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The digits 0 to count - 1 in a random order.
     */
    public static Integer[] getRandomDigits(int count) {
        Integer[] digits = new Integer[count];
        for (int i = 0; i < count; i++)
            digits[i] = i;
        List<Integer> list = Arrays.asList(digits);
        // Arrays.asList is a view backed by digits, so shuffling the list reorders the array that
        // is returned. For count 3, a result could be [2, 0, 1].
        Collections.shuffle(list);
        return digits;
    }

    public static Typeface getClockTypeface(Context context) {
        // The context is unused; the light sans-serif family is requested by name.
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static int getClockColor(Context context) {
        return AppUtils.getPreferenceInt(context, "key_clock_color", Color.WHITE);
    }

    public static int getTextColor(Context context) {
        return AppUtils.getPreferenceInt(context, "key_text_color", Color.WHITE);
    }

    /**
     * 1 once a PIN is saved in key_pin, else 0 (no password).
     */
    public static int getPasswordType(Context context) {
        // Any non-empty string counts as a PIN here. MainActivity's check only lets 4 or 6 digits
        // be saved.
        return "".equals(AppUtils.getPreferenceString(context, "key_pin", "")) ? 0 : 1;
    }

    public static boolean isAnimationEnabled(Context context) {
        return AppUtils.getPreferenceBoolean(context, "key_animation", true);
    }

    public static boolean isPhotoEnabled(Context context) {
        return AppUtils.getPreferenceBoolean(context, "key_enable_photo", false);
    }

    public static boolean isPinHighlight(Context context) {
        return AppUtils.getPreferenceBoolean(context, "key_pin_highlight", true);
    }

    /**
     * Whether the app's notifications are on, so the foreground notice can be seen.
     */
    public static boolean isForegroundEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * KeyguardManager.KeyguardLock is honoured on every release this app runs on.
     */
    public static boolean isKeyguardLockSupported() {
        return true;
    }
}
