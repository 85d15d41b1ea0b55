/*
 * Wraps one private SharedPreferences file with boolean reads and writes. The constructor is
 * package-private, so code outside this package gets an instance through Config.getPreference.
 */
package com.velnemex.app.extras;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's SharedPreferences: a value put here is stored at once, so it survives a restart. */
public class Preference {

    private final SharedPreferences preferences;

    Preference (Context context) {
        preferences = context.getSharedPreferences("com.velnemex.app", Context.MODE_PRIVATE);
    }

    public void putBoolean (String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Returns defaultValue when the key has never been put.
     */
    public boolean getBoolean (String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
