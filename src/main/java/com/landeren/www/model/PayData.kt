/*
 * Payment form field names read from JSON.
 */
package com.landeren.www.model

import com.google.gson.annotations.SerializedName

data class PayData(
    @SerializedName("sum_pay_field")
    val sumPayField: String?,
    @SerializedName("order_field")
    val orderField: String?
) {
    /**
     * This sits in the class body, so data-class equals, hashCode and copy ignore it.
     */
    var fields: Map<String, String>? = null
}
