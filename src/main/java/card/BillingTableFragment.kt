/*
 * Shows one service's billing history from the account card as a scrollable table, with one row
 * per month and columns chosen by which kinds of data that service has. populateTable drives the
 * build: it sizes rows with computeRowHeight, replaces the table with setupTable, builds each
 * month's cells, then passes them to the adapter together with the titles from buildColumnTitles
 * and sets the list heights with resizeTableHeights. Tapping a highlighted cubes cell starts a
 * power-factor request, and the returned message opens in CubesInfoDialog. Tapping an underlined
 * month header shows that month's description in the same dialog. serviceId, set through
 * updateServiceId, picks the service that every lookup uses.
 */
package card

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Paint
import android.os.Bundle
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import app.ui.AccountCardFragment

import com.landeren.www.AbonApplication
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.NetworkCommand
import com.landeren.www.model.AccountCardList
import com.landeren.www.model.formatAsFloat
import ui.binding.FrameContainerBinding
import com.landeren.www.R
import com.evrencoskun.tableview.TableView
import com.evrencoskun.tableview.adapter.AbstractTableAdapter
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder
import com.evrencoskun.tableview.listener.ITableViewListener
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.text.SimpleDateFormat
import java.util.Calendar

class BillingTableFragment : AccountCardFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. setupTable uses safe calls on it, so a
     * table built without a view is never attached.
     */
    private var binding: FrameContainerBinding? = null
    /**
     * Set only by setupTable. The click listener and populateTable read it, so setupTable must run
     * before either of them touches the table.
     */
    private lateinit var billingTable: TableView
    private var serviceId: Short = 1
    /**
     * Pixel height of each row. computeRowHeight sets it before setupTable creates the adapter,
     * and the view holders and resizeTableHeights read it.
     */
    private var rowHeight = 0

    /**
     * "LLL" gives the stand-alone month name in the app's locale, so a row header reads like a
     * short month name followed by the year.
     */
    private val monthFormat =
        SimpleDateFormat("LLL yyyy", AbonApplication.getLocale())

    /**
     * Null or empty text becomes a single space so the cell still takes up room. The highlight is
     * kept only when there is real text: highlighted=true with "" gives isHighlighted false.
     */
    private open class TableCell(str: String?, highlighted: Boolean = false) {
        private val text = if (str.isNullOrEmpty()) " " else str
        val isHighlighted = highlighted && (!str.isNullOrEmpty())

        fun getText() = text
    }

    /**
     * A null or blank value stays null and shows as a blank cell. Any other value goes through
     * formatAsFloat with 2 decimals.
     */
    private class FormattedCell(str: String?)
        : TableCell(if (!str.isNullOrEmpty()) str.formatAsFloat(2) else null)

    /**
     * Wraps the cell_data text view that bindCell fills.
     */
    private class CellHolder(itemView: View) :
        AbstractViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.cell_data)
    }

    private class ColumnHeaderHolder(itemView: View) :
        AbstractViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.column_header)
    }

    private class RowHeaderHolder(itemView: View) :
        AbstractViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.row_header)
        /**
         * Filled by bindRowHeader each time the holder is bound. onRowHeaderClicked reads it, so a
         * click shows the description of the month this holder was last bound to.
         */
        var description: Spanned? = null
    }

    /**
     * Column headers are the category titles from buildColumnTitles. Row headers are month labels,
     * and each cell row holds one month. The cell order in populateTable must match the title
     * order in buildColumnTitles column for column.
     */
    private inner class TableViewAdapter : AbstractTableAdapter<String, String, TableCell>() {
        /**
         * Alternating row backgrounds. Row 0 gets band 1, row 1 gets band 2, row 2 gets band 1
         * again. Reading activity!! requires the fragment to be attached when the adapter is
         * created.
         */
        private val bandColor = intArrayOf(
            ContextCompat.getColor(activity!!, R.color.tableBand1Bg),
            ContextCompat.getColor(activity!!, R.color.tableBand2Bg)
        )

        override fun onBindRowHeaderViewHolder(
            holder: AbstractViewHolder,
            str: String?,
            rowPosition: Int
        ) {
            bindRowHeader(holder, str, rowPosition)
        }

        /**
         * Every part of the table uses a single view type, 0, so all holders of a kind can be
         * recycled interchangeably.
         */
        override fun getRowHeaderItemViewType(row: Int) = 0

        override fun onCreateCornerView(parent: ViewGroup): View =
            LayoutInflater.from(context).inflate(R.layout.table_corner, null, false)

        override fun getColumnHeaderItemViewType(column: Int) = 0

        override fun getCellItemViewType(column: Int) = 0

        override fun onCreateColumnHeaderViewHolder(parent: ViewGroup, viewType: Int) =
            ColumnHeaderHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.table_column_header,
                    parent, false
                )
            )

        /**
         * Forcing the cell height to rowHeight keeps cell rows level with the row headers, which
         * get the same height below.
         */
        override fun onCreateCellViewHolder(parent: ViewGroup, viewType: Int) =
            CellHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.table_cell,
                    parent, false
                ) as FrameLayout
            ).apply {
                itemView.layoutParams.height = rowHeight
            }

        override fun onBindColumnHeaderViewHolder(
            holder: AbstractViewHolder,
            str: String?,
            columnPosition: Int
        ) {
            bindColumnHeader(holder, str, columnPosition)
        }

        override fun onBindCellViewHolder(
            holder: AbstractViewHolder,
            cell: TableCell?,
            columnPosition: Int,
            rowPosition: Int
        ) {
            bindCell(holder, cell, columnPosition, rowPosition)
        }

        override fun onCreateRowHeaderViewHolder(parent: ViewGroup, viewType: Int) =
            RowHeaderHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.table_row_header,
                    parent, false
                ) as FrameLayout
            ).apply {
                itemView.layoutParams.height = rowHeight
            }

        /**
         * A null cell or a holder of another type binds nothing. Both branches set the underline
         * flag and the text color because a recycled holder keeps whatever the previous cell left
         * on it.
         */
        private fun bindCell(
            holder: AbstractViewHolder,
            cell: TableCell?,
            columnPosition: Int,
            rowPosition: Int
        ) = cell?.let {
                (holder as? CellHolder)?.apply {
                    textView.text = cell.getText()
                    if (cell.isHighlighted) {
                        textView.paintFlags = textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                        textView.setTextColor(ContextCompat.getColor(
                            textView.context, R.color.tableNonZeroText))
                    } else {
                        textView.paintFlags = textView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                        textView.setTextColor(ContextCompat.getColor(
                            textView.context, R.color.tableZeroText))
                    }

                    // The band is chosen by row only, so all cells of one month share a
                    // background.
                    itemView.setBackgroundColor(
                        bandColor[rowPosition % bandColor.size])
                    itemView.requestLayout()
                }
            }

        private fun bindColumnHeader(
            holder: AbstractViewHolder,
            columnHeader: String?,
            columnPosition: Int
        ) = columnHeader?.let {
                (holder as? ColumnHeaderHolder)?.apply {
                    textView.text = columnHeader
                    itemView.requestLayout()
                }
            }

        /**
         * The description is loaded before the text is styled. An underline and the non-zero color
         * mark headers that have a description, which are the only ones onRowHeaderClicked acts
         * on.
         */
        private fun bindRowHeader(
            holder: AbstractViewHolder,
            rowHeader: String?,
            rowPosition: Int
        ) = rowHeader?.let {
                (holder as? RowHeaderHolder)?.apply {
                    description = loadRowDescription(rowPosition)
                    textView.text = rowHeader
                    if (description.isNullOrEmpty()) {
                        textView.paintFlags = textView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                        textView.setTextColor(ContextCompat.getColor(
                            textView.context, R.color.tableZeroText))
                    } else {
                        textView.paintFlags = textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                        textView.setTextColor(ContextCompat.getColor(
                            textView.context, R.color.tableNonZeroText))
                    }
                }
            }
    }

    /**
     * Only a single cell click and a single row header click do anything. Every other gesture is
     * an empty override.
     */
    private inner class TableListener : ITableViewListener {
        override fun onColumnHeaderClicked(columnHeaderView: RecyclerView.ViewHolder, position: Int) {}

        override fun onCellDoubleClicked(cellView: RecyclerView.ViewHolder, columnPosition: Int, rowPosition: Int) {}

        override fun onColumnHeaderDoubleClicked(columnHeaderView: RecyclerView.ViewHolder, position: Int) {}

        override fun onRowHeaderDoubleClicked(rowHeaderView: RecyclerView.ViewHolder, position: Int) {}

        override fun onColumnHeaderLongPressed(columnHeaderView: RecyclerView.ViewHolder, position: Int) {}

        override fun onRowHeaderLongPressed(rowHeaderView: RecyclerView.ViewHolder, position: Int) {}

        override fun onCellClicked(cellView: RecyclerView.ViewHolder, columnPosition: Int, rowPosition: Int) {
            // The cast holds because setupTable always installs a TableViewAdapter. Only cubes
            // cells can be highlighted, and only when billings.hasCubesInfo is true.
            val cell = (billingTable.adapter as TableViewAdapter).getCellItem(
                columnPosition, rowPosition
            )

            if (cell?.isHighlighted == true) {
                // rowPosition is the 0-based month index, which showCubesDialog turns into both a
                // Calendar month and a 1-based data month.
                showCubesDialog(rowPosition)
            }
        }

        override fun onRowHeaderClicked(rowHeaderView: RecyclerView.ViewHolder, position: Int) {
            (rowHeaderView as? RowHeaderHolder)?.apply {
                description?.let { showDescriptionDialog(it) }
            }
        }

        override fun onCellLongPressed(cellView: RecyclerView.ViewHolder, columnPosition: Int, rowPosition: Int) {}
    }

    /**
     * Shows a Spanned message with an OK button. It serves both row descriptions and power-factor
     * replies. The text goes through the fragment arguments under "string_data", so it is still
     * there when the dialog is recreated.
     */
    class CubesInfoDialog : DialogFragment() {
        companion object {
            fun newInstance(data: Spanned) = CubesInfoDialog().apply {
                arguments = bundleOf(
                    "string_data" to data
                )
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val layoutInflater =
                requireContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)
                        as LayoutInflater

            return layoutInflater.inflate(
                R.layout.cubes_info, null).apply {
                    // Without the "string_data" argument, the text view keeps whatever the
                    // cubes_info layout gives it.
                    arguments?.takeIf {
                        it.containsKey("string_data")
                    }?.apply {
                        findViewById<TextView>(R.id.cubes_info_text)
                            .setText(getCharSequence("string_data") as Spanned)
                    }

                }.let {
                    // A null listener on the positive button means OK only dismisses the dialog.
                    AlertDialog.Builder(context)
                        .setView(it)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                }
        }
    }

    /**
     * Notified around the power-factor request. showCubesDialog looks it up on the parent fragment
     * first, then on the activity, and skips the calls if neither implements it.
     */
    interface CubesListener {
        fun onLoadStart()

        fun onLoadFinished()
    }

    /**
     * Every call throws away the previous table and adapter and inflates new ones, so repeated
     * populateTable calls never add data to an old table.
     */
    private fun setupTable() {
        binding?.frame?.removeAllViews()
        val tableView = LayoutInflater.from(context).inflate(
            R.layout.billing_table, null) as TableView

        tableView.setTableViewListener(TableListener())
        tableView.setAdapter(TableViewAdapter())
        tableView.setIgnoreSelectionColors(true)
        tableView.setHasFixedWidth(false)

        // Scrolls to the first column once, after the first layout pass, then removes itself so
        // later layouts do not reset the user's horizontal scroll.
        tableView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                billingTable.scrollToColumnPosition(0)
                tableView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Detaches the library's vertical scroll listener from both the cell list and the row
        // header list. resizeTableHeights then makes both lists tall enough to show every month.
        tableView.cellRecyclerView.removeOnItemTouchListener(tableView.verticalRecyclerViewListener)
        tableView.rowHeaderRecyclerView.removeOnItemTouchListener(tableView.verticalRecyclerViewListener)

        // Assigned before the first layout, so the global layout listener above finds billingTable
        // already pointing at this tableView.
        billingTable = tableView
        binding?.frame?.addView(tableView)
    }

    /**
     * Starts from the table_row_height dimension and grows it only when the service has volume
     * columns. The height is scaled by the most lines any month's counter volume has. Example: a
     * base of 100 px with a 5-line volume gives (100/3)*5 = 33*5 = 165 px, because of integer
     * division.
     */
    private fun computeRowHeight() {
        rowHeight = resources.getDimension(R.dimen.table_row_height).toInt()

        getAccountCard()?.billings?.let { billings ->
            if (!billings.hasVolume(serviceId))
                return

            // rows grow to fit multi-line counter volumes
            var maxLines = 3
            billings.let { b ->
                for (month in 1..b.maxMonth()) {
                    b.getCounterVolume(month.toByte())
                        .split("\n")
                        .let { if (it.size > maxLines) maxLines = it.size }
                }
            }

            // maxLines starts at 3, so volumes with fewer lines never shrink the base height.
            if (maxLines > 3)
                rowHeight = (rowHeight / 3) * maxLines
        }
    }

    /**
     * Returns an empty list when there are no billings. Every add here must match, in order and
     * condition, an add of a cell in populateTable.
     */
    private fun buildColumnTitles(): List<String> = arrayListOf<String>().apply {
        getAccountCard()?.billings?.let { billings ->
            add(getString(R.string.people))
            add(getString(R.string.saldo_before_payments))

            if (billings.hasVolume(serviceId)) {
                add(getString(R.string.previous))
                add(getString(R.string.counter_value))
                add(getString(R.string.volume))
            }

            if (billings.hasCubes(serviceId)) {
                add(getString(R.string.cubes))
            }

            if (billings.hasCubesDiscount(serviceId)) {
                add(getString(R.string.cubes_discount))
            }

            // the total is shown when billing is split by entity, discounted or recalculated
            val serviceList = billings.getBillingEnt(serviceId)
            var hasDiscount = false
            // With several entities, each one gets its own billing column and, if there are
            // discounts, its own discount column. For entities A and B that is "billing\nA",
            // "discount\nA", "billing\nB", "discount\nB". The total column is then added even when
            // there is no discount.
            if (serviceList.size > 1) {
                serviceList.forEach {
                    add(getString(R.string.billing) + "\n" + it)
                    if (billings.hasDiscount(serviceId))
                        add(getString(R.string.discount) + "\n" + it)
                }
                hasDiscount = true
            } else {
                add(getString(R.string.billing))
                if (billings.hasDiscount(serviceId)) {
                    add(getString(R.string.discount))
                    hasDiscount = true
                }
            }

            if (billings.hasRecalc(serviceId)) {
                add(getString(R.string.recalc))
                hasDiscount = true
            }

            if (hasDiscount)
                add(getString(R.string.total_billed))

            add(getString(R.string.billing_payments))

            if (billings.hasSubsidy(serviceId))
                add(getString(R.string.subsidy))

            add(getString(R.string.saldo))
        }
    }

    private fun loadRowDescription(row: Int): Spanned? {
        getAccountCard()?.billings?.let {
            // Row 0 is month 1, so the row is shifted by one before the byte conversion.
            return it.getDescription(serviceId, (row+1).toByte())
        }

        return null
    }

    private fun showDescriptionDialog(data: Spanned) {
        // Any throwable from showing the dialog, for example showing it after the fragment state
        // was saved, is sent to Crashlytics instead of crashing the app.
        try {
            CubesInfoDialog.newInstance(data).show(
                childFragmentManager, "row_info")
        } catch (ex: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    private fun showCubesDialog(row: Int) {
        // Does nothing unless the billings carry cubes info. This is the same flag that highlights
        // the cubes cells in the first place.
        if (getAccountCard()?.billings?.hasCubesInfo == true) {
            val cubesListener = (parentFragment as? CubesListener)
                ?: (activity as? CubesListener)
            // Calendar months are 0-based, so the row index is used as the month directly. Row 2
            // gives the 1st of March of the chosen year. The cubes value below uses row+1, the
            // 1-based month.
            val cal = Calendar.getInstance().apply {
                set(getAccountCard()!!.billings!!.chosenYear!!.toInt(), row, 1)
            }
            cubesListener?.onLoadStart()
            // An empty date string is sent if date2str returns null, and "0" is sent as the cubes
            // value if that month has none.
            AuthenticatedRequest.GetPowerFactors(
                getAccountCard()!!.id,
                AccountCardList.date2str(cal.time) ?: "",
                getAccountCard()!!
                        .billings!!
                        .getCubes(serviceId, (row + 1).toByte()) ?: "0",
                requireContext())
                .execute { response, error ->
                    if (isAdded) {
                        // onLoadFinished and the dialog run only while isAdded is true. If it is
                        // false, onLoadStart gets no matching finish call.
                        cubesListener?.onLoadFinished()
                        // On an error, a failed response, or a null message, no dialog appears.
                        // The listener still gets onLoadFinished.
                        if (error == null && NetworkCommand.isSuccess(response)) {
                            NetworkCommand.getMessage(response)?.let {
                                showDescriptionDialog(it)
                            }
                        }
                    }
                }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is kept so setupTable can swap the table inside the frame container.
        val b = FrameContainerBinding.inflate(
            inflater, container, false)
        binding = b
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding makes any later setupTable leave the frame alone until a new view
        // is created.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The table is rebuilt every time a view is created, using the current serviceId.
        populateTable()
    }

    private fun resizeTableHeights(maxMonth: Byte) {
        // This uses the system display density truncated to an integer, so 2.75 becomes 2.
        val density = Resources.getSystem().displayMetrics.density.toInt()

        // Both lists get a height of maxMonth * (rowHeight + density). For example, 12 months at
        // 90 px with density 2 give 12 * 92 = 1104 px.
        billingTable.rowHeaderRecyclerView.layoutParams
            .height = rowHeight * maxMonth + (density * maxMonth)
        billingTable.cellRecyclerView.layoutParams
            .height = rowHeight * maxMonth + (density * maxMonth)
    }

    /**
     * Public so the table can be rebuilt after updateServiceId. It needs the fragment attached,
     * because computeRowHeight and the adapter read resources and the activity.
     */
    fun populateTable() {
        computeRowHeight()
        setupTable()
        val cellRows = ArrayList<ArrayList<TableCell>>()
        val rowTitles = ArrayList<String>()

        getAccountCard()?.billings?.chosenYear?.let { chosenYear ->
            val cal = Calendar.getInstance()

            // The year and month of operdate as a pair. The pair is null when operdate does not
            // parse, and then the balance override below never applies.
            val acc = AccountCardList.str2date(
                getAccountCard()!!.billings!!.operdate)?.apply {
                    cal.time = this
                }?.let {
                    cal.get(Calendar.YEAR).toShort() to
                        (cal.get(Calendar.MONTH)+1).toByte()
                    }

            cal.set(Calendar.YEAR, chosenYear.toInt())
            // Day 1 is set before the month is changed in the loop. If a day like the 31st were
            // left in place, a shorter month would roll into the next one and get the wrong label.
            cal.set(Calendar.DATE, 1)
            // chosenYear came from these same billings, so the billings are present here.
            val billings = getAccountCard()?.billings!!
            val maxMonth = billings.maxMonth()
            // Month labels and the operating-month check use billings.chosenYear. The data lookups
            // use this fragment's serviceId.
            for (monthNumber in 1..maxMonth) {
                cal.set(Calendar.MONTH, monthNumber - 1)
                rowTitles.add(monthFormat.format(cal.time))
                val month = monthNumber.toByte()

                cellRows.add(arrayListOf<TableCell>().apply {
                    // The order and count of cells below must stay in step with buildColumnTitles, or
                    // values land under the wrong titles.
                    add(TableCell(str = billings.getPeopleCount(month)))
                    add(FormattedCell(billings.getOldSaldo(serviceId, month)))
                    if (billings.hasVolume(serviceId)) {
                        add(TableCell(str = billings.getOldCounter(month)))
                        add(TableCell(str = billings.getCounter(month)))
                        add(TableCell(str = billings.getCounterVolume(month)))
                    }

                    if (billings.hasCubes(serviceId)) {
                        // Cubes cells are highlighted whenever hasCubesInfo is true, which makes
                        // them clickable through onCellClicked.
                        billings.getCubes(serviceId, month).let { cubes ->
                            add(TableCell(str = cubes,
                                highlighted = getAccountCard()?.billings?.hasCubesInfo ?: false))
                        }
                    }

                    if (billings.hasCubesDiscount(serviceId)) {
                        add(TableCell(str = billings.getCubesDiscount(serviceId, month)))
                    }

                    // A total column follows whenever there are several entities, a discount, or a
                    // recalculation, matching the rule in buildColumnTitles.
                    var hasDiscount = false
                    val serviceList = billings.getBillingEnt(serviceId)
                    if (serviceList.size > 1) {
                        serviceList.forEach {
                            add(FormattedCell(
                                str = billings.getBilling(serviceId, it, month)))

                            if (billings.hasDiscount(serviceId)) {
                                add(FormattedCell(
                                    str = billings.getDiscount(serviceId, it, month)))
                            }
                        }
                        hasDiscount = true
                    } else {
                        add(FormattedCell(
                            str = billings.getBilling(serviceId, month)))

                        if (billings.hasDiscount(serviceId)) {
                            add(FormattedCell(
                                str = billings.getDiscount(serviceId, month)))

                            hasDiscount = true
                        }
                    }

                    if (billings.hasRecalc(serviceId)) {
                        add(FormattedCell(str = billings.getRecalc(serviceId, month)))

                        hasDiscount = true
                    }

                    if (hasDiscount) {
                        add(FormattedCell(str = billings.totalBilled(serviceId, month)))
                    }

                    add(FormattedCell(str = billings.getPayment(serviceId, month)))

                    if (billings.hasSubsidy(serviceId)) {
                        add(FormattedCell(str = billings.getSubsidy(serviceId, month)))
                    }

                    // for a single service, the operating month shows the current account balance
                    add(
                        FormattedCell(
                            billings.getSaldo(
                                serviceId, month
                            ).let { saldo ->
                                if ((billings.services?.size ?: 0) == 1 && acc?.let {
                                        it.first == chosenYear &&
                                            it.second == month } == true)
                                    // If accountData or its saldo is null, the cell falls back to
                                    // the billing balance for that month.
                                    getAccountCard()!!.accountData?.saldo?.let {
                                        it.toString()
                                    } ?: saldo
                                else
                                    saldo
                            }
                        )
                    )
                })
            }

            // The titles come from buildColumnTitles with the same serviceId, so the header count
            // matches the cells built above.
            billingTable.adapter?.let { adapter ->
                adapter.setAllItems(
                    buildColumnTitles(), rowTitles, cellRows
                )
            }

            // This runs only when a chosen year exists. Otherwise the lists keep their layout
            // heights and the view is hidden below.
            resizeTableHeights(maxMonth)
        }

        view?.apply {
            // cellRows stays empty when there are no billings, no chosen year, or no months, and
            // the view is then hidden.
            visibility = if (cellRows.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    fun updateServiceId(id: Short) {
        // This only stores the service id. The table keeps its old data until populateTable runs again.
        serviceId = id
    }
}
