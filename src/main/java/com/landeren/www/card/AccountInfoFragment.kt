/*
 * Shows one account card: header fields, a grid of grouped extra-info cards, a colored balance
 * footer and a menu whose items follow the card's accountMenu flags. Data comes from accountCard.
 * showCard either renders cached accountData or calls fetchAccountData, which runs GetAccountInfo.
 * onAccountLoaded then stores the parsed AccountData and redraws the list, the footer and the
 * menu. Menu items open other screens through result launchers, and some of them refetch or
 * rebuild the menu on RESULT_OK. binding is non-null only between onCreateView and onDestroyView,
 * so the async callbacks reach views null-safely.
 */
package com.landeren.www.card

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.landeren.www.CardEntry
import com.landeren.www.R
import com.landeren.www.NetworkCommand.util as RequestHelpers
import com.landeren.www.model.AccountData
import com.landeren.www.model.AccountDataAdditionalInfo
import com.landeren.www.AuthenticatedRequest.GetAccountInfo
import com.landeren.www.AuthenticatedRequest.RemoveAccount
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import app.res.BadgeDrawable
import app.ui.AccountCardFragment
import app.ui.AccountFragmentActivity
import ui.binding.CardWithRowBinding
import ui.binding.ListScreenBinding
import java.util.ArrayList
import kotlin.math.abs

class AccountInfoFragment : AccountCardFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment does not keep views after
     * they are destroyed.
     */
    private var binding: ListScreenBinding? = null

    /**
     * Launchers are registered as fields because the Activity Result API needs registration before
     * the fragment starts. The billing and tickets launchers ignore their result.
     */
    private val billingOnResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    private val ticketsOnResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * Used by the devices screen, and refetches the account on RESULT_OK.
     */
    private val reloadOnResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        run {
            if (result.resultCode == Activity.RESULT_OK) {
                fetchAccountData()
            }
        }
    }

    /**
     * Used by the letters screen. It only re-runs onPrepareMenu, which redraws the letters badge
     * from the current accountData.
     */
    private val refreshMenuOnResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        run {
            if (result.resultCode == Activity.RESULT_OK) {
                if (activity != null) activity!!.invalidateOptionsMenu()
            }
        }
    }

    /**
     * Used by the payments screen, and refetches on RESULT_OK.
     */
    private val paymentsOnResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        run {
            if (result.resultCode == Activity.RESULT_OK) {
                fetchAccountData()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ListScreenBinding.inflate(inflater, container, false)

        val view: View = binding!!.root

        val recyclerView = binding!!.recyclerView
        // Starts with one column and corrects the span count once the list has a real width.
        recyclerView.layoutManager = GridLayoutManager(activity, 1)
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                // Early layout passes can report width 0. The listener stays attached until a pass
                // with a positive width, then computes the spans once by passing 350 to
                // calculateSpanCount.
                val width = binding?.recyclerView?.width ?: 0

                if (width > 0) {
                    (recyclerView.layoutManager as GridLayoutManager).spanCount = calculateSpanCount(binding!!.recyclerView, 350)

                    // avoid duplicate calls
                    recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })

        // Creates the adapter now, possibly with an empty list, so later updates only swap data.
        updateAdditionsList()

        binding!!.refreshLayout.setOnRefreshListener { fetchAccountData() }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Renders cached data or starts a fetch, then installs the menu tied to viewLifecycleOwner
        // so the provider is removed with the view.
        showCard()
        addMenu()
    }

    /**
     * Re-renders and rebuilds the menu so onPrepareMenu reads the newly available accountMenu.
     */
    override fun onCardLoaded() {
        showCard()
        activity?.invalidateOptionsMenu()
    }

    /**
     * Does nothing without a card. The account number with its service icon, the fio and the
     * address go into the errorText, headerText and emptyText views.
     */
    private fun showCard() {
        val card = accountCard

        if (card != null) {
            binding?.apply {
                errorText?.apply {
                    text = card.account
                    setCompoundDrawablesWithIntrinsicBounds(card.serviceIcon, 0, 0, 0)
                }

                headerText?.text = card.fio
                emptyText?.text = card.address
            }

            val acc = card.accountData
            // Cached data is reused only when it has at least one addition. An empty or null
            // additions collection triggers a network fetch.
            if (acc != null && !acc.additions.isNullOrEmpty()) updateBalanceText() else fetchAccountData()
        }
    }

    private fun addMenu() {
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                val id = menuItem.itemId

                if (id == R.id.menuDevices) {
                    openDevices()
                    return true
                }

                if (id == R.id.menuLetters) {
                    openLetters()
                    return true
                }

                if (id == R.id.menuBilling) {
                    openBilling()
                    return true
                }

                if (id == R.id.menuTickets) {
                    openTickets()
                    return true
                }

                if (id == R.id.menuPayments) {
                    openPayments()
                    return true
                }

                if (id == R.id.menuUnlink) {
                    showUnlinkDialog()
                    return true
                }

                return false
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.account_info, menu)
            }

            override fun onPrepareMenu(menu: Menu) {
                // Everything starts hidden, so with a null accountMenu the menu shows no items.
                menu.setGroupVisible(Menu.NONE, false)

                val menuList = accountCard?.accountMenu ?: return
                menu.setGroupVisible(Menu.NONE, true)

                // The flags are compared with true, so a missing key hides the item. Devices also
                // need devCount above 0, and null accountData counts as 0.
                menu.findItem(R.id.menuDevices).isVisible = menuList["device"] == true && (accountCard?.accountData?.devCount ?: 0) > 0
                menu.findItem(R.id.menuBilling).isVisible = menuList["billing"] == true
                menu.findItem(R.id.menuTickets).isVisible = menuList["ticket"] == true
                menu.findItem(R.id.menuPayments).isVisible = menuList["payment"] == true

                val lettersItem = menu.findItem(R.id.menuLetters)
                lettersItem.isVisible = menuList["letters"] == true
                // The badge is only redrawn while the letters item is visible.
                if (lettersItem.isVisible) updateLettersBadge(lettersItem)
            }
        }, viewLifecycleOwner)
    }

    /**
     * Without a card, nothing is requested. card.reset() runs before the request and the refresh
     * spinner shows until onAccountLoaded.
     */
    private fun fetchAccountData() {
        val card = accountCard ?: return

        card.reset()
        binding?.refreshLayout?.isRefreshing = true

        GetAccountInfo(card.id, requireContext()).execute { resp, error -> onAccountLoaded(resp, error) }
    }

    private fun onAccountLoaded(resp: FuelJson?, error: FuelError?) {
        // The response can arrive after the fragment is detached, and the requireContext and
        // resources calls below would then throw.
        if (!isAdded) return

        binding?.refreshLayout?.isRefreshing = false

        // On error only the spinner stops. A null response with no error stores null data, and the
        // footer then shows no text.
        if (error == null) {
            accountCard!!.accountData = if (resp == null) null else AccountData.fromJson(resp)

            updateBalanceText()

            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Each additions entry becomes a title-and-items pair. No card, no data or null additions
     * gives an empty list.
     */
    private fun buildAdditionsList(): List<Pair<String, List<AccountDataAdditionalInfo>>> {
        val data = accountCard?.accountData ?: return ArrayList()

        return data.additions?.toList() ?: ArrayList()
    }

    /**
     * The first call creates the adapter. Later calls replace its list and rebind every row
     * through notifyDataSetChanged.
     */
    private fun updateAdditionsList() {
        binding?.recyclerView?.apply {
            if (adapter == null) adapter = AccInfoAdapter(buildAdditionsList())
            else {
                (adapter as AccInfoAdapter).setAdditions(buildAdditionsList())
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Expects the menu icon to be a LayerDrawable with a badgeLayer. If that layer is not a
     * BadgeDrawable, a new one is created and put in its place.
     */
    private fun updateLettersBadge(menuItem: MenuItem) {
        val icon = menuItem.icon as LayerDrawable

        val badge = icon.findDrawableByLayerId(R.id.badgeLayer)
            .let { if (it != null && it is BadgeDrawable) it else BadgeDrawable(requireContext()) }

        val newLettersCount = accountCard?.accountData?.newLettersCount ?: 0

        badge.setCount(newLettersCount.toString())

        // Mutates before replacing the layer so the badge change does not spread to other users of
        // the same drawable state.
        icon.mutate()
        icon.setDrawableByLayerId(R.id.badgeLayer, badge)
    }

    /**
     * Each open method returns silently without a card and passes card.id to the started screen.
     */
    private fun openDevices() {
        val card = accountCard ?: return
        this.reloadOnResult.launch(
            DeviceActivity.newIntent(
                card.id,
                requireContext()
            )
        )
    }

    private fun openLetters() {
        val card = accountCard ?: return
        this.refreshMenuOnResult.launch(AccountFragmentActivity.accountFragmentIntent(card.id, LetterActivity::class.java, requireContext()))
    }

    private fun openBilling() {
        val card = accountCard ?: return
        this.billingOnResult.launch(
            AccountFragmentActivity.accountFragmentIntent(
                card.id,
                BillingActivity::class.java,
                requireContext()
            )
        )
    }

    private fun openTickets() {
        val card = accountCard ?: return
        this.ticketsOnResult.launch(
            AccountFragmentActivity.accountFragmentIntent(
                card.id,
                TicketActivity::class.java,
                requireContext()
            )
        )
    }

    private fun openPayments() {
        val card = accountCard ?: return
        this.paymentsOnResult.launch(
            PaymentActivity.newIntent(
                card.id,
                requireContext()
            )
        )
    }

    /**
     * The footer is red by default. An error message takes precedence over saldo. For example,
     * saldo -150.5 turns green and shows balanceOverpaid with 150.5, while 200 stays red with
     * balanceDebt. A NaN saldo fails both comparisons and shows an empty string. Null accountData
     * makes the let block yield null, so no text is shown.
     */
    private fun updateBalanceText() {
        // update additions
        updateAdditionsList()

        // update balance text
        val textView = binding?.footerText ?: return
        textView.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark))

        val card = accountCard!!

        textView.text = card.accountData?.let {
            if (!it.error.isNullOrEmpty()) RequestHelpers.fromHtml(
                it.error
            )
            else if (it.saldo != null) {
                if (it.saldo!! <= 0.0) {
                    textView.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_green_light))
                    resources.getString(
                        R.string.balanceOverpaid,
                        abs(it.saldo!!.toDouble())
                    )
                } else if (it.saldo!! > 0.0) resources.getString(
                    R.string.balanceDebt,
                    it.saldo
                )
                else ""

            } else ""
        }
    }

    /**
     * OK triggers unlinkAccount, while Cancel just dismisses the dialog.
     */
    private fun showUnlinkDialog() {
        if (accountCard == null) return

        // show confirm dialog
        AlertDialog.Builder(activity)
            .setTitle(resources.getString(R.string.unlinkTitle, accountCard!!.account))
            .setMessage(R.string.unlinkMessage)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which -> unlinkAccount(dialog, which) })
            .show()
    }

    /**
     * Sends the card's account and orgId. The result is handled in onUnlinkResult.
     */
    private fun unlinkAccount(dialog: DialogInterface, which: Int) {
        // unlink account
        RemoveAccount(accountCard!!.account, accountCard!!.orgId, requireContext()).execute { resp, error -> onUnlinkResult(resp, error) }
    }

    /**
     * Messages appear only when the request itself succeeded. The response body then decides
     * whether success or failure is reported.
     */
    private fun onUnlinkResult(resp: FuelJson?, error: FuelError?) {
        if (!isAdded) return

        if (error == null) {
            if (RequestHelpers.isSuccess(resp)) {

                Toast.makeText(activity, resources.getString(R.string.unlinkDone, accountCard!!.account), Toast.LENGTH_LONG)
                    .show()
                // Activity.RESULT_FIRST_USER tells the caller the account was removed.
                activity?.setResult(Activity.RESULT_FIRST_USER)
                // Closes the host screen so the caller can drop the removed account.
                activity?.finish()
            } else {

                Toast.makeText(activity, R.string.unlinkFailed, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Lets the view hierarchy be collected while the fragment instance lives on.
        binding = null
    }

    /**
     * Shows one card for each title-and-items pair. It has a single view type.
     */
    private inner class AccInfoAdapter(private var additions: List<Pair<String, List<AccountDataAdditionalInfo>>>) :
        RecyclerView.Adapter<AccInfoHolder>() {

        fun setAdditions(additions: List<Pair<String, List<AccountDataAdditionalInfo>>>) {
            this.additions = additions
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccInfoHolder {
            val inflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.card_with_row, parent, false)
            return AccInfoHolder(view)
        }

        override fun getItemCount(): Int = additions.size

        override fun onBindViewHolder(holder: AccInfoHolder, position: Int) {
            // Destructures the pair into the card title and its rows.
            val (key, value) = additions[position]
            holder.bindInfo(key, value)
        }
    }

    private inner class AccInfoHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val binding: CardWithRowBinding = CardWithRowBinding.bind(view)

        fun bindInfo(title: String?, data: List<AccountDataAdditionalInfo>?) {
            binding.titleText.text = title

            // Recycled holders still hold the previous card's rows, so they are cleared before new
            // rows are added.
            binding.contentRow.removeAllViews()
            if (data != null) {
                for (item in data) {
                    // Adds one CardEntry row per item, copying its name, value and alert flag.
                    val entry = CardEntry(activity!!)
                    entry.name = item.name
                    entry.value = item.value
                    entry.alert = item.alert
                    binding.contentRow.addView(entry)
                }
            }
        }
    }
}
