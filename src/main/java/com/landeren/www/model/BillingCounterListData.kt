/*
 * Immutable record of one counter value with its date, reason and exchangeFund byte.
 */
package com.landeren.www.model

data class BillingCounterListData(
    val counter: Double,
    val onDate: String,
    val reason: String,
    val exchangeFund: Byte
)
