/*
 * Pairs a device id and number with data, which only this class can set.
 */
package com.landeren.www.model

data class BillingCounter (
    val devId: String,
    val devNum: String
) {
    var data: Array<BillingCounterListData>? = null
        private set
}
