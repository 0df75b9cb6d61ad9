/*
 * Holds one news entry, with its date kept as text.
 */
package com.landeren.www.model

data class NewsItem(val id: Int, val title: String, val introtext: String, val date: String, val org: String)
