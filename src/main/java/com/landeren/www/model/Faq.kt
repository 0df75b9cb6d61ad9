package com.landeren.www.model

import api.JsonResponse

import com.google.gson.Gson

import java.io.Serializable

/**
 * Java serialization works only because FaqData is Serializable too.
 */
class Faq(val faq: List<FaqData>): Serializable {
    companion object {
        fun fromJson(json: JsonResponse?): Faq? =
            if (json != null) Gson().safeFromJson(json.body(), Faq::class.java) else null
    }
 }
