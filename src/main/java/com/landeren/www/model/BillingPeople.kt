/*
 * Pairs a nullable error with peoples, a map nested Short then Byte to String.
 */
package com.landeren.www.model

data class BillingPeople(
    val error: String?,
    val peoples: Map<Short, Map<Byte, String>>
)
