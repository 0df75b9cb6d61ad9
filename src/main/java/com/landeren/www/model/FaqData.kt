/*
 * One Serializable question and answer pair in an FAQ list.
 */
package com.landeren.www.model

import java.io.Serializable

data class FaqData(
    val question: String,
    val answer: String
) : Serializable
