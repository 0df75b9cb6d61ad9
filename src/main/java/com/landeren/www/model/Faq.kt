/*
 * A Serializable FAQ list built from a Fuel JSON body by Gson; a null body yields null.
 */
package com.landeren.www.model

import com.github.kittinunf.fuel.json.FuelJson

import com.google.gson.Gson

import java.io.Serializable

class Faq(val faq: List<FaqData>): Serializable {
    companion object {
        fun fromJson(json: FuelJson?): Faq? =
            if (json != null) Gson().safeFromJson(json.content, Faq::class.java) else null
    }
 }
