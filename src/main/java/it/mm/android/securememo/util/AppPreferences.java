package it.mm.android.securememo.util;

import android.content.SharedPreferences;

/**
 * Keeps the app's preferences for code that has no Context. MainActivity.onCreate calls init.
 */
public class AppPreferences {

    private static SharedPreferences preferences;

    public static void init(SharedPreferences prefs) {
        preferences = prefs;
    }

    static SharedPreferences get() {
        return preferences;
    }
}
