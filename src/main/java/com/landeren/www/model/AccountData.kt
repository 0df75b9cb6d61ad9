package com.landeren.www.model

import api.ApiResponse
import com.google.gson.Gson

/**
 * Declared in the body, additions is left out of equals, hashCode and copy.
 */
data class AccountData(
    val saldo: Double?,
    var newLettersCount: Int,
    val devCount: Int?,
    val error: String?
) {
    // Additional info entries grouped by key
    val additions: MutableMap<String, List<AccountDataAdditionalInfo>> = mutableMapOf()
    companion object {
        // Convert from JSON
        fun fromJson(json: ApiResponse): AccountData? {
            // The result is nullable, so callers must handle null.
            return safeFromJson(Gson(), json.jsonString(), AccountData::class.java)
        }
    }
}
