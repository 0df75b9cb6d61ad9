/*
 * Shows the account cards held in AccountCardList as a grid of summary cards and passes taps to
 * the hosting context. The adapter reads that shared list directly, so callers change the list and
 * then call updateList, which creates the adapter once and afterwards only notifies it. The column
 * count is set once the recycler view has a width. Each holder fills in account details, balance
 * text, news HTML with site-relative links made absolute, and the organization line. onAttach sets
 * baseUrl and the click listener, so it must run before any item is bound.
 */
package app.billing.chart

import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.landeren.www.R
import com.landeren.www.NetworkCommand
import com.landeren.www.model.AccountCard
import com.landeren.www.model.AccountCardList
import kotlin.math.abs
import ui.binding.CardSummaryBinding
import ui.binding.RecyclerListBinding

class CardListFragment: Fragment() {

    /**
     * Host contexts must implement this; onAttach throws otherwise.
     */
    interface OnCardClickListener {
        fun onCardClick(card: AccountCard)
    }

    private var binding: RecyclerListBinding? = null
    private var listener: OnCardClickListener? = null

    /**
     * Holds the site address without a trailing slash, set in onAttach and put in front of
     * relative links.
     */
    private lateinit var baseUrl: String

    /**
     * Gives one column per full 400 dp of width, with at least one: 1080 px at density 2.625 is
     * about 411 dp, so 1 column; 2560 px at density 2 is 1280 dp, so 3 columns.
     */
    private fun calculateColumnCount(): Int {
        val metrics = resources.displayMetrics

        // Uses the view's width once it is nonzero, and falls back to the full screen width
        // before that.
        val width = if ((view?.width ?: 0) == 0) metrics.widthPixels else requireView().width

        val columns = (width / metrics.density / 400).toInt()
        return if (columns < 1) 1 else columns
    }

    inner class CardViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val binding = CardSummaryBinding.bind(itemView).also {
            it.infoView.movementMethod = LinkMovementMethod.getInstance()
        }

        fun bind(item: AccountCard) {
            binding.titleView.run { this.text = item.account }
            binding.entryTwo.value = item.fio
            binding.entryOne.value = item.address

            binding.titleView.run {
                setCompoundDrawablesWithIntrinsicBounds(item.serviceIcon, 0, 0, 0)
            }

            binding.subtitleView.run {
                // Red is the default color and stays for a positive balance due.
                setTextColor(ContextCompat.getColor(activity!!, android.R.color.holo_red_dark))

                text = item.accountData?.run {
                    // Balance text is built only when there is no error text and saldo is present;
                    // otherwise a bare line break is shown. A null accountData leaves the text
                    // null.
                    if (((error == null) || (error.length <= 0)) && saldo != null) {
                        when {
                            (saldo <= 0) -> {
                                setTextColor(ContextCompat.getColor(activity!!, android.R.color.holo_green_light))
                                resources.getString(R.string.balance_overpaid, abs(saldo)).replace(" ", "\n")
                            }
                            (saldo > 0) -> {
                                resources.getString(R.string.balance_due, saldo).replace(" ", "\n")
                            }
                            else -> ""
                        }
                    } else "\n"
                }
            }

            item.cardContent?.run {
                // Each item adds its non-empty title, intro text and full text, each ending in a
                // break, plus one extra break once anything has been collected.
                var newsString = ""
                forEach {
                    if (!it.title.isNullOrEmpty()) newsString += it.title + "<br>"
                    if (!it.introText.isNullOrEmpty()) newsString += it.introText + "<br>"
                    if (!it.fullText.isNullOrEmpty()) newsString += it.fullText + "<br>"

                    if (newsString.isNotEmpty()) newsString += "<br>"
                }

                // Only href values that start with a slash are rewritten, so href="/news/1">
                // becomes href=" + baseUrl + /news/1">, and absolute links stay as they are.
                if (newsString.isNotEmpty()) {
                    // Relative links get the site address in front
                    newsString = LINK_PATTERN.replace(newsString, "\$1" + baseUrl + "\$2\$3")
                    // Trimming removes the trailing blank lines that the break separators leave.
                    binding.infoView.setText(NetworkCommand.util.fromHtml(newsString).trim())
                    binding.infoView.visibility = View.VISIBLE
                }
                else binding.infoView.visibility = View.GONE
            } ?: run { binding.infoView.visibility = View.GONE }

            // Produces "parent - organization" when there is a parent, otherwise just the
            // organization.
            val orgString = StringBuilder("")
            if (item.parentOrganization != null)
                orgString.append(item.parentOrganization)
            if (orgString.isNotEmpty())
                orgString.append(" - ")
            orgString.append(item.organization)

            binding.entryThree.value = orgString.toString()

            // The adapter's click listener reads this tag to find which card was tapped.
            itemView.tag = item
        }
    }

    inner class CardAdapter: RecyclerView.Adapter<CardListFragment.CardViewHolder>() {
        override fun getItemCount(): Int {
            // Reads the shared list directly; after changing it, callers must call updateList.
            return AccountCardList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardListFragment.CardViewHolder {
            val context = parent.context
            val inflater = LayoutInflater.from(context)

            val contactView = inflater.inflate(R.layout.card_summary, parent, false)
            // All items share one listener, which finds the card through the tag set in bind.
            contactView.setOnClickListener(clickListener)

            return CardViewHolder(contactView)
        }

        private fun onItemClick(fragment: CardListFragment, v: View) {
            val card = v.tag as AccountCard
            fragment.listener?.onCardClick(card)
        }

        private val clickListener = View.OnClickListener { v ->
            onItemClick(this@CardListFragment, v)
        }

        override fun onBindViewHolder(viewHolder: CardListFragment.CardViewHolder, position: Int) {
            viewHolder.bind(AccountCardList.get(position))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.binding = RecyclerListBinding.inflate(inflater, container, false)

        binding?.run {
            recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 1).apply {
                // The width is still zero at creation, so the span count starts at 1 and is set on
                // the first layout with a nonzero width. The listener then removes itself, so
                // later width changes do not recount.
                recyclerView.viewTreeObserver.addOnGlobalLayoutListener(
                    object: ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // binding is null after onDestroyView, so a late layout pass does
                            // nothing.
                            binding?.let { binding ->
                                if (binding.recyclerView.width > 0) {
                                    (recyclerView.layoutManager as GridLayoutManager).setSpanCount(calculateColumnCount())
                                    recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                }
                            }
                        }
                    }
                )
            }
        }

        updateList()

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.binding = null
    }

    override fun onDetach() {
        super.onDetach()
        this.listener = null
    }

    fun updateList() {
        binding?.run {
            // The adapter is created once. Later calls reuse it and notify it of the change.
            if (recyclerView.adapter == null) {
                recyclerView.adapter = CardAdapter()
            } else {
                recyclerView.adapter!!.notifyDataSetChanged()
            }

            // An empty list shows the empty view instead of the grid.
            if (AccountCardList.isEmpty()) {
                recyclerView.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.VISIBLE
                emptyView.visibility = View.GONE
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Removing the trailing slash means joining it with a path that starts with a slash leaves
        // a single slash.
        baseUrl = context.resources.getString(R.string.site_url).removeSuffix("/")

        // The host must implement OnCardClickListener, or attaching fails with a RuntimeException.
        if (context is OnCardClickListener) listener = context
        else throw RuntimeException("$context must implement OnMagazinesListener")
    }

    companion object {
        fun newInstance() =
            CardListFragment()

        /**
         * Three groups: the href opening with its quote, a path starting with a slash, and the
         * closing quote with its bracket; baseUrl is inserted between the first two.
         */
        private val LINK_PATTERN = Regex("(href=[\"'])(/[^>]+)([\"']\\s*>)")
    }
}
