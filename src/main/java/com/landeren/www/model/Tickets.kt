/*
 * A ticket list plus a needSumPay flag, built from JSON under the "tickets" key.
 */
package com.landeren.www.model

import com.github.kittinunf.fuel.json.FuelJson
import com.google.gson.Gson

class Tickets(
    val needSumPay: Boolean = true,
    val tickets: MutableList<Ticket> = mutableListOf()
) {
    companion object {
        fun fromJson(data: FuelJson) =
            Gson().fromFuelJson(data, "tickets", Tickets::class.java)
    }

    /**
     * Drops every ticket with this id; an unknown id changes nothing.
     */
    fun removeTicket(id: Int) {
        tickets.removeAll { ticket -> ticket.id == id }
    }
}
