/*
 * Bundles a nullable error with three identically shaped maps, each nested Short, Short, Byte to
 * String.
 */
package com.landeren.www.model

data class BillingPayment(
    val error: String?,
    val payment: Map<Short, Map<Short, Map<Byte, String>>>,
    val subsidy: Map<Short, Map<Short, Map<Byte, String>>>,
    val transcriptPay: Map<Short, Map<Short, Map<Byte, String>>>
)
