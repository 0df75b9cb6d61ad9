/*
 * Balance of one service, keyed by service_id in the JSON.
 */
package com.landeren.www.model

import com.google.gson.annotations.SerializedName

data class SaldoService(
    @SerializedName("service_id")
    val serviceId: Int,
    val service: String,
    val saldo: Double
)
