/*
 * Service entry whose icon is looked up by id, defaulting to 0, holding attachable organizations.
 */
package com.landeren.www.model

import com.google.gson.annotations.SerializedName

data class OrgService(
    val id: Int,
    @SerializedName("txt")
    val name: String
) {
    val icon: Int
        get() = AccountCardList.serviceIcons[id] ?: 0

    var orgs: ArrayList<Organization>? = null
}
