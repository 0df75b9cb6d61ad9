package com.landeren.www.model

import P0.a_2
import com.google.gson.Gson

class NewsList : MutableList<NewsItem> by ArrayList() {
    /**
     * Appends to the current contents; a null parse result leaves the list unchanged, and null
     * entries are dropped.
     */
    fun fromJson(json: String) {
        when (val news = safeFromJson(Gson(), json, NewsList::class.java)){
            null -> {}
            else -> addAll(news.filterNotNull())
        }
    }
    /**
     * Returns null only when json is null, Unit otherwise.
     */
    fun fromJson(json: a_2?):Unit?{
        if(json != null){
            fromJson(json.b())
        } else return null
        return Unit
    }
}
