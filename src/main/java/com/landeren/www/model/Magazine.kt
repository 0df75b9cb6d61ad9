/*
 * Describes a payment option parsed from JSON, with @SerializedName mapping snake_case keys onto
 * the fields. getImage looks up a drawable by id in a fixed table keyed by the negative constants
 * in Magazines.
 */
package com.landeren.www.model

import com.google.gson.annotations.SerializedName
import com.landeren.www.R

data class Magazine(val id: Int, @SerializedName("org_magazine_id") val orgMagazineId: Int, val txt: String, val offline: Byte, val title: String,
                    @SerializedName("introtext") val introText: String?, @SerializedName("fulltext") val fullText: String?,
                    @SerializedName("service_id") val serviceId: Int?, val link: String?, val paydata: PayData?) {
    companion object {
        private val magazineIcons: Map<Int, Int> = mapOf(Magazines.PORTMONE_ID to R.drawable.portmone_icon, Magazines.PORTMONE_DISTR_ID to R.drawable.portmone_icon,
                Magazines.PORTMONE_OFFLINE_ID to R.drawable.portmone_offline_icon, Magazines.PORTMONE_OFFLINE_DISTR_ID to R.drawable.portmone_offline_icon,
                Magazines.PLATON_ID to R.drawable.platon_icon, Magazines.OSHAD_ID to R.drawable.oshad_icon, Magazines.PRIVAT24_ID to R.drawable.privat24_icon,
                Magazines.TOUCHCARD_ID to R.drawable.touchcard_icon, Magazines.EASYPAY_ID to R.drawable.easypay_icon)
    }

    fun getImage(): Int {
        // Ids without a table entry return 0; for example, PORTMONE_DISTR_ID (-8) gives
        // portmone_icon, and any positive id gives 0.
        return magazineIcons[id] ?: 0
    }
}
