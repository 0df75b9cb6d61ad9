/*
 * Shows billing charts and a billing table for one account card, split into service tabs and by
 * year. Once the card is available, initCharts attaches four child fragments and loadBillings
 * downloads the billings for a year. showBillings then rebuilds the tabs and passes the selected
 * service id to the volume chart, the billing chart and the table before they refresh. The tab
 * strip and the year options menu both read the billings stored on the card, so each new download
 * replaces what they show. The isUpdating flag stops tab rebuilds from reloading services.
 */
package app.billing.chart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import com.landeren.www.R
import app.ui.AccountCardFragment
import com.landeren.www.NetworkCommand
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.model.Billings
import com.github.kittinunf.fuel.core.FuelError
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import card.BillingTableFragment
import ui.binding.TabsProgressBinding

class CardDetailFragment: AccountCardFragment(), BillingTableFragment.CubesListener {

    /**
     * These four are assigned only by initCharts, so code that can run earlier, such as the scroll
     * listener, checks isInitialized first.
     */
    private lateinit var chartCounter: CounterLineChartFragment
    private lateinit var chartVolume: CubesBarChartFragment
    private lateinit var chartBilling: BillingsFragment
    private lateinit var billingTable: BillingTableFragment
    /**
     * Holds the tab index restored from saved state; setupTabs applies it once and then resets it
     * to 0.
     */
    private var currentTab = 0
    /**
     * True while setupTabs rebuilds the tabs, so onTabSelected ignores the selections that adding
     * tabs produces.
     */
    private var isUpdating = false

    private var binding: TabsProgressBinding? = null
    /**
     * Returns the id of the selected tab, which setupTabs sets to the service id. It falls back to
     * 1 when there is no binding, no tab strip or no selected tab.
     */
    private val selectedServiceId: Short
        get() {
            return (binding?.tabLayout?.let { tl ->
                val index = tl.selectedTabPosition
                tl.getTabAt(index)?.id
            } ?: 1).toShort()
        }

    // Finds each chart in its container or adds a new one there
    private fun initCharts() {
        try {
            // Looking the child up first reuses an instance the fragment manager restored, instead
            // of adding a second one to the same container.
            var counterFragment: Fragment? = childFragmentManager.findFragmentById(R.id.counter_chart)
            if (counterFragment == null) {
                counterFragment = AccountCardFragment.newInstance(card?.id ?: 0, CounterLineChartFragment::class.java)
                childFragmentManager.beginTransaction().add(R.id.counter_chart, counterFragment).commit()
            }
            chartCounter = counterFragment as CounterLineChartFragment

            var volumeFragment: Fragment? = childFragmentManager.findFragmentById(R.id.volume_chart)
            if (volumeFragment == null) {
                volumeFragment = AccountCardFragment.newInstance(card?.id ?: 0, CubesBarChartFragment::class.java)
                childFragmentManager.beginTransaction().add(R.id.volume_chart, volumeFragment).commit()
            }
            chartVolume = volumeFragment as CubesBarChartFragment

            var billingFragment: Fragment? = childFragmentManager.findFragmentById(R.id.billing_chart)
            if (billingFragment == null) {
                billingFragment = AccountCardFragment.newInstance(card?.id ?: 0, BillingsFragment::class.java)
                childFragmentManager.beginTransaction().add(R.id.billing_chart, billingFragment).commit()
            }
            chartBilling = billingFragment as BillingsFragment

            var tableFragment: Fragment? = childFragmentManager.findFragmentById(R.id.billing_table)
            if (tableFragment == null) {
                tableFragment = AccountCardFragment.newInstance(card?.id ?: 0, BillingTableFragment::class.java)
                childFragmentManager.beginTransaction().add(R.id.billing_table, tableFragment).commit()
            }
            billingTable = tableFragment as BillingTableFragment

            // Runs the queued adds now, so the new children exist before showService and
            // refreshData are called on them.
            childFragmentManager.executePendingTransactions()

        } catch (th: Throwable) {
            // Any failure here, including a failed cast, is recorded and swallowed.
            FirebaseCrashlytics.getInstance().recordException(th)
        }
    }

    private fun loadBillings(year: Short?) {
        card?.let { card ->
            val context = requireContext()
            // The year is passed on as given: onCardLoaded and onViewCreated pass null, and the
            // year menu passes the picked year.
            val request = AuthenticatedRequest.GetBilling(card.id, year, context)
            setLoadingState(true)
            request.execute { response, e: FuelError? ->
                if (!this.isAdded) return@execute
                setLoadingState(false)
                if (e == null) {
                    val b = Billings.fromJson(response)
                    val error = b?.error ?: ""

                    // A body that does not parse, or that carries non-empty error text, is shown
                    // as a toast and leaves the stored billings unchanged.
                    if (b == null || error.isNotEmpty()) {
                        Toast.makeText(this.activity, resources.getString(
                            R.string.billing_load_error, NetworkCommand.util.fromHtml(error)),
                            Toast.LENGTH_LONG).show()
                        return@execute
                    }

                    // Storing the billings on the card lets onViewCreated, setupTabs and the year
                    // menu reuse this download.
                    this@CardDetailFragment.card?.billings = b
                    showBillings()
                }
            }
        }
    }

    private fun showBillings() {
        binding?.scrollView?.apply {
            scrollY = 0
        }

        // Rebuilds the year menu so its check mark follows the newly loaded year.
        activity?.invalidateOptionsMenu()

        setupTabs()
        showService(selectedServiceId)
        // The counter chart gets no service id, unlike the three views that showService updates.
        chartCounter.refreshData()
    }

    /**
     * Every service-dependent view gets the new id before any of them refreshes.
     */
    private fun showService(serviceId: Short) {
        chartVolume.setServiceId(serviceId)
        chartBilling.setServiceId(serviceId)
        billingTable.updateServiceId(serviceId)
        chartVolume.refreshData()
        chartBilling.refreshData()
        billingTable.populateTable()
    }

    private fun setupTabs() {
        binding?.tabLayout?.apply {
            val target = this
            isUpdating = true
            target.removeAllTabs()
            // The strip stays hidden unless there are at least two services, though a single tab
            // still supplies selectedServiceId.
            target.visibility = View.GONE

            card?.billings?.services?.forEach { (name, id) ->
                val tab = target.newTab()
                tab.setText(name)
                tab.setId(id.toInt())
                target.addTab(tab)
            }

            if (target.tabCount > 1) {
                target.visibility = View.VISIBLE

                // Restores the saved tab only if it still exists: a saved index of 2 is applied
                // with three services and ignored with two.
                if (currentTab < target.tabCount)
                    target.selectTab(target.getTabAt(currentTab))
                currentTab = 0
            }

            // Also reset when the strip stays hidden, so a restored index is used at most once.
            currentTab = 0
            isUpdating = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.binding = TabsProgressBinding.inflate(inflater, container, false)

        binding?.run {
            // A saved index replaces the field's value; without the key the field keeps its
            // current value.
            currentTab = savedInstanceState?.run {
                if (!containsKey("current_tab")) return@run null
                else getInt("current_tab")
            } ?: currentTab

            // Any scroll clears the three charts; the isInitialized check covers scrolls that
            // happen before initCharts has run.
            scrollView.viewTreeObserver.addOnScrollChangedListener {
                if (::chartCounter.isInitialized) {
                    chartCounter.clearChart()
                    chartVolume.clearChart()
                    chartBilling.clearChart()
                }
            }

            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Skips selections made while setupTabs runs, because its callers call
                    // showService themselves.
                    if (isUpdating) return
                    showService((tab?.id ?: 1).toShort())
                }
            })
        }

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        view?.run {
            // Nothing is saved unless the view is visible and the tab strip is shown.
            if (visibility != View.VISIBLE) return@run

            binding?.run {
                if (tabLayout.visibility != View.VISIBLE) return@run

                // Saves the tab position, not the service id; setupTabs maps it back by index.
                outState.putInt("current_tab", tabLayout.selectedTabPosition)
            }
        }
    }

    /**
     * Fetches billings with a null year whether or not the card already holds some.
     */
    override fun onCardLoaded() {
        initCharts()
        loadBillings(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no card yet, this block is skipped and onCardLoaded does the same setup.
        card?.run {
            initCharts()
            setupTabs()
            if (billings == null) loadBillings(null)
            else showService(selectedServiceId)
        }

        // Registered with viewLifecycleOwner, so the year entries go away with this view.
        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    card?.run {
                    billings?.run {
                        billingYears?.run {
                            // Years are listed only when the year list has no error text and a
                            // non-null list.
                            if(!error.isNullOrEmpty()) return@run
                            if (years == null) return@run

                            val curYear = card?.billings?.chosenYear?.toString()
                            // Years are added in reverse of their list order; each is checkable,
                            // and the one equal to chosenYear is checked.
                            years.reversed().forEach { year ->
                                menu.add(year)?.run {
                                    isCheckable = true
                                    isChecked = (year == curYear)
                                }
                            }
                        }
                    }
                }
            }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    try {
                        // A null title returns false. A title that is not a number throws, and the
                        // catch below records it and returns false.
                        val year: Short? = menuItem.title?.toString()?.toShort()
                        if (year == null) return false

                        card?.run {
                            billings?.run {
                                chosenYear?.run {
                                    // Picking the year already shown consumes the click without a
                                    // new request.
                                    if (year == this) return true
                                }
                            }
                        }

                        loadBillings(year)
                        return true
                    }
                    catch (th: Throwable) {
                        FirebaseCrashlytics.getInstance().recordException(th)
                    }
                    return false
                }
            }, viewLifecycleOwner
        )
    }

    override fun onLoadStart() {
        setLoadingState(true)
    }

    override fun setLoadingState(loading: Boolean) {
        binding?.progressBar?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun onLoadFinished() {
        setLoadingState(false)
    }

    companion object {
    }
}
