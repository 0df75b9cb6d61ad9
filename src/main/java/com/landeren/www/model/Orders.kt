package com.landeren.www.model

import P0.a_2
import com.google.gson.Gson

class Orders(var ordersCount: Int = 0) : MutableList<Order> by mutableListOf() {

    companion object {
        fun fromJson(data: a_2?): Orders? {
            // ordersCount stays 0 unless the payload has a "count" key, so it can differ from
            // size.
            return fromFuelJson(Gson(), data, "orders", Orders::class.java)?.let { orders ->
                if (data?.c()?.has("count") == true)
                    orders.ordersCount = data.c().optInt("count")
                return@let orders
            }
        }
    }
}
