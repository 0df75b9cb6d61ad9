/*
 * Pairs a nullable error with saldo, a map nested Short, Short, Byte to String.
 */
package com.landeren.www.model

data class BillingSaldo(
    val error: String?,
    val saldo: Map<Short, Map<Short, Map<Byte, String>>>
)
