package com.landeren.www.model

import com.google.gson.annotations.SerializedName
import app.res.DrawableRes

data class Magazine(val id: Int, @SerializedName("org_magazine_id") val orgMagazineId: Int, val txt: String, val offline: Byte, val title: String,
                    @SerializedName("introtext") val introText: String?, @SerializedName("fulltext") val fullText: String?,
                    @SerializedName("service_id") val serviceId: Int?, val link: String?, val paydata: PayData?) {
    companion object {
        /**
         * The distribution and offline variants share the icon of their base provider.
         */
        private val magazineIcons: Map<Int, Int> = mapOf(Magazines.PORTMONE_ID to DrawableRes.portmoneIcon, Magazines.PORTMONE_DISTR_ID to DrawableRes.portmoneIcon,
                Magazines.PORTMONE_OFFLINE_ID to DrawableRes.portmoneOfflineIcon, Magazines.PORTMONE_OFFLINE_DISTR_ID to DrawableRes.portmoneOfflineIcon,
                Magazines.PLATON_ID to DrawableRes.platonIcon, Magazines.OSHAD_ID to DrawableRes.oshadIcon, Magazines.PRIVAT24_ID to DrawableRes.privat24Icon,
                Magazines.TOUCHCARD_ID to DrawableRes.touchcardIcon, Magazines.EASYPAY_ID to DrawableRes.easypayIcon)
    }

    /**
     * Looks up by id, not orgMagazineId. Returns 0 when there is no icon for the id.
     */
    fun getImage(): Int {
        return magazineIcons[id] ?: 0
    }
}
