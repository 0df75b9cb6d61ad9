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
import com.landeren.www.AccountValidator
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.model.Billings
import com.github.kittinunf.fuel.core.FuelError
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import f3.CollectionsKt
import ui.binding.TabsProgressBinding

/**
 * Shows billing charts and a table for one account card, with one tab per billed service.
 */
class CardDetailFragment: AccountCardFragment(), BillingTableFragment.CubesListener {

    private lateinit var chartCounter: CounterLineChartFragment
    private lateinit var chartVolume: BillingChartVolumeFragment
    private lateinit var chartBilling: BillingsFragment
    private lateinit var billingTable: BillingTableFragment
    private var currentTab = 0
    private var isUpdating = false

    private var binding: TabsProgressBinding? = null
    /**
     * The value read from the selected tab, or 1 when there is no binding or no selected tab.
     */
    private val selectedServiceId: Short
        get() {
            return (binding?.tabLayout?.let { tl ->
                val index = tl.selectedTabPosition
                tl.getTabAt(index)?.g()
            } ?: 1).toShort()
        }

    // Finds each chart in its container or adds a new one there
    private fun initCharts() {
        try {
            val counterManager = B()
            var counterFragment: Fragment? = counterManager.k0(R.id.counter_chart)
            // Looking in the container first means a fragment restored with the view is reused
            // rather than a second one being added.
            if (counterFragment == null) {
                counterFragment = AccountCardFragment.newInstance(card?.id ?: 0, CounterLineChartFragment::class.java)
                counterManager.p().b(R.id.counter_chart, counterFragment).h()
            }
            // The cast throws if the container holds another fragment type. The catch below
            // records it, and this field and the ones after it stay unset.
            chartCounter = counterFragment as CounterLineChartFragment

            val volumeManager = B()
            var volumeFragment: Fragment? = volumeManager.k0(R.id.volume_chart)
            if (volumeFragment == null) {
                volumeFragment = AccountCardFragment.newInstance(card?.id ?: 0, BillingChartVolumeFragment::class.java)
                volumeManager.p().b(R.id.volume_chart, volumeFragment).h()
            }
            chartVolume = volumeFragment as BillingChartVolumeFragment

            val billingManager = B()
            var billingFragment: Fragment? = billingManager.k0(R.id.billing_chart)
            if (billingFragment == null) {
                billingFragment = AccountCardFragment.newInstance(card?.id ?: 0, BillingsFragment::class.java)
                billingManager.p().b(R.id.billing_chart, billingFragment).h()
            }
            chartBilling = billingFragment as BillingsFragment

            val tableManager = B()
            var tableFragment: Fragment? = tableManager.k0(R.id.billing_table)
            if (tableFragment == null) {
                tableFragment = AccountCardFragment.newInstance(card?.id ?: 0, BillingTableFragment::class.java)
                tableManager.p().b(R.id.billing_table, tableFragment).h()
            }
            billingTable = tableFragment as BillingTableFragment

            B().h0()

        } catch (th: Throwable) {
            // Recorded, not rethrown, so a failed pass leaves the screen without charts instead of
            // crashing.
            FirebaseCrashlytics.getInstance().recordException(th)
        }
    }

    private fun loadBillings(year: Short?) {
        card?.let { card ->
            val context = requireContext()
            val request = AuthenticatedRequest.GetBilling(card.id, year, context)
            setLoadingState(true)
            request.execute { response, e: FuelError? ->
                if (!this.k0()) return@execute
                setLoadingState(false)
                if (e == null) {
                    val b = Billings.fromJson(response)
                    // A null error counts as empty, so only a non-empty message shows the toast.
                    val error = b?.error ?: ""

                    // On either failure the card keeps its previous billings.
                    if (b == null || error.isNotEmpty()) {
                        Toast.makeText(this.u(), W().getString(
                            R.string.billing_load_error, AccountValidator.RequestHelpers.fromHtml(error)),
                            Toast.LENGTH_LONG).show()
                        return@execute
                    }

                    // The card is read again here because the reply can arrive later. If it is
                    // null by then, the result is dropped.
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

        u()?.invalidateOptionsMenu()

        // The tabs are rebuilt first because selectedServiceId reads the tab selected after the
        // rebuild.
        setupTabs()
        showService(selectedServiceId)
        chartCounter.refreshData()
    }

    private fun showService(serviceId: Short) {
        chartVolume.setYear(serviceId)
        chartBilling.setYear(serviceId)
        billingTable.setChosenYear(serviceId)
        chartVolume.refreshData()
        chartBilling.refreshData()
        billingTable.populateTable()
    }

    private fun setupTabs() {
        binding?.tabLayout?.apply {
            val target = this
            // The tab listener returns early while this flag is set, so removing and re-adding
            // tabs does not call showService once per tab.
            isUpdating = true
            target.G()
            target.visibility = View.GONE

            card?.billings?.services?.forEach { (name, id) ->
                val tab = target.newTab()
                tab.p(name)
                tab.n(id.toInt())
                target.i(tab)
            }

            // The strip is shown only when there are at least two services. With one service or
            // none it stays hidden.
            if (target.tabCount > 1) {
                target.visibility = View.VISIBLE

                // A saved position is applied once if it is still in range. It is then reset so
                // later reloads start at the first tab.
                if (currentTab < target.tabCount)
                    target.J(target.getTabAt(currentTab))
                currentTab = 0
            }

            // Also reset when there is one tab or none, so a stale saved position is never applied
            // later.
            currentTab = 0
            isUpdating = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.binding = TabsProgressBinding.inflate(inflater, container, false)

        binding?.run {
            // The key is present only when the tab strip was visible at save time. Otherwise the
            // current value is kept.
            currentTab = savedInstanceState?.run {
                if (!containsKey("current_tab")) return@run null
                else getInt("current_tab")
            } ?: currentTab

            scrollView.viewTreeObserver.addOnScrollChangedListener {
                // Scroll events can fire before initCharts has run. This guard avoids touching
                // unset lateinit fields.
                if (::chartCounter.isInitialized) {
                    chartCounter.clearChart()
                    chartVolume.clearChart()
                    chartBilling.clearChart()
                }
            }

            tabLayout.h(object : TabLayout.c_2 {
                override fun a(tab: TabLayout.Tab?) {
                }
                override fun b(tab: TabLayout.Tab?) {
                }
                override fun c(tab: TabLayout.Tab?) {
                    if (isUpdating) return
                    // The same default of 1 as selectedServiceId.
                    showService((tab?.g() ?: 1).toShort())
                }
            })
        }

        return binding!!.root
    }

    override fun F0() {
        super.F0()
        // From here on, every binding?. access does nothing, so late network callbacks leave the
        // views alone.
        this.binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        f0()?.run {
            // Nothing is saved unless f0() is visible and the tab strip is shown.
            if (visibility != View.VISIBLE) return@run

            binding?.run {
                if (tabLayout.visibility != View.VISIBLE) return@run

                outState.putInt("current_tab", tabLayout.selectedTabPosition)
            }
        }
    }

    override fun onCardLoaded() {
        initCharts()
        loadBillings(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Billings already on the card are shown without a request. Only a card with no billings
        // triggers a load.
        card?.run {
            initCharts()
            setupTabs()
            if (billings == null) loadBillings(null)
            else showService(selectedServiceId)
        }

        A1().t(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    card?.run {
                    billings?.run {
                        billingYears?.run {
                            // Year items are added only when the year list has no error and is not
                            // null.
                            if(!error.isNullOrEmpty()) return@run
                            if (years == null) return@run

                            val curYear = card?.billings?.chosenYear?.toString()
                            CollectionsKt.N(years).forEach { year ->
                                menu.add(year)?.run {
                                    isCheckable = true
                                    // Menu titles are strings, so the chosen year is compared as a
                                    // string.
                                    isChecked = (year == curYear)
                                }
                            }
                        }
                    }
                }
            }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    try {
                        // A null title returns false. A non-numeric title throws, and the catch
                        // below records it and returns false.
                        val year: Short? = menuItem.title?.toString()?.toShort()
                        if (year == null) return false

                        card?.run {
                            billings?.run {
                                chosenYear?.run {
                                    // Picking the year already shown reports the item as handled
                                    // without reloading.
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
            }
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
