/*
 * Shows the payment magazines of the current account card in a grid and reports selections and
 * list changes to the host context. Loading starts in three ways: from onViewCreated when the card
 * has no magazines yet, from onCardLoaded, or from the list's touch listener. Each of them calls
 * loadMagazines. A successful response is stored on the card, the views are refreshed, and only
 * then are saldo services requested and stored on the same card. The adapter reads the card's list
 * directly, so the list stored on the card is what the grid shows.
 */
package com.landeren.www.card

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.landeren.www.R
import app.res.ScrollEdgeTouchListener
import app.ui.AccountCardFragment
import app.ui.LoadingActivity
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.NetworkCommand
import com.landeren.www.model.AccountCard
import com.landeren.www.model.Magazine
import com.landeren.www.model.Magazines
import com.landeren.www.model.SaldoServices
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import ui.binding.MagazineItemBinding
import ui.binding.PaymentMagazineBinding

class PaymentMagazineFragment : AccountCardFragment() {
	private var binding: PaymentMagazineBinding? = null
	/**
	 * Set in onAttach and cleared in onDetach, so callbacks made while detached reach no host.
	 */
	private var magazinesListener: OnMagazinesListener? = null

	interface OnMagazinesListener {
		fun onMagazineSelected(magazine: Magazine?)
		fun onMagazinesChanged()
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// A host that does not implement the interface fails at attach time instead of losing
		// selection events later.
		if (context is OnMagazinesListener) {
			magazinesListener = context
		} else {
			throw RuntimeException("$context must implement OnMagazinesListener")
		}
	}

	override fun onDetach() {
		super.onDetach()
		magazinesListener = null
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		binding = PaymentMagazineBinding.inflate(inflater, container, false)
		val view: View = binding!!.root

		val recyclerView = binding!!.recycler
		recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 1)
		recyclerView.adapter = MagazineAdapter()

		// The touch listener is given a callback that reruns loadMagazines through retryLoad.
		recyclerView.setOnTouchListener(ScrollEdgeTouchListener({ retryLoad(this) }))

		// the span count can only be computed once the list has been laid out
		recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
			override fun onGlobalLayout() {
				// Width is 0 before the first measured layout, and binding is null after
				// onDestroyView; in both cases the listener stays registered for the next pass.
				if ((binding?.recycler?.width ?: 0) > 0) {
					(recyclerView.layoutManager as GridLayoutManager).spanCount =
						calculateSpanCount(binding!!.recycler, 400)
					// Removing itself means the span count is set once, from the first nonzero
					// width.
					recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
				}
			}
		})

		return view
	}

	override fun onDestroyView() {
		super.onDestroyView()
		binding = null
	}

	override fun onCardLoaded() {
		loadMagazines()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		refreshViews()

		// если журналы ещё не загружены — грузим
		val card = accountCard
		// A card whose magazines were already fetched keeps them when the view is recreated, so no
		// new request is sent.
		if ((card != null) && (card.paymentMagazines == null)) {
			loadMagazines()
		}
	}

	private fun loadMagazines() {
		val card = accountCard ?: return
		val request = AuthenticatedRequest.GetPaymentMagazines(card.id, requireContext())
		setLoadingState(true)
		request.execute { response, error ->
			handleMagazinesResponse(card, response, error)
		}
	}

	private fun handleMagazinesResponse(card: AccountCard, response: FuelJson?, error: FuelError?) {
		// The request can finish after the fragment is detached; returning here skips getString
		// and view updates on a fragment that is no longer added.
		if (!isAdded) return
		setLoadingState(false)

		// A transport error only clears the loading indicator; no message is shown and the card
		// keeps its previous magazines.
		if (error == null) {
			if (NetworkCommand.isSuccess(response)) {
				val magazines = Magazines.fromJson(response)
				// A success response that fails to parse changes nothing.
				if (magazines != null) {
					card.paymentMagazines = magazines
					refreshViews()
					// Saldo services are requested only after magazines were stored.
					loadSaldoServices()
				}
			} else {
				Toast.makeText(
					activity, getString(R.string.request_failed,
						NetworkCommand.getMessage(response)), Toast.LENGTH_LONG)
					.show()
			}
		}
	}

	fun loadSaldoServices() {
		val card = accountCard ?: return
		val request = AuthenticatedRequest.GetSaldoServices(card.id, requireContext())
		setLoadingState(true)
		request.execute { response, error ->
			handleSaldoResponse(card, response, error)
		}
	}

	private fun handleSaldoResponse(card: AccountCard, response: FuelJson?, error: FuelError?) {
		if (!isAdded) return
		setLoadingState(false)

		// Failures here are silent, and the card keeps any earlier saldo services; the views are
		// not refreshed.
		if (error == null && NetworkCommand.isSuccess(response)) {
			val saldoServices = SaldoServices.fromJson(response!!)
			if (saldoServices != null) {
				card.saldoServices = saldoServices
			}
		}
	}

	private fun refreshViews() {
		binding?.let {
			it.recycler.adapter?.notifyDataSetChanged()
			// If the adapter were null, itemCount would be null rather than 0, so the list would
			// stay visible and the empty view hidden.
			it.recycler.visibility = if (it.recycler.adapter?.itemCount == 0) View.GONE else View.VISIBLE
			it.emptyView.visibility = if (it.recycler.adapter?.itemCount == 0) View.VISIBLE else View.GONE
		}
		// The listener is notified even when the view is gone and binding is null.
		magazinesListener?.onMagazinesChanged()
	}

	/**
	 * Hosts that are not a LoadingActivity show no loading indicator.
	 */
	override fun setLoadingState(loading: Boolean) {
		(activity as? LoadingActivity)?.setLoading(loading)
	}

	private fun onItemClick(v: View) {
		// A view bound to a null magazine passes null to onMagazineSelected.
		val magazine = v.tag as? Magazine
		magazinesListener?.onMagazineSelected(magazine)
	}

	class MagazineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		private val binding: MagazineItemBinding = MagazineItemBinding.bind(view)

		fun bindMagazine(magazine: Magazine?) {
			val introText = magazine?.introText ?: ""
			// A null magazine renders empty text.
			binding.intro.setText(HtmlCompat.fromHtml(introText, HtmlCompat.FROM_HTML_MODE_LEGACY))
			// Sets only the top drawable; a resource id of 0 means no drawable, which is what a
			// null magazine gets.
			binding.intro.setCompoundDrawablesWithIntrinsicBounds(
				0, magazine?.getImage() ?: 0, 0, 0
			)
			// The tag carries the magazine to onItemClick, which is why one click listener can
			// serve every item view.
			itemView.tag = magazine
		}
	}

	inner class MagazineAdapter : RecyclerView.Adapter<MagazineViewHolder>() {
		private val onClickListener = View.OnClickListener { v -> onItemClick(v) }

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
			val view = LayoutInflater.from(parent.context).inflate(R.layout.magazine_item, parent, false)
			view.setOnClickListener(onClickListener)
			return MagazineViewHolder(view)
		}

		override fun onBindViewHolder(holder: MagazineViewHolder, position: Int) {
			// Positions index the card's list directly, so it must not change without the notify
			// in refreshViews.
			val magazine = accountCard?.paymentMagazines?.get(position)
			holder.bindMagazine(magazine)
		}

		override fun getItemCount(): Int {
			// Zero when there is no card or no magazines yet, which makes refreshViews show the
			// empty view.
			return accountCard?.paymentMagazines?.size ?: 0
		}
	}

	companion object {
		/**
		 * Reruns the magazine request for the given fragment.
		 */
		private fun retryLoad(fragment: PaymentMagazineFragment) {
			fragment.loadMagazines()
		}
	}
}
