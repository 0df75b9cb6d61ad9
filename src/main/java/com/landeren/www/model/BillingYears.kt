/*
 * Pairs a nullable error with a nullable list of years given as strings.
 */
package com.landeren.www.model

data class BillingYears(
    val error: String?,
    val years: List<String>?
)
