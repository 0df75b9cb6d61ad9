/*
 * Hosts a fragment that lists a card's tickets, with pull-to-refresh, a header button to create a
 * ticket, a tap to download one and a long press to remove one. Every server call goes through the
 * send helper, which toggles the refresh spinner, ignores replies after the fragment is detached
 * and drops network errors silently, while a server reply that is not a success is shown in the
 * error text. The ticket list is stored on the account card; successful loads, creations and
 * removals replace, reload or edit it before the views are redrawn. Whether creating first asks
 * for an amount depends on a flag of the loaded tickets.
 */
package com.landeren.www.card

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.AccountCardFragment
import app.ui.AccountFragmentActivity
import com.github.kittinunf.fuel.json.FuelJson
import com.landeren.www.AbonApplication
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.CardEntry
import com.landeren.www.NetworkCommand
import com.landeren.www.R
import com.landeren.www.model.Ticket
import com.landeren.www.model.Tickets
import ui.binding.ListScreenBinding

class TicketActivity : AccountFragmentActivity() {

    override fun getFragmentClass(): Class<*> = TicketFragment::class.java

    class TicketFragment : AccountCardFragment() {
        private var binding: ListScreenBinding? = null
        private var pendingTicket: Ticket? = null
        /**
         * Registered at construction, as result launchers must be; when access is granted, the
         * download of the remembered ticket is retried.
         */
        private val requestPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) pendingTicket?.let { download(it) }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val binding = ListScreenBinding.inflate(inflater, container, false).also { this.binding = it }
            binding.recyclerView.layoutManager = LinearLayoutManager(context)
            binding.recyclerView.adapter = TicketAdapter()
            binding.refreshLayout.setOnRefreshListener { loadTickets() }
            binding.headerText.setText(R.string.btn_add)
            binding.headerText.setOnClickListener { createTicket() }
            binding.emptyText.setText(R.string.no_tickets)
            // Draws whatever list the card already holds, and the empty text, before the first
            // load returns.
            refreshViews(null)
            return binding.root
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Tickets are fetched every time a view is created, even when the card already holds a
            // list.
            loadTickets()
        }

        override fun onCardLoaded() = loadTickets()

        override fun onDestroyView() {
            super.onDestroyView()
            binding = null
        }

        override fun setLoadingState(state: Boolean) {
            binding?.refreshLayout?.isRefreshing = state
        }

        private fun loadTickets() {
            val card = accountCard ?: return
            send(AuthenticatedRequest.GetTicketsList(card.id, requireContext())) { response ->
                card.tickets = response?.let { Tickets.fromJson(it) }
                refreshViews(null)
            }
        }

        private fun createTicket() {
            // Only an explicit false skips the amount dialog and sends an empty sum; a null flag,
            // or no tickets loaded yet, still asks for an amount.
            if (accountCard?.tickets?.needSumPay == false) return sendTicket("")
            val input = EditText(requireContext()).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                setHint(R.string.hint_amount)
            }
            val dialog = AlertDialog.Builder(requireContext())
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            // The OK listener is replaced after show so that a bad amount keeps the dialog open; a
            // handler passed to the builder would dismiss it on every press.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val sum = input.text.toString()
                // Text that is not a number counts as 0, so it is rejected along with anything up
                // to 1: "1" fails and "1.5" is sent.
                if ((sum.toFloatOrNull() ?: 0f) <= 1f) input.error = getString(R.string.invalid_amount)
                else sendTicket(sum).also { dialog.dismiss() }
            }
        }

        private fun sendTicket(sum: String) {
            val card = accountCard ?: return
            // The whole list is reloaded after creation rather than the new ticket being inserted
            // locally.
            send(AuthenticatedRequest.CreateTicket(card.id, sum, requireContext())) { loadTickets() }
        }

        private fun confirmRemove(ticket: Ticket) {
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.confirmRemoveTicket)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ -> remove(ticket) }
                .show()
        }

        private fun remove(ticket: Ticket) {
            val card = accountCard ?: return
            send(AuthenticatedRequest.RemoveTicket(card.id, ticket.id, requireContext())) {
                // The ticket is removed from the stored list by id instead of reloading the list.
                card.tickets?.removeTicket(ticket.id)
                refreshViews(null)
            }
        }

        private fun download(ticket: Ticket) {
            val card = accountCard ?: return
            pendingTicket = ticket
            // When the check returns false nothing is sent; the launcher callback retries with
            // pendingTicket once access is granted.
            if (AbonApplication.checkStoragePermission(this, view, requestPermission, R.string.storageRationale))
                send(AuthenticatedRequest.DownloadTicket(card.id, ticket.id, requireContext())) { }
        }

        /**
         * Shows the spinner, then on reply hides it and routes a success to onSuccess or the
         * server's message to the error text.
         */
        private fun send(request: AuthenticatedRequest, onSuccess: (FuelJson?) -> Unit) {
            setLoadingState(true)
            request.execute { response, error ->
                if (!isAdded) return@execute
                setLoadingState(false)
                // A transport error ends here with the spinner off and no message shown.
                if (error != null) return@execute
                if (NetworkCommand.isSuccess(response)) onSuccess(response)
                else refreshViews(NetworkCommand.getMessage(response))
            }
        }

        private fun refreshViews(error: CharSequence?) {
            val binding = binding ?: return
            binding.recyclerView.adapter?.notifyDataSetChanged()
            binding.errorText.text = error
            binding.errorText.visibility = if (error == null) View.GONE else View.VISIBLE
            // The empty text stays hidden while an error is shown, so the two never appear
            // together.
            val empty = error == null && accountCard?.tickets?.tickets.isNullOrEmpty()
            binding.emptyText.visibility = if (empty) View.VISIBLE else View.GONE
        }

        private inner class TicketAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(CardEntry(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                }) {}

            override fun getItemCount() = accountCard?.tickets?.tickets?.size ?: 0

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // The assertions hold because getItemCount returns 0 when the card or its tickets
                // are null.
                val ticket = accountCard!!.tickets!!.tickets[position]
                (holder.itemView as CardEntry).apply {
                    name = ticket.onDate
                    value = ticket.sumPay.toString()
                    setOnClickListener { download(ticket) }
                    // let yields true, so the long press is consumed and no click follows it.
                    setOnLongClickListener { confirmRemove(ticket).let { true } }
                }
            }
        }
    }
}
