/*
 * Card title, intro text and full text, read by Gson from JSON.
 */
package com.landeren.www.model

import com.google.gson.annotations.SerializedName

data class CardContent(val title: String?,
                       @SerializedName("introtext") val introText: String?,
                       @SerializedName("fulltext") val fullText: String?)
