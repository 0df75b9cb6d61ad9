/*
 * Holds one account's saldo, new letter count, device count and error text, parsed from a JSON
 * response by fromJson, plus additional info entries grouped by key.
 */
package com.landeren.www.model

import com.github.kittinunf.fuel.json.FuelJson
import com.google.gson.Gson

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
        fun fromJson(json: FuelJson): AccountData? {
            return Gson().safeFromJson(json.content, AccountData::class.java)
        }
    }
}
