/*
 * One order as Gson reads it, with SerializedName mapping snake_case keys such as
 * responce_timestamp to camelCase properties; responseTimestamp is the only nullable one.
 */
package com.landeren.www.model

import com.google.gson.annotations.SerializedName

data class Order(
    val id: Int,
    @SerializedName("site_order_id")
    val siteOrderId: String,
    val created: String,
    @SerializedName("sum_pay")
    val sumPay: String,
    @SerializedName("auth_status")
    val authStatus: Int,
    val statusText: String,
    val magazine: String,
    @SerializedName("responce_timestamp")
    val responseTimestamp: String?
)
