/*
 * Static helpers that read and write string, int and boolean values in the app's private
 * SharedPreferences file named after the package name. Each call opens that file again through the
 * given Context. Setters commit synchronously and return the commit result. Getters fall back to a
 * default when the prefs object is null.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public abstract class PreferenceUtils {

    /**
     * Save a key-value pair. Note: commit() writes synchronously.
     */
    public static boolean setString(final Context context, final String key, final String value) {
        final SharedPreferences prefs =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // A null or empty key returns false before any editing; of the three setters, only this
        // one checks the key.
        if (prefs == null || TextUtils.isEmpty(key)) {
            return false;
        }
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        return edit.commit();
    }

    /**
     * Get saved string value from a shared preference.
     */
    public static String getString(final Context context, final String key) {
        String value = "";
        final SharedPreferences prefs =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            // If the key holds a value of another type, getString throws ClassCastException; it is
            // caught and the empty default is returned.
            try {
                value = prefs.getString(key, "");
            } catch (Exception e) {
            }
        }
        return value;
    }

    /**
     * Save a key-value pair. Note: commit() writes synchronously.
     */
    public static boolean setInt(final Context context, final String key, final int value) {
        final SharedPreferences prefs =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, value);
            // Returns commit's result, which is true only if the new value was written to
            // persistent storage.
            return edit.commit();
        } else {
            return false;
        }
    }

    /**
     * Get saved int value of a shared preference.
     */
    public static int getInt(final Context context, final String key, final int defValue) {
        final SharedPreferences prefs =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Returns defValue when the key is absent, e.g. getInt(ctx, "x", 0) on a fresh file gives
        // 0.
        return prefs != null ? prefs.getInt(key, defValue) : defValue;
    }

    /**
     * Save a key-value pair. Note: commit() writes synchronously.
     */
    public static boolean setBoolean(final Context context, final String key, final boolean value) {
        final SharedPreferences prefs =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(key, value);
            return edit.commit();
        } else {
            return false;
        }
    }

    /**
     * Get saved boolean value from a shared preference.
     */
    public static boolean getBoolean(
            final Context context, final String key, final boolean defValue) {
        // defValue is returned both for an absent key and for a null prefs object.
        boolean value = defValue;
        final SharedPreferences prefs =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            value = prefs.getBoolean(key, defValue);
        }
        return value;
    }
}
