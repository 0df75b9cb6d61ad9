/*
 * Holds a nullable error and a volume map that outside code can read but not assign.
 */
package com.landeren.www.model

data class BillingVolumeList(
    val error: String?
) {
    /**
     * Declared outside the constructor, so data-class equality and copy skip it.
     */
    var volume: Map<Short, Map<Byte, Array<BillingVolumeListData>>>? = null
        private set
}
