package com.calnera.callblocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Access to the app's default shared preferences. Construct it once with a context before
 * using the static methods.
 */
public class Prefs {

    /**
     * Static and shared: every constructor call replaces it, always with the same default
     * preferences.
     */
    private static SharedPreferences preferences;

    /**
     * Stores the default preferences of the application context; the context itself is not kept.
     */
    public Prefs(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Whether calls on the block list are ended. Defaults to true.
     */
    public static boolean isBlockCall() {
        return getBoolean("blockCall", true);
    }

    /**
     * Reads a preference stored as a string and parses it as an int.
     */
    public static int getIntFromString(String key, String def) {
        // Both the stored value and def must parse as ints, or NumberFormatException is thrown.
        return Integer.parseInt(preferences.getString(key, def));
    }

    public static boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public static void setBoolean(String key, boolean value) {
        // apply writes in the background, but reads in this process see the new value at once.
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Writes synchronously, so an activity restarted right after reads the new value.
     */
    public static void setString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * The version of the database copied from the assets, or 0 if none was recorded.
     */
    public int getDatabaseVersion() {
        return preferences.getInt("databaseVersion", 0);
    }

    public void setDatabaseVersion(int version) {
        preferences.edit().putInt("databaseVersion", version).apply();
    }
}
