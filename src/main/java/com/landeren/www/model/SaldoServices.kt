/*
 * A mutable list of service balances, parsed via fromFuelJson with the "saldo" key and searchable
 * by service id.
 */
package com.landeren.www.model

import com.github.kittinunf.fuel.json.FuelJson
import com.google.gson.Gson

class SaldoServices() :
    MutableList<SaldoService> by mutableListOf() {
    companion object {
        fun fromJson(data: FuelJson) =
            Gson().fromFuelJson(data, "saldo", SaldoServices::class.java)
    }

    /**
     * Linear scan that returns the first match, or null.
     */
    fun getByServiceId(serviceId: Int): SaldoService? {
        this.forEach { saldoService: SaldoService ->
            if (saldoService.serviceId == serviceId) {
                return saldoService
            }
        }
        return null
    }
}
