/*
 * Wraps the app's default SharedPreferences in an object whose inline reified operators let
 * callers read and write values with index syntax, as in PreferencesProvider["key", default] and
 * PreferencesProvider["key"] = value. The class of T at each call site picks the typed getter or
 * putter, so the declared type of the default or value decides how the entry is read or written.
 */
package com.landeren.www

import android.content.SharedPreferences
import androidx.preference.PreferenceManager

object PreferencesProvider {
    /**
     * Created on first access, using the application context.
     */
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(AbonApplication.getAppContext())

    // Only String, Int, Boolean and Float values are supported
    inline operator fun <reified T> get(key: String, defaultValue: T): T? {
        // Only String, Int, Boolean and Float match; a Long or Double default throws before
        // preferences are touched.
        return when (T::class) {
            String::class -> preferences.getString(key, defaultValue as String) as T?
            Int::class -> preferences.getInt(key, defaultValue as Int) as T?
            Boolean::class -> preferences.getBoolean(key, defaultValue as Boolean) as T?
            Float::class -> preferences.getFloat(key, defaultValue as Float) as T?
            else -> throw Exception("Invalid function argument")
        }
    }

    inline operator fun <reified T> set(key: String, value: T) {
        val editor = preferences.edit()
        when (T::class) {
            String::class -> editor.putString(key, value as String)
            Int::class -> editor.putInt(key, value as Int)
            Boolean::class -> editor.putBoolean(key, value as Boolean)
            Float::class -> editor.putFloat(key, value as Float)
            else -> throw Exception("Invalid function argument")
        }
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after sees the new value.
        editor.apply()
    }
}
