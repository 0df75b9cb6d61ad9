/*
 * List of orders parsed through the "orders" key of a Fuel JSON response, carrying a separate
 * total count.
 */
package com.landeren.www.model

import com.github.kittinunf.fuel.json.FuelJson
import com.google.gson.Gson

class Orders(var ordersCount: Int = 0) : MutableList<Order> by mutableListOf() {

    companion object {
        fun fromJson(data: FuelJson?): Orders? {
            return Gson().fromFuelJson(data, "orders", Orders::class.java)?.let { orders ->
                if (data?.obj()?.has("count") == true)
                    orders.ordersCount = data.obj().optInt("count")
                return@let orders
            }
        }
    }
}
