/*
 * Holds one account card as parsed by Gson, with @SerializedName mapping snake_case JSON keys to
 * the constructor properties. The mutable sections outside the constructor are not part of
 * equality and are filled in after parsing.
 */
package com.landeren.www.model

import com.google.gson.annotations.SerializedName

data class AccountCard(
    val id: Int,
    @SerializedName("id_serv") val serviceId: Int,
    @SerializedName("id_org") val orgId: Int,
    val account: String,
    val fio: String,
    val address: String,
    val organization: String,
    @SerializedName("parent_organization") val parentOrganization: String?,
    @SerializedName("id_parent_organization") val parentOrgId: String?,
    val currency: String,
    @SerializedName("checkterm_info") val checktermInfo: Boolean = false,
) {
    var accountData: AccountData? = null

    var billings: Billings? = null

    var devices: Devices? = null

    var tickets: Tickets? = null

    var accountMenu: Map<String, Boolean>? = null

    var saldoServices: SaldoServices? = null

    var paymentMagazines: Magazines? = null

    var paymentOrders: Orders? = null

    var cardContent: List<@JvmSuppressWildcards CardContent>? = null

    /**
     * Clears only billings and saldoServices, so the other sections keep their loaded values.
     */
    fun reset() {
        billings = null
        saldoServices = null
    }

    /**
     * Computed on every access; a serviceId missing from the map yields 0.
     */
    val serviceIcon get() = AccountCardList.serviceIcons[serviceId] ?: 0
}
