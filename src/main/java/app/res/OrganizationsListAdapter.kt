/*
 * Shows organizations in an expandable list, grouped by OrgService, where each child is one
 * Organization. A child with nested organizations is shown as a row plus a grid RecyclerView run
 * by the inner OrganizationAdapter; any other child is a simple row that is highlighted when
 * selected. Both adapters read and change the same orgServices selection flags. selectChild and
 * clicks in the nested grid clear every selection before setting one, then refresh the lists so
 * highlights follow the flags.
 */
package app.res

import com.landeren.www.R
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.landeren.www.model.OrgService
import com.landeren.www.model.OrgServices
import com.landeren.www.model.Organization
import ui.binding.SingleTextRowBinding

class OrganizationsListAdapter(
    private val context: Context,
    private val orgServices: OrgServices,
    private val selectable: Boolean
) : BaseExpandableListAdapter() {

    override fun getChild(groupPosition: Int, childPosition: Int): Organization? {
        return orgServices[groupPosition].orgs?.get(childPosition)
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Returns 0 when the group has no orgs list or the organization has no id.
        return orgServices[groupPosition].orgs?.get(childPosition)?.id?.toLong() ?: 0
    }

    override fun getChildView(
        groupPosition: Int, childPosition: Int,
        isLastChild: Boolean, convertView: View?, parent: ViewGroup?
    ): View? {
        val child = getChild(groupPosition, childPosition)
        // A view is reused only when its tag matches the kind of row needed, so a simple row is
        // never bound as a list row or the other way round.
        return if ((child?.organizations?.size ?: 0) > 0) {
            if (convertView != null && convertView.tag == ViewType.List) {
                child?.let {
                    bindOrganization(convertView, it)
                    val recycler = convertView.findViewById<RecyclerView>(R.id.recyclerViewAsSubList)
                    bindNestedList(recycler, it)
                }
                return convertView
            }
            val childLayout = createChildLayout(child, parent)
            childLayout.tag = ViewType.List
            return childLayout
        } else {
            // A missing child still gets an inflated simple row, shown empty and unhighlighted.
            val view = if (convertView != null && convertView.tag == ViewType.Simple) convertView else
                LayoutInflater.from(context).inflate(R.layout.organization_item, parent, false).apply {
                    tag = ViewType.Simple
                }
            child?.let {
                bindOrganization(convertView = view, organization = it)
            }
            view.findViewById<LinearLayout>(R.id.contentRow).background =
                if (child?.selected == true) {
                    ContextCompat.getDrawable(context, R.drawable.selected_item_background)
                } else
                    null

            return view
        }
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return orgServices[groupPosition].orgs?.size ?: 0
    }

    override fun getGroup(groupPosition: Int): OrgService = orgServices[groupPosition]

    override fun getGroupCount(): Int = orgServices.size

    override fun getGroupId(groupPosition: Int): Long = orgServices[groupPosition].id.toLong()

    override fun getGroupView(
        groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?
    ): View {
        val description = getGroup(groupPosition).name

        // A recycled group view is rebound in place; the first value passed to
        // setCompoundDrawablesWithIntrinsicBounds is the group's icon resource, placed left of the
        // name.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.organization_group, parent, false)
        view.findViewById<TextView>(R.id.textViewGroup).apply {
            setTypeface(null, Typeface.BOLD)
            text = description
            setCompoundDrawablesWithIntrinsicBounds(getGroup(groupPosition).icon, 0, 0, 0)
        }
        return view
    }

    override fun hasStableIds() = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    private fun createChildLayout(
        organization: Organization?,
        parent: ViewGroup?
    ): View {
        // Called only when no reusable list row exists, so each new list row gets its own layout
        // manager and pre-draw listener.
        val child = LayoutInflater.from(context).inflate(R.layout.organization_items_list, parent, false)
        val recycler = child.findViewById<RecyclerView>(R.id.recyclerViewAsSubList)
        val context = recycler.context
        recycler.layoutManager =
            GridLayoutManager(context, computeSpanCount(recycler))
        // Recompute the column count once the list has its real width
        recycler.viewTreeObserver.addOnPreDrawListener {
            val spanCount = computeSpanCount(recycler)
            (recycler.layoutManager as GridLayoutManager).setSpanCount(spanCount)
            // Returning true lets the pending draw go ahead; the span count is recomputed before
            // every draw of this view.
            true
        }
        organization?.let { o ->
            bindOrganization(child, o)
            bindNestedList(recycler, o)
        }
        return child
    }

    /**
     * Gives one column per 250 dp of width, at least one. Before layout the view width is 0, so
     * the screen width is used. For example, 1080 px at density 2.75 is about 393 dp, which gives
     * 1 column.
     */
    private fun computeSpanCount(view: View): Int {
        val dm = context.resources.displayMetrics
        val width = if (view.width == 0) dm.widthPixels else view.width
        val minimumColumnWidth = 250
        val spanCount = (width / dm.density / minimumColumnWidth).toInt()
        return if (spanCount < 1) 1 else spanCount
    }

    private fun bindNestedList(
        view: RecyclerView,
        organization: Organization
    ) {
        // A new OrganizationAdapter is set on every bind. The list first scrolls to the position
        // equal to the item count, then to the first selected item if there is one.
        view.adapter = OrganizationAdapter(organization)
        view.scrollToPosition(view.adapter!!.itemCount)
        val position = (view.adapter as OrganizationAdapter).findSelectedPosition()
        position?.let { view.scrollToPosition(it) }
    }

    /**
     * Only a child with no nested organizations becomes selected; for any other child the call
     * just clears all selections and refreshes.
     */
    fun selectChild(groupPosition: Int, childPosition: Int) {
        orgServices.unSelectAll()
        val orgs = orgServices[groupPosition].orgs
        val selectedChild = orgs?.get(childPosition)
        if (selectedChild?.organizations.isNullOrEmpty()) {
            selectedChild?.selected = true
        }
        notifyDataSetChanged()
    }

    private fun bindOrganization(convertView: View, organization: Organization) {
        convertView.findViewById<TextView>(R.id.textViewRow).text = organization.name
        val imageView = convertView.findViewById<ImageView>(R.id.organizationImage)
        // Base64.decode throws on malformed input. If the bytes are not a decodable image,
        // BitmapFactory returns null, so the view stays visible but shows no bitmap.
        if (organization.base64Image.isNullOrEmpty()) {
            imageView.visibility = View.GONE
        } else {
            val imageBytes = Base64.decode(organization.base64Image, Base64.DEFAULT)
            val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            imageView.setImageBitmap(decodedImage)
            imageView.visibility = View.VISIBLE
        }
    }

    /**
     * Lists one organization's nested organizations, one text row per entry, and reads and changes
     * the outer adapter's orgServices and selectable.
     */
    inner class OrganizationAdapter(private val organization: Organization) :
        RecyclerView.Adapter<OrganizationAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val binding: SingleTextRowBinding = SingleTextRowBinding.bind(view)

            fun bind(organization: Organization?) {
                with(binding) {
                    textView.text = organization?.name
                    itemView.isSelected = organization?.selected == true
                    // Clicks change selection only when selectable, and refresh both lists.
                    itemView.setOnClickListener {
                        if (selectable) {
                            orgServices.unSelectAll()
                            organization?.selected = true
                            notifyDataSetChanged()
                            this@OrganizationsListAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.single_text_row, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return organization.organizations?.size ?: 0
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(organization.organizations?.get(position))
        }

        /**
         * Finds position of selected item in organization list
         * @return the position of selected item, or null if it is not found
         */
        fun findSelectedPosition(): Int? {
            // Returns the index of the first selected entry, so if several entries are flagged,
            // the later ones are ignored.
            repeat(organization.organizations?.size ?: 0) {
                if (organization.organizations!![it].selected) return it
            }
            return null
        }
    }

    /**
     * Stored as a view tag to tell the two child row layouts apart when views are recycled.
     */
    private enum class ViewType {
        Simple, List
    }
}
