/*
 * Reads and writes the default SharedPreferences of a context in one call each. setString uses
 * commit, so the value is written before the call returns, and the boolean that commit returns is
 * dropped.
 */
package com.selvilia.utilities;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Shorthands for the default shared preferences.
 */
public class Memory {

    public static String getString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }
}
