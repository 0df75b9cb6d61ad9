package com.landeren.www.model

import Y2.c_2

data class AccountCard(
    val id: Int,
    @c_2("id_serv") val serviceId: Int,
    @c_2("id_org") val orgId: Int,
    val account: String,
    val fio: String,
    val address: String,
    val organization: String,
    @c_2("parent_organization") val parentOrganization: String?,
    @c_2("id_parent_organization") val parentOrgId: String?,
    val currency: String,
    @c_2("checkterm_info") val checktermInfo: Boolean = false,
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

    fun reset() {
        billings = null
        saldoServices = null
    }

    val serviceIcon get() = AccountCardList.serviceIcons[serviceId] ?: 0
}
