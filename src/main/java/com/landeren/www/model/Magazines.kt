/*
 * Provides a mutable list of Magazine, backed by an ArrayList, and holds the fixed negative ids
 * that Magazine uses to choose icons.
 */
package com.landeren.www.model

import com.github.kittinunf.fuel.json.FuelJson
import com.google.gson.Gson

class Magazines : MutableList<Magazine> by ArrayList() {
    companion object {
        const val PORTMONE_OFFLINE_ID = -11
        const val PLATON_ID = -12
        const val OSHAD_ID = -15
        const val PRIVAT24_ID = -20
        const val TOUCHCARD_ID = -25
        const val EASYPAY_ID = -30

        @Suppress("unused")
        const val NO_MAGAZINE_ID = 0

        const val PORTMONE_ID = -10
        const val PORTMONE_DISTR_ID = -8
        const val PORTMONE_OFFLINE_DISTR_ID = -9

        fun fromJson(data: FuelJson?): Magazines? {
            // Reads the list stored under the "magazines" key of the response.
            return Gson().fromFuelJson(data, "magazines", Magazines::class.java)
        }
    }
}
