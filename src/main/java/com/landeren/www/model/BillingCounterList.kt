/*
 * Pairs a nullable error with a counters array that outside code can read but not assign.
 */
package com.landeren.www.model

data class BillingCounterList(
    val error: String?
) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     */
    var counters: Array<BillingCounter>? = null
        private set
}
