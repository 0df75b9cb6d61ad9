/*
 * Shows organizations and their services in an expandable list, loading them through an
 * authenticated request unless onCreate restored a saved copy. Two arguments set the mode:
 * checking lets a child tap select that child in the adapter, and expanding chooses between
 * opening one group at a time and opening every group with no indicator. The action bar title
 * follows the selected organization. It is refreshed after the view is created and, in expanding
 * mode, whenever the adapter reports a change. On save, the list goes to shared preferences as
 * JSON, and onCreate reads it back before onCreateView decides whether to show it or load it.
 */
package com.landeren.www

import android.database.DataSetObserver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.github.kittinunf.fuel.json.FuelJson
import app.res.OrganizationsListAdapter
import app.ui.LoadingActivity
import com.landeren.www.model.OrgServices
import com.github.kittinunf.fuel.core.FuelError
import com.google.gson.Gson

class OrganizationsFragment : Fragment() {

    /**
     * The handlers take the fragment as a parameter, so every listener and callback passes this in
     * explicitly.
     */
    companion object {
        /**
         * Both flags go into the argument bundle so they survive recreation. onCreate reads them
         * back, and without arguments both stay true.
         */
        fun newInstance(expanding: Boolean, checking: Boolean): OrganizationsFragment {
            return OrganizationsFragment().also {
                it.arguments = bundleOf(
                    "expanding" to expanding,
                    "checking" to checking
                )
            }
        }

        /**
         * Results that arrive after the fragment was detached are dropped, because showList needs
         * a context and the view. On success the parsed list replaces organizations and the
         * adapter is rebuilt. On failure the request shows its own error.
         */
        private fun handleLoadResult(fragment: OrganizationsFragment, request: AuthenticatedRequest.GetOrgs, json: FuelJson?, error: FuelError?) {
            if (!fragment.isAdded) return

            (fragment.activity as LoadingActivity?)?.setLoading(false)
            if (error == null) {
                // json is only dereferenced when error is null, so a successful response is
                // expected to carry a body.
                fragment.organizations = OrgServices.fromJson(json!!)
                fragment.showList()
            } else {
                request.showError(error)
            }
        }

        /**
         * The tap is always reported as handled. Selection is forwarded to the adapter only in
         * checking mode.
         */
        private fun onChildClick(fragment: OrganizationsFragment, parent: ExpandableListView, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
            if (fragment.checking) {
                val adapter = parent.expandableListAdapter as OrganizationsListAdapter
                adapter.selectChild(groupPosition, childPosition)
            }

            return true
        }

        /**
         * Collapses every expanded group it finds, then expands the tapped group only if it was
         * closed before. Example: with group 2 open, tapping group 2 gives groupExpanded true, so
         * everything collapses and nothing reopens. Returning true suppresses the list's own
         * toggle.
         */
        private fun onGroupClick(fragment: OrganizationsFragment, parent: ExpandableListView, v: View?, groupPosition: Int, id: Long): Boolean {
            // This is read before the loop, because after the loop every group would look closed.
            val groupExpanded = parent.isGroupExpanded(groupPosition)
            for (i in 0 until parent.count) {
                if (fragment.expandableList.isGroupExpanded(i)) {
                    fragment.expandableList.collapseGroup(i)
                }
            }

            if (!groupExpanded) {
                parent.expandGroup(groupPosition)
            }
            return true
        }

        private fun onAdapterChanged(fragment: OrganizationsFragment) {
            fragment.updateTitle()
        }
    }

    private lateinit var expandableList: ExpandableListView
    /**
     * Stays null until it is loaded or restored, and showList asserts that it is set.
     */
    private var organizations: OrgServices? = null
    /**
     * Group index restored from the bundle, which showList reopens in expanding mode.
     */
    private var expandedGroup: Int? = null
    /**
     * These defaults only apply when the fragment has no arguments.
     */
    private var expanding = true
    private var checking = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The inflated layout root is the list itself and is also the view returned.
        expandableList = inflater.inflate(R.layout.organizations_list, container, false) as ExpandableListView
        expandableList.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
            onChildClick(this, parent, v, groupPosition, childPosition, id)
        }
        expandableList.setOnGroupClickListener { parent, v, groupPosition, id ->
            onGroupClick(this, parent, v, groupPosition, id)
        }

        // A list restored in onCreate is shown at once. Otherwise a load starts and showList runs
        // from its callback.
        if (organizations != null) {
            showList()
        } else {
            loadOrganizations()
        }

        // This runs even while loading, so the title is null until data arrives.
        updateTitle()

        return expandableList
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The bundle only keeps the preferences key; the list itself is stored in preferences
        outState.putString("organizations", "organizations")
        // The preference write uses apply, so it finishes asynchronously after this method
        // returns.
        val json = Gson().toJson(organizations)
        PreferencesProvider.preferences
                .edit()
                .putString("organizations", json)
                .apply()

        // Only the first expanded group is saved, which matches the one-open-group behavior. In
        // the other mode every group is reopened anyway.
        if (expanding) {
            for (i in 0 until expandableList.count) {
                if (expandableList.isGroupExpanded(i)) {
                    outState.putInt("expanded_group", i)
                    break
                }
            }
        }
    }

    /**
     * Both getters return null until organizations exist, or when nothing is selected.
     */
    fun selectedOrganizationId(): Int? {
        return organizations?.selectedOrganization()?.id
    }

    fun selectedServiceId(): Int? {
        return organizations?.selectedService()?.id
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            expanding = it.getBoolean("expanding")
            checking = it.getBoolean("checking")
        }

        savedInstanceState?.let {
            // The bundle holds the preference key. The JSON stored under it is parsed when
            // non-empty, then blanked so a later start does not reuse it.
            if (it.containsKey("organizations")) {
                val key = it.getString("organizations") ?: return
                val preferences = PreferencesProvider.preferences
                val json = preferences.getString(key, "") ?: return
                if (json.isNotEmpty()) {
                    organizations = OrgServices.fromJson(json)
                }
                preferences.edit().putString(key, "").apply()
            }
            if (it.containsKey("expanded_group")) {
                expandedGroup = it.getInt("expanded_group")
            }
        }
    }

    /**
     * This assumes the host is a LoadingActivity. handleLoadResult clears the spinner.
     */
    private fun loadOrganizations() {
        (activity as LoadingActivity).setLoading(true)

        val request = AuthenticatedRequest.GetOrgs(requireContext())
        request.execute { json, error -> handleLoadResult(this, request, json, error) }
    }

    /**
     * A new adapter is built on each call, so selection state comes from organizations and not
     * from the previous adapter.
     */
    private fun showList() {
        expandableList.setAdapter(OrganizationsListAdapter(requireContext(), organizations!!, checking))
        // Non-expanding mode opens every group and hides the indicator, leaving nothing to toggle.
        if (!expanding) {
            for (i in 0 until expandableList.count) {
                expandableList.expandGroup(i)
            }
            expandableList.setGroupIndicator(null)
        } else {
            expandedGroup?.let {
                expandableList.expandGroup(it)
            }
            @Suppress("ObjectLiteralToLambda")
            val adapter = expandableList.expandableListAdapter
            // An observer is registered on each new adapter, so data-set changes made through it
            // refresh the title.
            adapter.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    super.onChanged()
                    onAdapterChanged(this@OrganizationsFragment)
                }
            })
        }
    }

    private fun updateTitle() {
        // Nothing happens when the host activity has no support action bar.
        val actionBar = (activity as AppCompatActivity).supportActionBar ?: return
        actionBar.title = organizations?.selectedOrganization()?.name
    }
}
