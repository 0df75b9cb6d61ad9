/*
 * Shows a card's payment orders in a list, loading them one page at a time from the server as the
 * user scrolls to the bottom. Loaded pages are appended to the order list kept on the account
 * card, so a recreated view redraws the stored list instead of fetching it again. A loading flag
 * keeps at most one page request in flight, and the server's total count stops loading once every
 * order is in. Tapping an order first passes a storage permission check, then requests that
 * order's receipt; the permission callback retries with the remembered order.
 */
package com.landeren.www.card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.AccountCardFragment
import com.github.kittinunf.fuel.json.FuelJson
import com.landeren.www.AbonApplication
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.CardEntry
import com.landeren.www.NetworkCommand
import com.landeren.www.R
import com.landeren.www.model.Order
import com.landeren.www.model.Orders
import ui.binding.RecyclerListBinding

class PaymentOrderFragment : AccountCardFragment() {
    private var binding: RecyclerListBinding? = null
    /**
     * True while a page request is in flight; loadOrders returns early while it is set, so
     * repeated scroll events cannot start duplicate requests.
     */
    private var loading = false
    /**
     * The order last tapped, kept so that the permission callback can retry its receipt download
     * once access is granted.
     */
    private var pendingOrder: Order? = null
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment starts; a denial does nothing.
     */
    private val requestPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingOrder?.let { downloadReceipt(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = RecyclerListBinding.inflate(inflater, container, false).also { this.binding = it }
        binding.emptyView.setText(R.string.no_orders)
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.adapter = OrderAdapter()
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the list can scroll no further down, so
                // reaching the bottom asks for the next page; loadOrders ignores the call while a
                // request is running or all orders are in.
                if (!recyclerView.canScrollVertically(1)) loadOrders()
            }
        })
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Orders already held on the card are redrawn instead of fetched again.
        if (accountCard?.paymentOrders == null) loadOrders() else refreshViews()
    }

    override fun onCardLoaded() = loadOrders()

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun setLoadingState(state: Boolean) {
        (activity as? PaymentActivity)?.showProgress(state, false)
    }

    /**
     * Dropping the stored orders makes the next load start at offset 0 and store its reply as a
     * fresh first page.
     */
    fun resetOrders() {
        accountCard?.paymentOrders = null
        loadOrders()
    }

    private fun loadOrders() {
        val card = accountCard ?: return
        val orders = card.paymentOrders
        // Stops when a request is running or every order is in: with 40 of 40 loaded, size >=
        // ordersCount holds and nothing is sent.
        if (loading || (orders != null && orders.size >= orders.ordersCount)) return
        loading = true
        setLoadingState(true)
        // Asks for PAGE_SIZE orders starting at the count already held, for example offset 20
        // after one full page, or 0 when no list is held.
        AuthenticatedRequest.GetPaymentOrders(card.id, PAGE_SIZE, orders?.size ?: 0, requireContext()).execute { response, error ->
            loading = false
            // loading is cleared before this check, so a reply that arrives after the fragment is
            // detached still lets a later load run; views are touched only while added.
            if (!isAdded) return@execute
            setLoadingState(false)
            if (error == null && NetworkCommand.isSuccess(response)) {
                // A page that fails to parse is skipped, but the views are still refreshed.
                Orders.fromJson(response)?.let { page ->
                    val loaded = card.paymentOrders
                    // The first page becomes the card's list; later pages are appended, and the
                    // total count is taken from the newest page.
                    if (loaded == null) card.paymentOrders = page
                    else loaded.addAll(page).also { loaded.ordersCount = page.ordersCount }
                }
                refreshViews()
            } else if (error == null) showFailure(response)
        }
    }

    private fun downloadReceipt(order: Order) {
        val card = accountCard ?: return
        pendingOrder = order
        // When the check returns false nothing is requested here; a granted permission reaches
        // this method again through requestPermission with pendingOrder.
        if (!AbonApplication.checkStoragePermission(this, view, requestPermission, R.string.storageRationale)) return
        setLoadingState(true)
        AuthenticatedRequest.GetPaymentOrder(card.id, order.siteOrderId, requireContext()).execute { response, error ->
            if (!isAdded) return@execute
            setLoadingState(false)
            // A network error shows nothing; only a server reply that is not a success shows a
            // toast.
            if (error == null && !NetworkCommand.isSuccess(response)) showFailure(response)
        }
    }

    private fun showFailure(response: FuelJson?) {
        Toast.makeText(activity, getString(R.string.request_failed, NetworkCommand.getMessage(response)), Toast.LENGTH_LONG).show()
    }

    private fun refreshViews() {
        val binding = binding ?: return
        binding.recyclerView.adapter?.notifyDataSetChanged()
        // The empty text shows both when the card holds no order list and when the list is empty.
        binding.emptyView.visibility = if (accountCard?.paymentOrders.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    private inner class OrderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(CardEntry(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            }) {}

        override fun getItemCount() = accountCard?.paymentOrders?.size ?: 0

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The assertions hold because getItemCount returns 0 whenever the card or its orders
            // are null, so no position is bound then.
            val order = accountCard!!.paymentOrders!![position]
            (holder.itemView as CardEntry).apply {
                name = "${order.created}\n${order.magazine}"
                value = "${order.sumPay}<br>${order.statusText}"
                setOnClickListener { downloadReceipt(order) }
            }
        }
    }

    companion object {
        /**
         * Number of orders asked for in each page request.
         */
        private const val PAGE_SIZE = 20
    }
}
