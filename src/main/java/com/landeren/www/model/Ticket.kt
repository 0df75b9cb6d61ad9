/*
 * Ticket row from JSON, with sum_pay parsed as a Float.
 */
package com.landeren.www.model

import com.google.gson.annotations.SerializedName

data class Ticket(
    val id: Int,
    @SerializedName("on_date")
    val onDate: String,
    @SerializedName("sum_pay")
    val sumPay: Float
)
