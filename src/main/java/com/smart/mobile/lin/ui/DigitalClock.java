/*
 * Shows the current time, an AM/PM marker and the date in a layout whose child views are looked up
 * after inflation. onFinishInflate sets up the views, typeface and colour; while the clock is
 * attached, a receiver for time, timezone and locale broadcasts and an observer on system settings
 * refresh the text through the view's handler. updateTime re-reads the 12/24-hour preference on
 * each refresh, so the AM/PM view is visible only in 12-hour mode.
 */
package com.smart.mobile.lin.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smart.mobile.lin.util.AppUtils;
import com.smart.mobile.lin.util.DisplayUtils;
import com.smart.mobile.lin.star.keypad.locker.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DigitalClock extends RelativeLayout {
    private final Handler handler = new Handler();
    private Runnable tickRunnable;
    private final BroadcastReceiver timeReceiver;
    private Context context;
    private TextView timeView;
    private TextView dateView;
    private String format;
    private Calendar calendar;
    private AmPmView amPmView;
    private ContentObserver settingsObserver;

    public DigitalClock(Context context) {
        this(context, null);
        this.context = context;
    }

    public DigitalClock(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Refreshes the date as well as the time, so the date changes on the first tick after
        // midnight.
        this.tickRunnable = new Runnable() {
            public final void run() {
                DigitalClock.this.updateTime();
                DigitalClock.this.updateDate();
            }
        };
        this.timeReceiver = new BroadcastReceiver() {
            public final void onReceive(Context context, Intent intent) {
                // A new Calendar picks up the new default time zone, which the old instance would
                // not.
                if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED"))
                    DigitalClock.this.calendar = Calendar.getInstance();
                // Posting runs the refresh on the thread that created the clock's handler.
                DigitalClock.this.handler.post(DigitalClock.this.tickRunnable);
            }
        };
        this.context = context;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.timeView = ((TextView) this.findViewById(R.id.clock_time));
        this.dateView = ((TextView) this.findViewById(R.id.display_date));
        Typeface typeface = DisplayUtils.getClockTypeface(this.context);
        this.timeView.setTypeface(typeface);
        this.dateView.setTypeface(typeface);
        int color = DisplayUtils.getClockColor(this.context);
        this.timeView.setTextColor(color);
        this.dateView.setTextColor(color);
        // Must come before updateFormat, which sets this view's visibility.
        this.amPmView = new AmPmView(this, typeface, color);
        // The calendar and views exist only from here on, so updateTime works only after
        // inflation; onAttachedToWindow relies on this order.
        this.calendar = Calendar.getInstance();
        this.updateFormat();
        this.updateDate();
    }

    private void updateDate() {
        this.dateView.setText(DisplayUtils.formatDate(this.calendar, this.context));
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter intentFilter = new IntentFilter();
        // TIME_TICK arrives each minute and keeps the display current; the other actions catch
        // manual clock, zone and language changes.
        intentFilter.addAction("android.intent.action.TIME_TICK");
        intentFilter.addAction("android.intent.action.TIME_SET");
        intentFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        intentFilter.addAction("android.intent.action.LOCALE_CHANGED");
        this.context.registerReceiver(this.timeReceiver, intentFilter);
        this.settingsObserver = new DigitalClock.SettingsObserver();
        ContentResolver contentResolver = this.context.getContentResolver();
        android.net.Uri systemUri = Settings.System.CONTENT_URI;
        // With descendants included, a change to any system setting, not only the time format,
        // triggers onChange.
        boolean notifyForDescendents = true;
        contentResolver.registerContentObserver(systemUri, notifyForDescendents, settingsObserver);
        this.updateTime();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // Undo the registrations made in onAttachedToWindow; exceptions are only logged.
            this.context.unregisterReceiver(this.timeReceiver);
            this.context.getContentResolver().unregisterContentObserver(this.settingsObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void updateTime() {
        this.calendar.setTimeInMillis(System.currentTimeMillis());
        this.updateFormat();
        // Re-reading the symbols lets a locale change alter the AM/PM words.
        amPmView.reloadAmPmStrings();
        // In 12-hour mode a time of 14:05 formats as 2:05 and AM_PM is PM, so the marker shows the
        // locale's PM string.
        CharSequence charSequence = DateFormat.format(this.format, this.calendar);
        this.timeView.setText(charSequence);
        boolean isAm = this.calendar.get(Calendar.AM_PM) == Calendar.AM;
        amPmView.showAmPmText(isAm);
    }

    private void updateFormat() {
        // Defaults to 24-hour when the preference was never saved.
        boolean is24HoursFormat = AppUtils.getPreferenceBoolean(this.context, "key_24_hours_format", true);
        String formatString;
        if (is24HoursFormat)
            formatString = DisplayUtils.TIME_FORMAT_24;
        else
            formatString = "h:mm";

        amPmView.setAmPmVisible(!is24HoursFormat);
        this.format = formatString;
    }

    final class SettingsObserver extends ContentObserver {
        private DigitalClock clock;

        public SettingsObserver() {
            super(new Handler());
            this.clock = DigitalClock.this;
        }

        public final void onChange(boolean selfChange) {
            this.clock.updateFormat();
            this.clock.updateTime();
        }
    }

    /**
     * Holds the marker TextView and the default locale's AM and PM words; getAmPmStrings puts AM
     * at index 0 and PM at index 1.
     */
    static final class AmPmView {
        private TextView amPmText;
        private String amString;
        private String pmString;

        AmPmView(View digitalClock, Typeface typeface, int color) {
            // Found through the clock view, so the clock's layout must contain clock_am.
            this.amPmText = ((TextView) digitalClock.findViewById(R.id.clock_am));
            // A null typeface leaves the view's own typeface in place.
            if (typeface != null) {
                this.amPmText.setTypeface(typeface);
            }

            this.amPmText.setTextColor(color);
            DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
            String[] ampmString = dateFormatSymbols.getAmPmStrings();
            this.amString = ampmString[0];
            this.pmString = ampmString[1];
        }

        final void setAmPmVisible(boolean visible) {
            this.amPmText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        final void showAmPmText(boolean isAm) {
            this.amPmText.setText(isAm ? this.amString : this.pmString);
        }

        final void reloadAmPmStrings() {
            DateFormatSymbols symbols = new DateFormatSymbols();
            String[] amPmStrings = symbols.getAmPmStrings();
            this.amString = amPmStrings[0];
            this.pmString = amPmStrings[1];
        }
    }
}
