package com.landeren.www.model

import Y2.c_2

/**
 * Only responseTimestamp is nullable; every other field is declared non-null.
 */
data class Order(
    val id: Int,
    @c_2("site_order_id")
    val siteOrderId: String,
    val created: String,
    @c_2("sum_pay")
    val sumPay: String,
    @c_2("auth_status")
    val authStatus: Int,
    val statusText: String,
    val magazine: String,
    @c_2("responce_timestamp")
    val responseTimestamp: String?
)
