/*
 * Holds billing figures as nested maps keyed by Short values, with a String key inside the sum
 * bill maps, ending in BillingCubePoint maps from Byte to String, plus an error text.
 */
package com.landeren.www.model

typealias BillingCubePoint = Map<Byte, String>

data class Billing(
    val error: String?,
    val cube: Map<Short, Map<Short, BillingCubePoint>>,
    val cubeDiscount: Map<Short, Map<Short, BillingCubePoint>>,
    val sumBill: Map<Short, Map<String, Map<Short, BillingCubePoint>>>,
    val sumBillDiscount: Map<Short, Map<String, Map<Short, BillingCubePoint>>>,
    val sumRecalc: Map<Short, Map<Short, BillingCubePoint>>,
    val transcriptBill: Map<Short, Map<Short, BillingCubePoint>>,
    val transcriptDiscount: Map<Short, Map<Short, BillingCubePoint>>,
    val transcriptRecalc: Map<Short, Map<Short, BillingCubePoint>>
)
