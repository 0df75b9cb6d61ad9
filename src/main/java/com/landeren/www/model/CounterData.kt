/*
 * One device counter reading, serialized by Gson under dev_id and on_date keys.
 */
package com.landeren.www.model

import com.google.gson.annotations.SerializedName

data class CounterData(
    @SerializedName("dev_id")
    val id: Int,
    val counter: String,
    @SerializedName("on_date")
    val onDate: String
)
