/*
 * Base fragment for screens tied to one account card. onCreate reads "acc_id" from the arguments,
 * looks the card up in AccountCardList, and sets the action bar title if it is found. On view
 * creation, a logged-out user is sent to LandeRenActivity and the host activity is finished.
 * Otherwise, if the card is still missing, a GetAccounts request refills AccountCardList and the
 * lookup is retried. Subclasses hook setLoadingState around that request, and onCardLoaded after
 * the card arrives from the network.
 */
package app.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.json.FuelJson
import com.landeren.www.R
import com.landeren.www.LandeRenActivity
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.UserSession
import com.landeren.www.model.AccountCard
import com.landeren.www.model.AccountCardList
import com.github.kittinunf.fuel.core.FuelError

abstract class AccountCardFragment : Fragment() {

    /**
     * 0 when the fragment has no arguments.
     */
    @JvmField protected var accountId = 0
    @JvmField protected var accountCard: AccountCard? = null
    protected val card: AccountCard? get() = accountCard

    protected fun getAccountId(): Int {
        return accountId
    }

    protected fun getAccountCard(): AccountCard? {
        return accountCard
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras: Bundle? = arguments
        if (extras != null) {
            accountId = extras.getInt("acc_id")
            accountCard = AccountCardList.getCardById(accountId)
        }

        if (accountCard != null) {
            updateTitle()
        }
    }

    /**
     * Uses the screen width while the recycler is null or not yet laid out, and otherwise the
     * fragment's root view width. Example: 1080 px at density 2.75 with a 120 dp minimum gives
     * 1080 / 2.75 / 120 ≈ 3.27, which becomes 3. The result is at least 1.
     */
    protected fun calculateSpanCount(recyclerView: RecyclerView?, minViewWidthDp: Int): Int {
        val displayMetrics = resources.displayMetrics
        val viewWidth = if ((recyclerView?.width ?: 0) == 0) { displayMetrics.widthPixels }
                        else { requireView().width }
        return (viewWidth / displayMetrics.density / minViewWidthDp).toInt().let { if (it < 1) { 1 } else { it } }
    }

    /**
     * Called only after a network load, not when the card was already cached in onCreate.
     */
    open protected fun onCardLoaded() { }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!UserSession.isLoggedIn) {
            redirectToInfo()
        } else {
            if (accountCard == null) {
                loadAccountCard()
            }
        }
    }

    /**
     * Set true before the GetAccounts request and false when its response arrives while the
     * fragment is added.
     */
    open protected fun setLoadingState(state: Boolean) { }

    private fun loadAccountCard() {
        val context = requireContext()
        setLoadingState(true)
        AuthenticatedRequest.GetAccounts(context).execute { response, error ->
            handleCardResponse(response, error) }
    }

    private fun handleCardResponse(response: FuelJson?, error: FuelError?) {
        // A late response for a detached fragment is dropped without touching the loading state.
        if (!isAdded) {
            return
        }

        setLoadingState(false)
        // On error only the loading state is cleared, and accountCard stays null.
        if (error == null) {
            AccountCardList.fromJson(response)
            accountCard = AccountCardList.getCardById(accountId)
            // The account is not in the freshly parsed list, so the user is sent away.
            if (accountCard == null) {
                redirectToInfo()
            } else {
                updateTitle()
                onCardLoaded()
            }
        }
    }

    /**
     * Requires a non-null accountCard and an AppCompatActivity host; otherwise the !! or the cast
     * throws.
     */
    private fun updateTitle() {
        (activity as AppCompatActivity).supportActionBar?.title =
                resources.getString(R.string.accountTitle, accountCard!!.account)
    }

    private fun redirectToInfo() {
        startActivity(LandeRenActivity.createIntent(requireContext()))
        requireActivity().finish()
    }

    companion object {

        /**
         * Instantiates the subclass through its no-argument constructor, so every subclass needs
         * one.
         */
        fun newInstance(accountId: Int, cls: Class<out AccountCardFragment>): AccountCardFragment {
            val fragment: AccountCardFragment = cls.getDeclaredConstructor().newInstance()
            val bundle = bundleOf("acc_id" to accountId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
