/*
 * Immutable record holding a device id and number, two cube readings and exchangeFund.
 */
package com.landeren.www.model

data class BillingVolumeListData(
    val devId: Int,
    val devNum: String,
    val oldCube: Double,
    val cube: Double,
    val exchangeFund: Byte
)
