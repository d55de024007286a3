/*
 * Settings screen built from R.xml.settings plus one text preference per keypad digit photo.
 * Creating it starts KeyguardManagerService with no action. While it lives, it listens to the
 * shared preferences, so toggling key_run sends the service a start or stop command. The listener
 * is registered in onCreate and removed in onDestroy, so preference changes made after the screen
 * is gone send nothing.
 */
package com.smart.mobile.lin.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.smart.mobile.lin.service.KeyguardManagerService;
import com.smart.mobile.lin.star.keypad.locker.R;
import com.smart.mobile.lin.util.ImageKeys;

/**
 * The app's settings screen. It starts the lock service, and turns the "Keep alive" notice on or
 * off with key_run.
 */
public class MainActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // The keypad takes PINs of 4 or 6 digits only.
        findPreference("key_pin").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The cast holds because key_pin is a text preference whose new value is a String.
                // "1234" and "123456" pass; "12345" or "12a4" return false, so the change is not
                // saved.
                return ((String) newValue).matches("\\d{4}|\\d{6}");
            }
        });
        for (int i = 0; i < ImageKeys.KEYS.length; i++) {
            EditTextPreference photo = new EditTextPreference(this);
            photo.setKey(ImageKeys.KEYS[i]);
            // R.string.photo gets the index i as its format argument, so the titles line up with
            // key_image_0 to key_image_9 and with the digits 0 to 9.
            photo.setTitle(getString(R.string.photo, i));
            getPreferenceScreen().addPreference(photo);
        }
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        startService(new Intent(this, KeyguardManagerService.class));
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A missing key_run counts as true, so only an explicit false sends cmd_stop; every other
        // change sends cmd_start.
        if ("key_run".equals(key))
            startService(new Intent(this, KeyguardManagerService.class)
                    .setAction(sharedPreferences.getBoolean(key, true) ? "cmd_start" : "cmd_stop"));
    }
}
