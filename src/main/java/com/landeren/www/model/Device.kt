/*
 * A device as read from server data; the two mutable fields below hold a new reading entered
 * locally.
 */
package com.landeren.www.model

data class Device(
    val id: Int,
    val name: String,
    val seal: String?,
    val devNum: String,
    val devPlace: String,
    val checkDate: String,
    val lastCounter: String?,
    val lastDate: String?,
    val capacity: Int?,
    val infoCd: String?,
    val cdAlert: Boolean,
    val cdBlock: Boolean,
    val minDate: String,
    val maxDate: String
) {
    /**
     * Devices only sends a reading when both of these are non-empty.
     */
    var newCounter: String? = null
    var newDate: String? = null
}
