/*
 * Robolectric tests that drive the app the way a launcher would. The launch intent opens
 * MainActivity, whose settings, PIN check and key_run listener are checked. A home-screen widget
 * click is followed to the activity it starts. Host supplies the application and the preference
 * editor.
 */
package com.smart.mobile.lin;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.Preference;

import com.smart.mobile.lin.activity.MainActivity;
import com.smart.mobile.lin.service.KeyguardManagerService;
import com.smart.mobile.lin.star.keypad.locker.R;
import com.smart.mobile.lin.util.ImageKeys;
import com.smart.mobile.lin.widget.LockerAppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.smart.mobile.lin.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's screen and its home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Test
    public void openingTheAppShowsSettingsAndStartsTheService() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(activity.findPreference("key_enable_lockscreen"));
        assertNotNull(activity.findPreference(ImageKeys.KEYS[9]));
        // onCreate issues this start, so it is the first one in the shadow's queue.
        assertEquals(KeyguardManagerService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        Preference pin = activity.findPreference("key_pin");
        Preference.OnPreferenceChangeListener check = pin.getOnPreferenceChangeListener();
        assertTrue(check.onPreferenceChange(pin, "1234"));
        assertTrue(check.onPreferenceChange(pin, "123456"));
        // Five digits and a letter both fail the 4-or-6-digit rule.
        assertFalse(check.onPreferenceChange(pin, "12345"));
        assertFalse(check.onPreferenceChange(pin, "12a4"));

        // commit notifies the activity's listener, which queues a second service start carrying
        // cmd_stop.
        prefs().putBoolean("key_run", false).commit();
        assertEquals("cmd_stop", shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void widgetTapOpensTheApp() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // Two widgets are made and the second is clicked, so the click is checked beyond the first
        // instance.
        int[] ids = widgets.createWidgets(LockerAppWidgetProvider.class, R.layout.widget, 2);
        widgets.getViewFor(ids[1]).findViewById(R.id.widget_id).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
