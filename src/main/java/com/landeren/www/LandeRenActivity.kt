/*
 * Hosts the main screen, a navigation drawer around a card list fragment, and gates it first
 * behind a one-time privacy acceptance and then a login. onCreate inflates the layout, checks
 * network and Play services, adds the list fragment, and then either shows the privacy dialog or
 * goes to checkAuthAndLoad. The privacy text is fetched once per process into the companion's
 * privacyText. Account data lives in the shared AccountCardList: loadCards fills it from an
 * authenticated request, refreshCardsFragment tells the fragment to redraw, and updateAddButton
 * shows the add button only while the list is below its maximum. A broadcast asking for
 * authentication clears the session and reopens login.
 */
package com.landeren.www

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Spanned
import android.view.Gravity
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.edit
import com.landeren.www.card.AccountInfoActivity
import com.landeren.www.model.AccountCard
import com.landeren.www.model.AccountCardList
import com.landeren.www.preferences.SettingsActivity
import com.github.kittinunf.fuel.core.FuelError
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.github.kittinunf.fuel.json.FuelJson
import app.billing.chart.CardListFragment
import app.ui.BaseActivity
import ui.binding.DrawerMainBinding

class LandeRenActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, CardListFragment.OnCardClickListener {

    private lateinit var binding: DrawerMainBinding
    private var servicesAvailable = false
    private var loginLauncher: ActivityResultLauncher<Intent>? = null
    private lateinit var accountResultLauncher: ActivityResultLauncher<Intent>
    private lateinit var addAccountResultLauncher: ActivityResultLauncher<Intent>

    /**
     * Handles the "Landeren.NeedAuth" broadcast, which is registered with a permission so only
     * senders holding it reach it. On receipt it marks the broadcast result as canceled, clears
     * the session and relaunches login.
     */
    private val authReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            resultCode = Activity.RESULT_CANCELED
            UserSession.clear()
            openLogin()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launchers are registered first because registerForActivityResult must be called
        // before the activity reaches the started state, and the callbacks below rely on them
        // existing.
        registerLaunchers()
        val filter = IntentFilter("Landeren.NeedAuth")
        // From TIRAMISU the registration takes an export flag, and RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(authReceiver, filter, "com.landeren.www.PRIVATE", null, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(authReceiver, filter, "com.landeren.www.PRIVATE", null)
        }
        // If inflation throws, the screen density is recorded with the exception and the user can
        // only leave through a non-cancelable dialog. The return stops onCreate before binding is
        // read.
        try {
            binding = DrawerMainBinding.inflate(layoutInflater)
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().apply {
                setCustomKey("DPI", resources.displayMetrics.densityDpi)
                recordException(e)
            }
            AlertDialog.Builder(this)
                .setMessage(R.string.layoutInflateError)
                .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
                .setCancelable(false)
                .show()
            return
        }
        setContentView(binding.root)
        setSupportActionBar(binding.navHeader.toolbar)
        checkPlayServices()
        binding.navHeader.fab.setOnClickListener { launchAddAccount() }
        // The add button stays hidden until a card load shows whether another account may be
        // added.
        setFabEnabled(false)
        applyStatusBarPadding(getStatusBarHeight())
        val toggle = ActionBarDrawerToggle(
            this,
            binding.drawerLayout,
            binding.navHeader.toolbar,
            R.string.navigationDrawerOpen,
            R.string.navigationDrawerClose,
        )
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        binding.navigationView.setNavigationItemSelectedListener(this)
        servicesAvailable = NetworkCommand.util.isNetworkAvailable(this)
        // Without network a non-cancelable dialog finishes the activity, and the return skips
        // adding the fragment and loading any data.
        if (!servicesAvailable) {
            AlertDialog.Builder(this)
                .setMessage(R.string.servicesUnavailable)
                .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
                .setCancelable(false)
                .show()
            return
        }
        val fm = supportFragmentManager
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only when the container is empty; this avoids two stacked lists.
        if (fm.findFragmentById(R.id.fragmentContainer) == null) {
            val frag = CardListFragment.newInstance()
            fm.beginTransaction()
                .add(R.id.fragmentContainer, frag)
                .commit()
        }
        binding.navHeader.refreshContent.refreshLayout.setOnRefreshListener { loadCards() }
        // Back closes an open drawer first and only otherwise finishes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.drawerLayout.isDrawerOpen(Gravity.START)) {
                    binding.drawerLayout.closeDrawer(Gravity.START)
                } else {
                    finish()
                }
            }
        })
        // Until "abon_privacy_accepted" is true, no login or data loading happens.
        if (isPrivacyAccepted()) {
            checkAuthAndLoad()
        } else {
            loadPrivacyText()
        }
    }

    private fun isPrivacyAccepted(): Boolean {
        return PreferencesProvider.preferences.getBoolean("abon_privacy_accepted", false)
    }

    private fun loadPrivacyText() {
        // Text cached by an earlier instance in the same process is shown without a new request.
        if (privacyText != null) {
            showPrivacyDialog()
            return
        }
        val req = AuthenticatedRequest.GetPrivacy(this)
        binding.navHeader.refreshContent.refreshLayout.isRefreshing = true
        req.fetch({ result ->
            onPrivacyLoaded(result)
        }, {
            onPrivacyLoadFailed()
        })
    }

    private fun onPrivacyLoaded(result: Spanned?) {
        binding.navHeader.refreshContent.refreshLayout.isRefreshing = false
        // A null or empty text counts as a load failure, so the dialog is never shown blank and
        // nothing is cached.
        if (result == null || result.isEmpty()) {
            showLoadError()
            return
        }
        privacyText = result
        showPrivacyDialog()
    }

    private fun onPrivacyLoadFailed() {
        binding.navHeader.refreshContent.refreshLayout.isRefreshing = false
        showLoadError()
    }

    private fun showPrivacyDialog() {
        // A finishing activity gets no dialog. show() is wrapped so that a window error is only
        // recorded rather than propagated.
        if (isFinishing) return
        val dlg = AlertDialog.Builder(this)
            .setMessage(privacyText)
            .setPositiveButton(R.string.privacyAccept) { _, _ ->
                PreferencesProvider.preferences.edit {
                    putBoolean("abon_privacy_accepted", true)
                }
                checkAuthAndLoad()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setCancelable(false)
            .create()
        // Declining asks for confirmation and then closes the app
        dlg.setOnShowListener { di ->
            (di as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener { view ->
                    AlertDialog.Builder(this@LandeRenActivity)
                        .setMessage(R.string.privacyDeclineConfirm)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            di.dismiss()
                            finish()
                        }
                        .create()
                        .show()
                }
        }
        try {
            dlg.show()
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun registerLaunchers() {
        // A successful login sets analytics collection and loads cards. Any other result,
        // including backing out of login, closes this screen too.
        loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(isNotDeveloper())
                updateCards()
            } else {
                finish()
            }
        }
        accountResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_FIRST_USER) {
                reloadAccounts()
            }
        }
        addAccountResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                reloadAccounts()
            }
        }
    }

    private fun checkAuthAndLoad() {
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(isNotDeveloper())
        if (!UserSession.isLoggedIn) {
            openLogin()
            return
        }
        updateCards()
    }

    private fun updateCards() {
        updateHeader()
        // An empty shared list means nothing has been loaded yet or the list was cleared, so it is
        // fetched. Otherwise the cached cards are redrawn without a request.
        if (AccountCardList.size == 0) {
            loadCards()
        } else {
            refreshCardsFragment()
            updateAddButton()
        }
    }

    private fun reloadAccounts() {
        // Clearing first makes the fragment show an empty list and hides the add button while
        // fresh data loads.
        AccountCardList.clear()
        refreshCardsFragment()
        setFabEnabled(false)
        loadCards()
    }

    private fun loadCards() {
        val req = AuthenticatedRequest.GetAccounts(this)
        binding.navHeader.refreshContent.refreshLayout.isRefreshing = true
        // On a request error the spinner stops, but the list and button stay as they were and no
        // toast appears. Only a response without content shows the load error toast.
        req.execute { data: FuelJson?, e: FuelError? ->
            if (e == null) {
                if (hasValidData(data)) {
                    AccountCardList.fromJson(data)
                    refreshCardsFragment()
                    updateAddButton()
                } else {
                    Toast.makeText(this, R.string.loadDataError, Toast.LENGTH_LONG).show()
                }
            }
            binding.navHeader.refreshContent.refreshLayout.isRefreshing = false
        }
    }

    private fun openLogin() {
        val intent = LoginActivity.createIntent(this)
        val launcher = loginLauncher
        // The launcher is null once onDestroy has run, so a late broadcast or logout callback
        // finishes instead of launching.
        if (launcher != null) {
            launcher.launch(intent)
        } else {
            finish()
        }
    }

    private fun refreshCardsFragment() {
        // The as? cast skips the update when the container holds no CardListFragment, as on the
        // no-network path that returned before adding one.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        (fragment as? CardListFragment)?.updateList()
    }

    private fun setFabEnabled(enabled: Boolean) {
        if (enabled)
            binding.navHeader.fab.show()
        else
            binding.navHeader.fab.hide()
    }

    private fun applyStatusBarPadding(statusBarHeight: Int) {
        // The header gets top padding equal to the status bar height so its content clears the
        // bar. With a height of 0 the padding is left unchanged.
        if (statusBarHeight > 0) {
            val nv = binding.navigationView
            val header = nv.getHeaderView(0)
            header.setPadding(
                header.paddingLeft,
                statusBarHeight,
                header.paddingRight,
                header.paddingBottom,
            )
        }
    }

    private fun getStatusBarHeight(): Int {
        // Looks up the platform's status_bar_height dimension. A lookup result of 0 means it was
        // not found, and the method then returns 0.
        val resourceId = resources.getIdentifier(
            "status_bar_height",
            "dimen",
            "android",
        )
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    private fun openNews() {
        startActivity(NewsActivity.createIntent(this))
    }

    private fun openSettings() {
        val intent = SettingsActivity.createIntent(this)
        startActivity(intent)
    }

    private fun openHelp() {
        val intent = HelpActivity.createIntent(this)
        startActivity(intent)
    }

    private fun updateHeader() {
        val headerView = binding.navigationView.getHeaderView(0)
        headerView.findViewById<TextView>(R.id.navHeaderEmail).text = UserSession.email
        // The name shown is the first and last name joined by one space.
        headerView.findViewById<TextView>(R.id.navHeaderName).text = UserSession.firstName + ' ' + UserSession.lastName
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.menuLogout) {
            logout()
        } else if (itemId == R.id.menuNews) {
            openNews()
        } else if (itemId == R.id.menuSettings) {
            openSettings()
        } else if (itemId == R.id.menuFeedback) {
            // The feedback request's result and error are both ignored.
            AuthenticatedRequest.Feedback(this).execute { _, _ ->
            }
        } else if (itemId == R.id.menuHelp) {
            openHelp()
        }
        // Every item, including unknown ids, closes the drawer and is reported as handled.
        binding.drawerLayout.closeDrawer(Gravity.START)
        return true
    }

    private fun logout() {
        val req = AuthenticatedRequest.Logout(this)
        // The local session and cards are cleared only after the server logout succeeds; on an
        // error nothing changes.
        req.execute { _, e ->
            if (e == null) {
                UserSession.clear()
                AccountCardList.clear()
                refreshCardsFragment()
                openLogin()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(authReceiver)
        // Dropping the launcher makes openLogin finish instead of launching from a destroyed
        // activity.
        loginLauncher = null
    }

    override fun onCardClick(item: AccountCard) {
        if (item != null) {
            openAccount(item.id)
        }
    }

    private fun openAccount(accId: Int) {
        val intent = Intent(this, AccountInfoActivity::class.java)
        // The account screen receives the card's id under the "acc_id" extra.
        intent.putExtra("acc_id", accId)
        accountResultLauncher.launch(intent)
    }

    private fun hasValidData(data: FuelJson?): Boolean {
        return try {
            // A null response, null content, or any Throwable thrown while reading content all
            // count as invalid data.
            data?.content != null
        } catch (e: Throwable) {
            false
        }
    }

    private fun updateAddButton() {
        // If MAX_ACCOUNTS were 5, four cards would show the button and five would hide it.
        setFabEnabled(AccountCardList.size < AccountCardList.MAX_ACCOUNTS)
    }

    private fun launchAddAccount() {
        val intent = AddAccountActivity.createIntent(this)
        addAccountResultLauncher.launch(intent)
    }

    // Analytics collection is turned off for the developer's own account
    private fun isNotDeveloper(): Boolean {
        return UserSession.email != "developer@mail.example"
    }

    private fun checkPlayServices() {
        val availability = GoogleApiAvailability.getInstance()
        // Only SUCCESS requests the FCM token. A user-resolvable status shows Play services' own
        // dialog, and any other status is ignored.
        val status = availability.isGooglePlayServicesAvailable(AbonApplication.getAppContext())
        when {
            status == ConnectionResult.SUCCESS -> {
                UserSession.requestFcmToken()
            }
            availability.isUserResolvableError(status) -> {
                availability.getErrorDialog(this, status, 9000)?.show()
            }
        }
    }

    /**
     * Both privacy-text failures end here, and OK finishes the activity because the screen cannot
     * continue without acceptance.
     */
    private fun showLoadError() {
        if (isFinishing) return
        try {
            AlertDialog.Builder(this)
                .setMessage(R.string.privacyLoadError)
                .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
                .setCancelable(false)
                .create()
                .show()
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    companion object {
        // Privacy text is kept for the process lifetime so it is loaded only once
        private var privacyText: Spanned? = null

        /**
         * createIntent and newIntent return the same plain intent for this activity.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, LandeRenActivity::class.java)
        }

        fun newIntent(context: Context): Intent = createIntent(context)
    }
}
