/*
 * Holds a parsed device-list response and picks out the readings that are ready to send.
 * canSendCounter and getCounters apply the same test, a non-empty newCounter and newDate, so a
 * true check means getCounters returns at least one CounterData.
 */
package com.landeren.www.model

import com.github.kittinunf.fuel.json.FuelJson

import com.google.gson.Gson

data class Devices(
    val error: String?,
    val devices: ArrayList<Device>?,
    val counterBlocked: Boolean
) {
    companion object {
        const val DEFAULT_CAPACITY: Int = 5

        /**
         * A null body gives null; otherwise the result of safeFromJson.
         */
        fun fromJson(data: FuelJson?): Devices? =
            if (data != null) Gson().safeFromJson(data.content, Devices::class.java) else null
    }

    fun canSendCounter(): Boolean {
        val devices = devices ?: return false
        devices.forEach { device ->
            if (!device.newCounter.isNullOrEmpty() && !device.newDate.isNullOrEmpty()) {
                return true
            }
        }
        return false
    }

    fun getCounters(): ArrayList<CounterData> {
        val counters = ArrayList<CounterData>()
        devices?.forEach { device ->
            val counter = device.newCounter
            val date = device.newDate
            if (!counter.isNullOrEmpty() && !date.isNullOrEmpty()) {
                counters.add(CounterData(device.id, counter, date))
            }
        }
        return counters
    }

    /**
     * Linear scan; the first device with a matching id wins.
     */
    fun getDeviceById(id: Int): Device? {
        devices?.forEach {
            if (it.id == id) {
                return it
            }
        }
        return null
    }
}
