/*
 * Models an organization tree deserialized by Gson. Each node carries child organizations and a
 * selection flag, and both methods recurse through the children.
 */
package com.landeren.www.model

import com.google.gson.annotations.SerializedName

data class Organization(
    @SerializedName("id_org")
    val id: Int,
    @SerializedName("organization_txt")
    val name: String,
    @SerializedName("images")
    val base64Image: String?
) {
    @SerializedName("orgs")
    var organizations: ArrayList<Organization>? = null

    var selected: Boolean = false //false for default!

    fun unSelectAll() {
        selected = false
        for (i in 0 until (organizations?.size ?: 0)) {
            organizations?.get(i)?.unSelectAll()
        }
    }

    /**
     * Preorder search: a selected parent wins over its children, and null means no node in the
     * subtree is selected.
     */
    fun selectedOrganization(): Organization? {
        if (selected) return this
        organizations?.forEach { organization: Organization ->
            val selectedOrganization = organization.selectedOrganization()
            if (selectedOrganization != null) {
                return selectedOrganization
            }
        }
        return null
    }
}
