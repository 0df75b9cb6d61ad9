/*
 * One named info value, with alert false unless it is set.
 */
package com.landeren.www.model

data class AccountDataAdditionalInfo(
    val name: String,
    val value: String,
    val alert: Boolean = false
)
