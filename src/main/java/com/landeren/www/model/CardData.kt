/*
 * Shared parsing helpers: a numeric string formatter that uses a US decimal point, and Gson reads
 * that return null instead of throwing.
 */
package com.landeren.www.model

import com.github.kittinunf.fuel.json.FuelJson
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import java.util.Locale

fun String.formatAsFloat(digits: Int) =
    String.format(Locale.US, "%." + digits + "f", this.toFloat())

fun <T> Gson.safeFromJson(json: String, classOfT: Class<T>): T? {
    return try {
        fromJson(json, classOfT)
    } catch (t: Throwable) {
        // Stores the raw JSON as a Crashlytics key next to the recorded exception, then returns
        // null.
        FirebaseCrashlytics.getInstance().apply {
            setCustomKey("data", json)
            recordException(t)
        }
        null
    }
}

fun <T> Gson.fromFuelJson(data: FuelJson?, key: String, classOfT: Class<T>): T? {
    return if (data == null || !data.obj().has(key)) null
        else safeFromJson(data.obj().optString(key), classOfT)
}
