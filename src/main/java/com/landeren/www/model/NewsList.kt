/*
 * News item list that appends the entries parsed from JSON text to itself, skipping nulls.
 */
package com.landeren.www.model

import com.github.kittinunf.fuel.json.FuelJson
import com.google.gson.Gson

class NewsList : MutableList<NewsItem> by ArrayList() {
    fun fromJson(json: String) {
        when (val news = Gson().safeFromJson(json, NewsList::class.java)){
            null -> {}
            else -> addAll(news.filterNotNull())
        }
    }
    /**
     * Returns null only for a null json, otherwise Unit even if nothing parsed.
     */
    fun fromJson(json: FuelJson?):Unit?{
        if(json != null){
            fromJson(json.content)
        } else return null
        return Unit
    }
}
