/*
 * Keeps the chosen printer address in the app's default shared preferences, so every Session
 * instance sees the same value, and an unset address reads as an empty string.
 */
package com.alvidor.printer

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class Session(context: Context) {
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private val KEY_PRINTER_ADDRESS = "printer_address"

    var printerAddress: String
        get() = prefs.getString(KEY_PRINTER_ADDRESS, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PRINTER_ADDRESS, value).apply()
}
